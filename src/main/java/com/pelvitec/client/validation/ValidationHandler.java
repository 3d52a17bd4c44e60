package com.pelvitec.client.validation;

import com.pelvitec.util.Done;

/**
 * Triggers msisdn validation
 * 
 * 
 */
public interface ValidationHandler
{

    /**
     * Starts the validation request
     * 
     * @return {@link Done#OK} indicating request was successful
     */
    Done requestValidation();

    /**
     * Called with the result of a validation request.
     * 
     * @param msisdn
     *            the msisdn from the server response to validation, or null if validation failed.
     */
    void onValidationResult(String msisdn);

    /**
     * Checks whether msisdn validation is required
     * 
     * @return true if validation is needed
     */
    boolean isValidationNeeded();

    /**
     * @return true if validation was requested
     */
    boolean isRequested();

    /**
     * Called when msisdn validation's response timer times out
     */
    void onTimeout();

}
