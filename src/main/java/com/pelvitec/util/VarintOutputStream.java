package com.pelvitec.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes one-byte tags and unsigned LEB128 varints.
 */
public class VarintOutputStream extends FilterOutputStream {
	public VarintOutputStream(OutputStream out) {
		super(out);
	}

	public void writeVarLong(long value) throws IOException {
		while ((value & ~0x7FL) != 0) {
			write((int) ((value & 0x7F) | 0x80));
			value >>>= 7;
		}
		write((int) value);
	}
}
