package com.pelvitec.client.validation;

/**
 * Handles results of msisdn validation
 * 
 * 
 */
public interface ValidationCallback
{

    /**
     * Called after msisdn validation is done successfully
     */
    void onValidated();

    /**
     * Called when msisdn validation is failed 
     */
    void onInvalidated();
}
