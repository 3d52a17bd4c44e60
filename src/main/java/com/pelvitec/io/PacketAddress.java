/*
 * Stores a host id and a one-byte flag as two 32-bit words for the wire. lowBits holds bits 0–31
 * of the host; highBits holds bits 32–55 in its top 24 bits, with the flag byte below them; value
 * keeps the host as given. An address is built from a host and flags, copied with new flags, or
 * read from an 8-byte array or a stream, and each path refreshes the cached text form. sameAddress
 * and hashCode ignore the flag byte, while equals compares it too.
 */
package com.pelvitec.io;

import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.util.CodecUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class PacketAddress implements Serializable
{	
    private static final TaggedLogger log = TaggedLogger.getInstance(PacketAddress.class);
      
	private int highBits;
    private int lowBits;
    private long value;
    private String cachedString;     
    
    public PacketAddress() {
        highBits = 0;
        lowBits = 0;
        value = 0;
        cachedString = null;
    }
    
    public PacketAddress(int host, byte flags) {
        this(0xffffffffL & host, flags);
    }
    
    public PacketAddress(long host) {
        this(host, (byte)0);
    }
    
    public PacketAddress(long host, byte flags) {
        // Example: host 0x123400000005 with flags 0x07 gives highBits 0x00123407 and lowBits
        // 0x00000005. Bits 56–63 of host are kept in value but not in the two words, so they are
        // zero after a round trip through bytes.
        highBits = ((int)((host & 0x00FFFFFF00000000L) >> 24)) | (flags & 0X00FF);
        lowBits = (int)(host & 0X0FFFFFFFFL);
        this.value = host;
        
        cachedString = buildString();
    }
    
    public PacketAddress(long host, byte flags, byte unused) {
        this(host, flags);
    }
    
    public PacketAddress(PacketAddress address, byte flags) {
        this.highBits = (address.highBits & 0xFFFFFF00) | (flags & 0x0FF);
        this.lowBits = address.lowBits;
        this.value = address.value;
        
        cachedString = buildString();
    }
    
    public PacketAddress(byte addr[]) {
        parseBytes(addr);
        cachedString = buildString();
    }
    
    /**
     * Reverses the packing done in the constructor: the flag byte is dropped and the top 24 bits
     * of hi return to bits 32–55 of the result.
     */
    private static long combine(int hi, int lo) {
        return ((hi & 0X0FFFFFF00L) << 24) | (lo & 0X0FFFFFFFFL);
    }
    
    public static int defaultFlags() {
        return 0;
    }
    
    /**
     * Needs at least 8 bytes; the first four become highBits and the next four lowBits.
     */
    private void parseBytes(byte addr[]) {
        highBits = CodecUtils.readInt(addr, 0);
        lowBits = CodecUtils.readInt(addr, 4);
        value = combine(highBits, lowBits);
        cachedString = buildString();
    }
    
    private String buildString() {
    	// Produces 0-<host hex>-<flag hex>, keeping only the last two hex digits of the flag so a
    	// negative byte prints as ff rather than ffffffff. Host 0x1234 with flags 0x80 gives
    	// 0-1234-80, and flags 0x05 gives 0-1234-5 without padding.
    	StringBuffer sb = new StringBuffer().append(Integer.toHexString(0)).append("-").append(Long.toHexString(value)).append("-");
    	String flags = Integer.toHexString(this.getLowByte());
    	if (flags.length() > 2) flags = flags.substring(flags.length()-2);
    	sb.append(flags);
        return sb.toString();
    }
    
    /**
     * On an IOException the failure is logged, not rethrown, and a word read before the failure
     * keeps its new value.
     */
    public final void readFrom(DataInputStream in) {
        try
        {
            highBits = in.readInt();
            lowBits = in.readInt();
            value = combine(highBits, lowBits);
            cachedString = buildString();
        }
        catch(IOException e)
        {
            if(TaggedLogger.isWarnEnabled())
            	log.warnWithThrowable("Failed to deserialize", e);
        }
    }
    
    /**
     * Writes 8 bytes, high word first, in DataOutputStream's big-endian order; readFrom reads back
     * the same layout.
     */
    public final void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(highBits);
        out.writeInt(lowBits);
    }

    /**
     * buffer must hold at least 8 bytes.
     */
    public final void writeBytes(byte[] buffer) {
        CodecUtils.writeInt(highBits, buffer, 0);
        CodecUtils.writeInt(lowBits, buffer, 4);
    }
    
    public final boolean sameAddress(PacketAddress address) {
        return (this.highBits & 0xFFFFFF00) == (address.highBits & 0xFFFFFF00)
                && this.lowBits == address.lowBits;
    }
    
    public final byte[] toBytes() {
        byte buffer[] = new byte[8];
        CodecUtils.writeInt(highBits, buffer, 0);
        CodecUtils.writeInt(lowBits, buffer, 4);
        return buffer;
    }
    
    public final void readBytes(byte addr[]) {
        parseBytes(addr);
    }
    
    public final long getValue() {
        return value;
    }
    
    public final byte getLowByte() {
        return (byte)(highBits & 0xFF);
    }
    
    /**
     * @return the host id in hex, without the flag byte
     */
    public final String toShortString() {
        return Long.toHexString(value);
    }
    
    /**
     * @return the name of the local side, the first part of stored endpoint names
     */
    public static String getLocalName() {
        return "local";
    }
    
    @Override
    public boolean equals(Object object) {
    	boolean retval = false;
        if(object instanceof PacketAddress) {
            PacketAddress address = (PacketAddress)object;
            if (this.highBits == address.highBits 
            &&  this.lowBits == address.lowBits
            &&  this.value == address.value	) {
            	retval = true;
            }
        }
        return retval;
    }
    
    @Override
    public int hashCode() {
    	// The arithmetic shift drops the flag byte, so addresses that differ only in flags hash
    	// alike, and equal addresses always hash equal.
    	int hashcode1 = highBits>>8;  // ignore last (flag) byte
    	int hashcode = hashcode1+lowBits;
    	hashcode += ~(hashcode << 9);
    	hashcode ^= hashcode >> 14;
    	hashcode += hashcode << 4;
    	hashcode ^= hashcode >> 10;
    	return hashcode;    	
    }
    
    @Override
    public String toString() {
    	// Only the no-argument constructor leaves the cache null, so its text is built on first
    	// use.
    	if (cachedString == null)
    		cachedString = buildString();
        return cachedString;
    }
}
