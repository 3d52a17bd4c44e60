package com.pelvitec.asimov.update.config;

/**
 * Interface for receiving configuration changes.
 */
public interface ConfigListener {

}
