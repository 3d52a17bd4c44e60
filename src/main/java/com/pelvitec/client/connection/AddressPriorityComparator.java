package com.pelvitec.client.connection;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Comparator;

/**
 * Comparator class that allows sorting of Collection of IP resolved addresses
 * based on whether the network type priority set is ipv4 or ipv6
 * 
 *
 */
final class AddressPriorityComparator implements Comparator {

    private boolean preferIpv4;

    /**
     * C'tor
     * @param preferIpv4 indicate network type to preferably order with the IP addresses
     */
    public AddressPriorityComparator(boolean preferIpv4) {
        this.preferIpv4 = preferIpv4;
    }

    @Override
    public final int compare(Object lhs, Object rhs) {
        // Addresses of the same family compare equal. Otherwise an IPv4 lhs sorts first when IPv4
        // is preferred and last otherwise.
        if ((((InetAddress) lhs) instanceof Inet4Address) == (((InetAddress) rhs) instanceof Inet4Address)) {
            return 0;
        }
        if (((InetAddress) lhs) instanceof Inet4Address) {
            return preferIpv4 ? -1 : 1;
        } else {
            return preferIpv4 ? 1 : -1;
        }
    }
}
