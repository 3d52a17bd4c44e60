package com.pelvitec.config;

import com.pelvitec.app.ParamKeys;
import com.pelvitec.util.IntKeyedMap;

/**
 * Updated data 
 * 
 */
public final class DataUpdatedSequence extends IntKeyedMap {
   
    /**
     * Construct a DataUpdatedSequence.
     */
    public DataUpdatedSequence()
    {
        // NO CODE
    }
    
    /**
     * Construct a DataUpdatedSequence from the other.
     * 
     * @param other The other updated text.
     */
    public DataUpdatedSequence(IntKeyedMap other)
    {
        super(other);
    }
     
    /**
     * The actual configuration data.
     *
     * @return  The actual configuration data.
     */
    public byte[] toHashMap() {
        // Delta bytes are read from CONFIG_DATA, not from SCHEMA_DATA as in DataUpdatedText.
        return getBytes(ParamKeys.CONFIG_DATA);
    }
    
    /**
     * Return the updated sequence.
     * 
     * @return The updated sequence.
     */
    public Integer getSequenceNumber() {
        // Defaults to 1 when the message has no sequence number. The handler passes this value as
        // the version to each applier.
        return getInt(ParamKeys.SEQUENCE_NUMBER, 1);
    }
    
    /**
     * Returns a string representation of the object.
     *
     * @return  a string representation of the object.
     */
    @Override
    public final String toString() {
        return "GUDSDataUpdated [UpdatedData=" + getBytes(ParamKeys.CONFIG_DATA) + "]";
    }
}
