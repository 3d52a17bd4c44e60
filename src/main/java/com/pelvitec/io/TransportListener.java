package com.pelvitec.io;

import java.io.DataInputStream;

/**
 * Interface used for transport I/O session callbacks
 */
public interface TransportListener {
    public void onHeader(TransportHeader h);

    public void onPayload(TransportHeader h, DataInputStream payloadIn);

    public void onKeepAlive();

	public void onFrameStart();
}
