/*
 * Forwards each applier call directly to the static OCEngine methods and keeps no state of its
 * own.
 */
package com.pelvitec.config.applier;

import com.pelvitec.asimov.ocengine.OCEngine;

/**
 * The implementation of the configuration applier interface for
 * the OCEngine.
 * 
 */
public final class OCEngineConfigurationApplier implements ConfigurationApplier
{

    @Override
    public final int loadConfigurationDeltas(int version, byte[] data)
    {
        return OCEngine.loadConfigurationDeltas(version, data);
    }

    @Override
    public final int updateConfigurationSchema(byte[] data, int[] versions)
    {
        // The data and versions arguments swap places here, since OCEngine takes the version array
        // first.
        return OCEngine.updateConfigurationSchema(versions, data);
    }

    @Override
    public final void majorSchemaChange()
    {
        OCEngine.majorSchemaChange();
    }

   
}
