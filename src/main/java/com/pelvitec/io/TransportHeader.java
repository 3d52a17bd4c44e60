/*
 * Represents the fixed transport header with an optional varint attribute block, and converts it
 * to and from the wire. writeTo emits the magic followed by version, opcode, size, both addresses
 * and the relay hint. readFrom expects the magic to be consumed already, as PacketDecoder does,
 * and fills the same fields. The opcode's high bit only marks that attributes follow and is never
 * kept in the opcode field. isValid checks version, opcode and size once and caches the result,
 * and readFrom clears that cache for reused headers.
 */
package com.pelvitec.io;

import com.pelvitec.crypto.TaggedLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The header structure of a packet received or transmitted over the open channel
 */
public class TransportHeader {
    private static final TaggedLogger log = TaggedLogger.getInstance(TransportHeader.class);
    private PacketAddress source;
    private PacketAddress destination;
    private byte relayIdHint;
    private byte version;
    private byte opcode;
    /**
     * Counts the header too, so the payload length is packetSize minus getHeaderSize.
     */
    private int packetSize; // size including this header
    private boolean headerParsed;
    private boolean valid;
    private byte errorCode;
    private boolean ackNeeded;
    private VarintHeader optionalAttributes;
    /**
     * Holds DISPATCH_NONE or DISPATCH_RELAY; readFrom and the sending constructor both reset it to
     * DISPATCH_NONE.
     */
    private int dispatchState;

    /**
     * Leaves the numeric fields zero so that readFrom supplies them; dispatchState starts at 0,
     * which is DISPATCH_NONE.
     */
    public TransportHeader() {
        // empty, used for receiving
        source = new PacketAddress();
        destination = new PacketAddress();
    }

    /**
     * Always stamps VERSION, and leaves the header unvalidated until isValid is called.
     */
    public TransportHeader(byte opcode,
            int packetSize,
            PacketAddress source,
            PacketAddress destination,
            byte relayIdentifierHint) {
        this.source = source;
        this.destination = destination;
        this.relayIdHint = relayIdentifierHint;
        this.version = VERSION;
        this.opcode = opcode;
        this.packetSize = packetSize;
        headerParsed = false;
        valid = false;
        errorCode = 0;
        ackNeeded = false;
        dispatchState = DISPATCH_NONE;
    }

    /**
     * An empty attribute block counts as none, so it neither sets the opcode flag nor adds to the
     * header size.
     */
    private boolean hasOptionalAttributes() {
        return optionalAttributes != null && !optionalAttributes.isEmpty();
    }

    /**
     * @return opcode flags indicating packet type (data / acknowledgement / etc)
     */
    public final byte getOpcode() {
        return opcode;
    }

    public final void setPacketSize(int sz) {
        packetSize = sz;
    }
    
    public final void setOptionalAttributes(VarintHeader aHeader) {
        optionalAttributes = aHeader;
    }

    /**
     * Reads the transport header from the InputStream
     * 
     * @param in
     *            the InputStream
     * @throws IOException if the header cannot be read
     */
    public final void readFrom(DataInputStream in) throws IOException {
        version = in.readByte();
        opcode = in.readByte();
        packetSize = in.readInt();
        if (source == null) {
            source = new PacketAddress();
        }
        source.readFrom(in);
        if (destination == null) {
            destination = new PacketAddress();
        }
        destination.readFrom(in);
        relayIdHint = in.readByte();

        // The flag is stripped with XOR so getOpcode gives the bare value: a wire opcode of 0x81
        // becomes 1 (ACK), with attributes following the relay hint.
        boolean isOptional = (opcode & TRANSPORT_OPT_HEADER_FLAG) != 0;
        if (isOptional) {
            opcode ^= TRANSPORT_OPT_HEADER_FLAG;
        }

        // Resetting the cached validation makes isValid check the newly read values.
        headerParsed = false;
        valid = false;
        errorCode = 0;
        ackNeeded = false;
        dispatchState = DISPATCH_NONE;
        if (isOptional) {
            optionalAttributes = new VarintHeader();
            optionalAttributes.read(in);
        }
    }

    private static final byte TRANSPORT_OPT_HEADER_FLAG = (byte) 0x80;

    /**
     * Writes the transport header to the DataOutputStream
     * 
     * @param out
     *            the DataOutputStream
     * @throws IOException if the header cannot be written
     */
    public final void writeTo(DataOutputStream out) throws IOException {
        try {
            boolean isOptional = hasOptionalAttributes();
            byte localOpcode = opcode;
            // The high bit is reserved for the attribute flag, and readFrom would strip it; an
            // opcode that sets it is rejected before anything is written.
            if ((localOpcode & TRANSPORT_OPT_HEADER_FLAG) != 0) {
                throw new IllegalStateException("Provided opcode " + localOpcode + " high order bit must not be used");
            }
            if (isOptional) {
                localOpcode |= TRANSPORT_OPT_HEADER_FLAG;
            }

            // Layout: magic 2 bytes, version 1, opcode 1, size 4, source 8, destination 8, relay
            // hint 1, which adds up to the 25 of TRANSPORT_HEADER_BASE_SIZE.
            out.writeShort(TRANSPORT_MAGIC);
            out.write(version);
            out.write(localOpcode);
            out.writeInt(packetSize);
            source.writeTo(out);
            destination.writeTo(out);
            out.write(relayIdHint);

            if (isOptional) {
                optionalAttributes.write(out);
            }

        } catch (Exception e) {
            if (TaggedLogger.isTraceEnabled()) {
                log.trace("Error attempting to serialize the transport header[reason = " + e.getMessage()
                        + "] m_sourceAddress=" + this.source + " m_destinationAddress=" + destination);
            }
            if (TaggedLogger.isErrorEnabled()) {
                log.error(e.getMessage());
            }
            // Any failure, including the rejected opcode, reaches the caller as an IOException
            // carrying only the message.
            throw new IOException(e.getMessage());
        }
    }

    /**
     * @param val
     *            true if an acknowledgement is needed
     */
    public final void setAckNeeded(boolean val) {
        ackNeeded = val;
    }

    /**
     * @return the size of the packet including the header
     */
    public final int getPacketSize() {
        return packetSize;
    }

    /**
     * @return the size of the packet payload not including the header
     */
    public final int getPayloadSize() {
        // Example: packetSize 125 with no attributes gives 125 - 25 = 100 payload bytes;
        // attributes with an encoded length of 4 would leave 96.
        return packetSize - getHeaderSize();
    }

    public final int getHeaderSize() {
        int size = TRANSPORT_HEADER_BASE_SIZE;
        if (hasOptionalAttributes()) {
            size += optionalAttributes.encodedLength();
        }
        return size;
    }

    /**
     * @return the source address identifier of the packet
     */
    public final PacketAddress getSource() {
        return source;
    }

    public final PacketAddress getDestination() {
        return destination;
    }

    public final byte getRelayIdHint() {
        return relayIdHint;
    }

    /**
     * Validates the packet header information, sets the error code if it is not valid
     * 
     * @return boolean value if the internal header state is valid
     */
    public final boolean isValid() {
        // Checks run in order and a later failure overwrites errorCode, so an opcode of 9 with an
        // oversized packet reports ERROR_PACKET_TOO_LARGE. A bad version alone makes the header
        // invalid but leaves errorCode 0.
        if (headerParsed) {
            return valid;
        } else {
            headerParsed = true;
            valid = true;
            errorCode = 0;

            if (version <= 0 || version > VERSION) {
                valid = false;
                errorCode = 0;
            }
            // Opcodes 0 to 7 pass; getOpcodeName names 0 to 6 and shows 7 as unknown(7).
            if (opcode > 7) {
                valid = false;
                errorCode = ERROR_INVALID_OPCODE;
            }
            if (packetSize > TRANSPORT_MAX_PACKET_SIZE) {
                valid = false;
                errorCode = ERROR_PACKET_TOO_LARGE;
            }

            return valid;
        }
    }

    /**
     * @return the transport header error code
     */
    public final byte getErrorCode() {
        // Runs validation first, so the code is set even if isValid was never called.
        isValid();
        return errorCode;
    }

    /**
     * @return true if sender is waiting for an acknowledgement
     */
    public final boolean isAckNeeded() {
        return ackNeeded;
    }

    public final void markRelayed() {
        dispatchState = DISPATCH_RELAY;
    }

    public final int getDispatchState() {
        return dispatchState;
    }

    public final VarintHeader getOptionalAttributes() {
        return optionalAttributes;
    }

    public final String getOpcodeName() {
        String opcodeStr = null;
        switch (opcode) {
        case 0: {
            opcodeStr = "data";
            break;
        }
        case 1: {
            opcodeStr = "ACK";
            break;
        }
        case 2: {
            opcodeStr = "NACK";
            break;
        }
        case 3: {
            opcodeStr = "ping";
            break;
        }
        case 4: {
            opcodeStr = "PACK";
            break;
        }
        case 5: {
            opcodeStr = "status";
            break;
        }
        case 6: {
            opcodeStr = "resolve";
            break;
        }

        default:
            opcodeStr = "unknown(" + opcode + ")";
        }

        return opcodeStr;
    }

    @Override
    public String toString() {
        return "Z7TransportPacketHeader : version = " + version + ", opcode = " + opcode + ", packetSize = "
                + packetSize + ", src = " + source + ", dst = " + destination + ", relayIdHint = " + relayIdHint
                + ", optionalAttributes = " + optionalAttributes;
    }

    //----------------------- Constants ---------------------------

    static final short TRANSPORT_MAGIC = (short) 0x7a37;

    /**
     * isValid accepts versions from 1 up to this value.
     */
    public static final byte VERSION = 1;

    /** max packet size is 17 megabytes */
    public static final int TRANSPORT_MAX_PACKET_SIZE = 17 * 1024 * 1024;

    /** size of the base transport header without optional header attributes */
    public static final int TRANSPORT_HEADER_BASE_SIZE = 25;

    public static final byte ERROR_INVALID_OPCODE = 1;
    public static final byte ERROR_PACKET_TOO_LARGE = 65;

    public static final byte DISPATCH_NONE = 0;
    public static final byte DISPATCH_RELAY = 1;

    // Protocol identifiers
    public static final short DES_PROTOCOL = 0X0040;
    /**
     * These four ids select the stream wrappers in MultiplexTransport and fill
     * ProvisioningReport's supported types.
     */
    public static final short DEFLATE_PROTOCOL = 0X0020;
    public static final short MPDES_PROTOCOL = 0X0060;
    public static final short MPTDES_PROTOCOL = 0X0061;
}
