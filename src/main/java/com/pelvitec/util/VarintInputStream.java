package com.pelvitec.util;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one-byte tags and unsigned LEB128 varints.
 */
public class VarintInputStream extends FilterInputStream {
	public VarintInputStream(InputStream in) {
		super(in);
	}

	/** The next byte, or a negative value at the end of the stream. */
	public int readTag() throws IOException {
		return read();
	}

	public long readVarLong() throws IOException {
		long value = 0;
		for (int shift = 0; shift < 64; shift += 7) {
			int b = read();
			if (b < 0) {
				throw new EOFException();
			}
			value |= (long) (b & 0x7F) << shift;
			if ((b & 0x80) == 0) {
				return value;
			}
		}
		throw new IOException("Varint too long");
	}
}
