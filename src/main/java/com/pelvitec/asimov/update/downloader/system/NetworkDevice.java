/*
 * Kernel network interfaces, each given by its sysfs statistics directory. Every path ends in a
 * slash, so a counter file name such as rx_bytes can be added straight on. NetworkStats builds its
 * counter file lists from these paths.
 */
package com.pelvitec.asimov.update.downloader.system;

public enum NetworkDevice {

    RMNET0("/sys/class/net/rmnet0/statistics/"),
    PPP("/sys/class/net/ppp0/statistics/"),
    PDP("/sys/class/net/pdp0/statistics/"),
    RMNET1("/sys/class/net/rmnet1/statistics/"),
    RMNET2("/sys/class/net/rmnet2/statistics/"),
    RMNET3("/sys/class/net/rmnet3/statistics/"),
    CDMA_RMNET4("/sys/class/net/cdma_rmnet4/statistics/"),
    RMNET_SDIO0("/sys/class/net/rmnet_sdio0/statistics/"),
    WIMAX("/sys/class/net/wimax0/statistics/"),
    UWBR("/sys/class/net/uwbr0/statistics/"),
    BOND1("/sys/class/net/bond1/statistics/"),
    SVNET("/sys/class/net/svnet0/statistics/");

    private final String path;

    private NetworkDevice(String path) {
        this.path = path;
    }

    public final String getPath() {
        return path;
    }
}
