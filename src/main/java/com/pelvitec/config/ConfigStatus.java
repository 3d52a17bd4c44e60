package com.pelvitec.config;

import com.pelvitec.app.ParamKeys;
import com.pelvitec.util.IntKeyedMap;

/**
 * Configuration status message.
 * 
 */
public final class ConfigStatus extends IntKeyedMap {
   
    /**
     * Construct a ConfigStatus.
     */
    public ConfigStatus()
    {
        // NO CODE
    }
    
    /**
     * Construct a ConfigStatus from the other.
     * 
     * @param other The other response.
     */
    public ConfigStatus(IntKeyedMap other)
    {
        super(other);
    }
     
    /**
     * Returns the reconnect flag; 1 forces a reconnect.
     *
     * @return  the reconnect flag.
     */
    public Integer toHashMap() {
        // Defaults to 0 when absent, so a missing flag never forces a reconnect. Only the exact
        // value 1 does.
        return getInt(ParamKeys.RECONNECT_FLAG, 0);
    }
}
