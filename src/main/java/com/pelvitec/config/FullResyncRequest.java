package com.pelvitec.config;

import com.pelvitec.util.IntKeyedMap;

/**
 * Request for full configuration of data.
 * 
 */
public final class FullResyncRequest extends IntKeyedMap {
    /**
     * Returns a string representation of the object.
     *
     * @return  a string representation of the object.
     */
    @Override
    public final String toString() {
        // Fixed text; no map contents are included, whatever entries the request holds.
        return "GUDSClientFullResync []";
    }
}
