package com.pelvitec.config;

import com.pelvitec.app.ParamKeys;
import com.pelvitec.util.IntKeyedMap;

/**
 * Updated data 
 * 
 */
public final class DataUpdatedText extends IntKeyedMap {
   
    /**
     * Construct a DataUpdatedText.
     */
    public DataUpdatedText()
    {
        // NO CODE
    }
    
    /**
     * Construct a DataUpdatedText from the other.
     * 
     * @param other The other updated text.
     */
    public DataUpdatedText(IntKeyedMap other)
    {
        super(other);
    }
     
    /**
     * The actual configuration data.
     *
     * @return  The actual configuration data.
     */
    public byte[] toHashMap() {
        // Raw schema delta bytes under SCHEMA_DATA. The handler passes them unchanged to every
        // applier.
        return getBytes(ParamKeys.SCHEMA_DATA);
    }
    
    /**
     * Return the updated text.
     * 
     * @return The updated text.
     */
    public String getUpdatedText() {
        // Dotted version string, e.g. "2.10.3". The handler splits it on '.' and parses each part
        // as an int, giving {2, 10, 3}.
        return getStringValue(ParamKeys.SCHEMA_VERSION);
    }
    
    /**
     * Returns a string representation of the object.
     *
     * @return  a string representation of the object.
     */
    @Override
    public final String toString() {
        return "GUDSDataUpdated [UpdatedData=" + getBytes(ParamKeys.SCHEMA_DATA) + "]";
    }
}
