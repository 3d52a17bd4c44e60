package com.pelvitec.io;

import com.pelvitec.util.Done;

/**
 * Strategy interface for sending data packets over a network link
 * 
 */
public interface TransportConnection {

    public abstract PacketAddress getAddress();

    public abstract byte getFlags(PacketAddress addr);

    public abstract EndpointInfo getEndpoint(byte flags, PacketAddress addr);

    public abstract Done sendTo(byte flags, PacketAddress addr, EndpointInfo info);

    public abstract void setFlags(PacketAddress addr, byte flags);

    public abstract void setEndpoint(PacketAddress addr, EndpointInfo info);

    public abstract byte[] getKey();

    public abstract ProvisioningReport getInfo();

    public abstract byte[] getIdentity();

    public abstract void close();

    public abstract String getName();

    public abstract void disconnect();

    public abstract short getProtocolVersion();
    
}
