package com.pelvitec.config.applier;

/**
 * The inteface for anything that wants to apply configuration changes
 * that don't results in major schema changes.
 * 
 */
public interface ConfigurationApplier 
{
    /**
     * Applies the configuration deltas.
     * 
     * @param version The new version of the configuration.
     * @param configDeltaBytes0 The configuration data.
     * @return the result, 0 for success.
     */
    int loadConfigurationDeltas(int version, byte[] configDeltaBytes0);
    
    /**
     * Applies the schema deltas.
     * 
     * @param versions the list of schema components and their versions.
     * @param configDeltaBytes0 The configuration data.
     * @return the result, 0 for success.
     */
    int updateConfigurationSchema(byte[] configDeltaBytes0, int[] versions);
    
    /**
     * Handles major schema changes.
     */
    void majorSchemaChange();
}
