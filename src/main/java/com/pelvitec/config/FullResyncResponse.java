package com.pelvitec.config;

import com.pelvitec.app.ParamKeys;
import com.pelvitec.util.IntKeyedMap;
import com.pelvitec.util.ServiceError;

/**
 * Self contained 'configuration full resync' response message.
 * 
 */
public final class FullResyncResponse extends IntKeyedMap {
   
    /**
     * Construct a FullResyncResponse.
     */
    public FullResyncResponse()
    {
        // NO CODE
    }
    
    /**
     * Construct a FullResyncResponse from the other.
     * 
     * @param other The other response.
     */
    public FullResyncResponse(IntKeyedMap other)
    {
        super(other);
    }
     
    /**
     * Returns status.
     *
     * @return  status.
     */
    public ServiceError toHashMap() {
        // Returns the status entry, not a map. The handler treats a null status as success and
        // otherwise takes its reply result from the status.
        return getValueObject(ParamKeys.FULL_RESYNC_STATUS);
    }
    
    /**
     * Returns a string representation of the object.
     *
     * @return  a string representation of the object.
     */
    @Override
    public final String toString() {
        return "GUDSClientFullResyncResponse []";
    }
}
