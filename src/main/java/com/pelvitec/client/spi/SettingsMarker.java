package com.pelvitec.client.spi;

/**
 * Marker interface.
 */
public interface SettingsMarker {

}
