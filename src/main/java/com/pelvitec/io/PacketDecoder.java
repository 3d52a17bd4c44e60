package com.pelvitec.io;

import com.pelvitec.crypto.TaggedLogger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Builds transport packets from the bytes read off an input stream and hands
 * them to a listener.
 */
public class PacketDecoder {
    protected static final TaggedLogger log = TaggedLogger.getInstance(PacketDecoder.class);
    protected short magic = 0;
    protected byte[] payload = null;
    protected int bytesRead = 0;
    protected int expectedLength = 0;
    protected TransportHeader currentHeader = null;
    protected TransportListener listener = null;
    protected int state = 0;
    /** when nonzero, reading stops as soon as no more bytes are available */
    protected int eof = 0;

    /**
     * @param nextHeader
     *            the next header whose payload to read from input stream
     */
    private synchronized void startPayload(TransportHeader nextHeader) {
        currentHeader = nextHeader;

        listener.onHeader(currentHeader);

        expectedLength = currentHeader.getPayloadSize();
        if (expectedLength > 0) {
            payload = new byte[expectedLength];
        } else {
            payload = new byte[0];
        }
        bytesRead = 0;
        state = STATE_READ_PAYLOAD;
    }

    /**
     * Finish the current packet and dispatch the payload to the listener
     */
    private synchronized void finishPacket() {
        if (currentHeader != null) {
            if (expectedLength > 0) {
                DataInputStream payloadIn = null;
                payloadIn = new DataInputStream(new ByteArrayInputStream(payload));

                listener.onPayload(currentHeader, payloadIn);
            }

            reset();
        }
    }

    /**
     * Resets the internal state as if creating a fresh instance.
     */
    public final synchronized void reset() {
        bytesRead = 0;
        expectedLength = 0;
        payload = null;
        currentHeader = null;
        state = STATE_READ_MAGIC;
    }

    public final void setListener(TransportListener l) {
        listener = l;
    }

    public final void readFrom(InputStream is) throws IOException {
        DataInputStream in = new DataInputStream(is);
        TransportHeader header = null;

        while (eof == 0 ? true : is.available() > 0) {
            switch (state) {
            case STATE_READ_MAGIC: {
                magic = in.readShort();
                bytesRead += 2;

                if (magic == TRANSPORT_KEEP_ALIVE_MAGIC) {
                    listener.onKeepAlive();
                    // Don't change the state since we are still waiting for
                    // magic
                    bytesRead = 0;
                } else {
                    if (TransportHeader.TRANSPORT_MAGIC == magic) {
                        listener.onFrameStart();
                        state = STATE_READ_HEADER;
                    } else {
                        throw new IOException("unrecognized transport packet magic bytes");
                    }
                }
                break;
            }
            case STATE_READ_HEADER: {
                header = new TransportHeader();
                header.readFrom(in);
                if (header.getPacketSize() > TransportHeader.TRANSPORT_MAX_PACKET_SIZE) {
                    throw new IOException("transport packet size " + header.getPacketSize() + " exceeds maximum");
                }
                bytesRead += header.getHeaderSize();

                startPayload(header);
                break;
            }
            case STATE_READ_PAYLOAD: {
                int count = in.read(payload, bytesRead, expectedLength - bytesRead);
                if (count < 0) {
                    throw new EOFException("EOF return in InputStream.read");
                }
                if (TaggedLogger.isFineTraceEnabled()) {
                    log.fineTrace("CE I/O thread read:" + count + " bytes");
                }
                bytesRead = count + bytesRead;
                if (bytesRead >= expectedLength) {
                    finishPacket();
                }
                break;
            }
            }
        }
    }

    /**
     * Reading the magic bytes.
     */
    protected final static int STATE_READ_MAGIC = 0;

    /**
     * Reading the header.
     */
    protected final static int STATE_READ_HEADER = 1;

    /**
     * Reading the payload.
     */
    protected final static int STATE_READ_PAYLOAD = 2;

    /**
     * A magic short value used by keep-alive packets.
     */
    public final static short TRANSPORT_KEEP_ALIVE_MAGIC = (short) -9510;
}
