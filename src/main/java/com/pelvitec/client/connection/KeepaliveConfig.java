package com.pelvitec.client.connection;

/**
 * Keepalive configuration marker. The keepalive values themselves are read from resources by
 * DefaultKeepalivePolicy.
 */
public class KeepaliveConfig {

    public KeepaliveConfig() {
    }
}
