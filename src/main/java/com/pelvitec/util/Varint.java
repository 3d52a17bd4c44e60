package com.pelvitec.util;

/**
 * Unsigned LEB128 varints: seven bits a byte, low bits first, bit 128 set on every byte but the
 * last.
 */
public final class Varint {
	private Varint() {
	}

	/** The number of bytes the value takes. */
	public static int sizeOf(long value) {
		int size = 1;
		while ((value & ~0x7FL) != 0) {
			value >>>= 7;
			size++;
		}
		return size;
	}
}
