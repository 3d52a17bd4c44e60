/*
 * Static helpers that pack and unpack integers in byte arrays. readShort, readInt and writeShort
 * work little-endian at a given offset. writeInt writes little-endian into fixed slots 4 to 7.
 * readLong is big-endian from an offset, and writeLong writes big-endian into fixed slots 8 to 15.
 */
package com.pelvitec.asimov.ocengine.common;

public final class ByteUtils {
	public static short readShort(byte[] bytes, int offset) {
		// Example: bytes {0x34, 0x12} at offset 0 give 0x1234.
		return (short) ((bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8));
	}
	
	public static void writeInt(int data, byte[] array) {
		array[7] = (byte) ((data >> 24) & 0xFF);
		array[6] = (byte) ((data >> 16) & 0xFF);
		array[5] = (byte) ((data >> 8) & 0xFF);
		array[4] = (byte) (data & 0xFF);
	}

	public static void writeLong(long l, byte[] bytes) {
		for (int i = 15; i >= 8; --i) {
			bytes[i] = (byte) (l & 0xFF);
			l >>= 8;
		}
	}

	public static void writeShort(short data, byte[] array, int offset) {
		array[offset + 1] = (byte) ((data >> 8) & 0xFF);
		array[offset] = (byte) (data & 0xFF);
	}

	public static int readInt(byte[] bytes, int offset) {
		return ((bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8)
				| ((bytes[offset + 2] & 0xFF) << 16) | ((bytes[offset + 3] & 0xFF) << 24));
	}
	
	public static long readLong(byte[] bytes, int offset) {
		long data = 0;
		for (int i = offset; i < offset + 8; ++i) {
			// Each step shifts left and ORs in the next byte, so the byte at offset ends up most
			// significant.
			data = (data << 8) | (bytes[i] & 0xFF);
		}
		return data;
	}
}
