/*
 * Supplies what a transport needs from its connection: the local address, key bytes, provisioning
 * report and protocol version, plus per-address relay hints, endpoint info and relay settings.
 * MultiplexTransport reads getAddress to fill the host of relayed destinations.
 */
package com.pelvitec.io;

import com.pelvitec.util.Done;

/**
 * Strategy interface for sending data packets over a network link
 * 
 */
public interface TransportConnection {

    public abstract PacketAddress getAddress();

    public abstract byte getRelayHint(PacketAddress addr);

    public abstract EndpointInfo getEndpointInfo(byte localInstance, PacketAddress addr);

    public abstract Done setEndpointInfo(byte localInstance, PacketAddress addr, EndpointInfo info);

    public abstract void setRelayHint(PacketAddress addr, byte relayHint);

    public abstract void setRelayInfo(PacketAddress clientAddress, EndpointInfo relayInfo);

    public abstract byte[] getPrivateKey();

    public abstract ProvisioningReport getInfo();

    public abstract byte[] getPublicKey();

    public abstract void clearRelayInfo();

    public abstract String getRelayAddress();

    public abstract void refreshRelayInfo();

    public abstract short getProtocolVersion();
    
}
