/*
 * Adapts the shared transport to a multiplexed link. wrapInput and wrapOutput pick a compression,
 * cipher or HMAC stream from a protocol id. sendPacket builds a relayed data header and writes a
 * payload through the base class. onKeepAlive forwards keep-alives to a connection manager that
 * must first be set with setConnectionManager. I/O failures are logged and always answered with
 * Done.FAILED, and shutdown closes the link before it stops the threads.
 */
package com.pelvitec.io;

import com.pelvitec.client.connection.ConnectionManager;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.util.Done;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MultiplexTransport extends AbstractTransport
{
	public static final TaggedLogger logger = TaggedLogger.getInstance(MultiplexTransport.class);
	
    /**
     * Set only through setConnectionManager; while it is null, keep-alives are still handled by
     * the base class but only a warning is logged.
     */
    private ConnectionManager c_;

    public MultiplexTransport(TransportConnection c)
    {
        super(c);
    }
    
    /**
     * A close flagged as deliberate is logged once at info level and the flag is cleared, so the
     * next exception is reported as a warning again; either way the result is Done.FAILED.
     */
    @Override
    protected final Done handleIoException(IOException e) 
    {
        if(closedOnPurpose) 
        	{
        		if(TaggedLogger.isInfoEnabled())
        			log.info("socket/stream already closed on purpose, omit socket exception");
        		closedOnPurpose = false;
        	}
        else 
        	{
        		if(TaggedLogger.isWarnEnabled())
        			log.warn("Multiplex processing exception: " + e);
        	}
        
        return Done.FAILED;
    }
    
    /**
     * Returns null for an unknown protocol id, and for the three keyed protocols when
     * encryptionKey is null; DEFLATE needs no key. The two HMAC protocols differ only in the last
     * argument, 1 for MPDES and 2 for MPTDES, and wrapOutput uses the same mapping so both
     * directions match.
     */
    @Override
    public final InputStream wrapInput(short protocol, byte[] encryptionKey, InputStream in)
    {
		InputStream stream = null;
		
		switch(protocol)
		{
			case TransportHeader.DEFLATE_PROTOCOL:
				stream = CompressionStreams.inflate(in);
				break;
			case TransportHeader.DES_PROTOCOL:
				if(encryptionKey!= null)
					stream = CryptoStreams.decrypt(encryptionKey, in);
				break;
			case TransportHeader.MPDES_PROTOCOL:
				if(encryptionKey!= null)
					stream = HmacStreams.createHmacVerifyingStream(encryptionKey, in, 1);
				break;
			case TransportHeader.MPTDES_PROTOCOL:
				if(encryptionKey!= null)
					stream = HmacStreams.createHmacVerifyingStream(encryptionKey, in, 2);
				break;
			
			default:
				break;
		}
		return stream; 
	
	 }
	
	 @Override
	 public final OutputStream wrapOutput(short protocol, byte[] encryptionKey, OutputStream out)
	 {
		OutputStream stream = null;
		switch(protocol)
		 {
			case TransportHeader.DEFLATE_PROTOCOL:
				stream = CompressionStreams.deflate(out);
				break;
			case TransportHeader.DES_PROTOCOL:
				if(encryptionKey != null)
					stream = CryptoStreams.encrypt(encryptionKey, out);
				break;
			case TransportHeader.MPDES_PROTOCOL:
				if(encryptionKey != null)
					stream = HmacStreams.createHmacSigningStream(encryptionKey, out, 1);
				break;
			case TransportHeader.MPTDES_PROTOCOL:
				if(encryptionKey != null)
					stream = HmacStreams.createHmacSigningStream(encryptionKey, out, 2);
				break;
			default:
				break;
		 }
		return stream;
	 }
	 
	 /**
     * Sends a packet on from one host to another
     * 
     * @param target the destination host
     * @param rawData the outgoing packet data
     * @param packetSize the size of the packet
     * @param passThroughFlags the packet flags that need to be passed from the pass-through packet
     */
    public final void sendPacket(long target, DataInputStream rawData, int packetSize, short passThroughFlags)
    {
    	// The local address supplies the host of the destination, so only the destination's flag
    	// byte comes from target.
    	PacketAddress e = getConnection().getAddress();
        long hostID = e.getValue();
        
        // target packs three fields: bits 40–47 are the destination flag byte, bits 32–39 the
        // source flag byte and bits 0–31 the source host. For example, 0x00000502000000ABL gives
        // destination flags 0x05, source flags 0x02 and source host 0xAB.
        PacketAddress dstAddress = new PacketAddress(hostID, (byte)((target >> 40) & 0xFF), (byte)0);
        PacketAddress header = new PacketAddress((int)(~0L & target), (byte)((target >> 32) & 0xFF));
        
        // Opcode 0 is a data packet; markRelayed sets the dispatch state to DISPATCH_RELAY before
        // the header is passed to writePacket with the caller's flags.
        TransportHeader msgHeader = new TransportHeader((byte)0, packetSize, header, dstAddress, (byte)0);
        msgHeader.markRelayed();
        writePacket(msgHeader, passThroughFlags, (short)0, rawData);
    }
    
    public final void setConnectionManager(ConnectionManager cm)
	{
		c_ = cm;
	}
    
    /**
     * Keep-alive packet received.
     */
    @Override
    public final void onKeepAlive()
    {
		// The base class handles the keep-alive first; the manager is notified only afterwards.
		super.onKeepAlive();
        if(c_ != null)
        {
            c_.onKeepAliveSucceeded();        		
        }
        else
        {
    		if(TaggedLogger.isWarnEnabled())
    			logger.warn("ConnectionManager is null");
        }    	
    }
	
	  /**
     * Shutdown the multiplexed link.
     */
	 public final void shutdown()
	{	
		 if(TaggedLogger.isTraceEnabled()) log.trace("cleanup done.");
		 closeLink();
		 stopThreads();
	}	
}
