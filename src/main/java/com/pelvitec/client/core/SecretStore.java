package com.pelvitec.client.core;

/**
 * Secure storage for the secrets that a poll configuration response carries (oauth2 section).
 */
public interface SecretStore {

}
