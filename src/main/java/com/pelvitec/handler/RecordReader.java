/*
 * Decodes a batch of records of one type from a stream whose header is a type byte and a signed
 * size byte giving the total length. Records are parsed one after another, each one's size()
 * subtracted from the remaining length until it reaches zero or below.
 */
package com.pelvitec.handler;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class RecordReader {

	private DataInputStream input;

	public RecordReader(InputStream in) {
		if (in instanceof DataInputStream) {
			input = (DataInputStream)in;
		} else {
			input = new DataInputStream(in);
		}
	}
	
	public final List readRecords() throws IOException {
		List result = new ArrayList();

		byte type = input.readByte();
		byte size = input.readByte();

		// A size byte of 0x80 or more reads as negative and zero gives no records; both return an
		// empty list.
		while (size > 0) {
			Record r = null;
			// Only type 0, decoded as ThNotification, is accepted; any other type throws
			// IOException.
			switch (type) {
				case 0:
					r = new ThNotification();
					break;
				default:
					throw new IOException("Unsupported type " + type);
			}
			r.readFrom(input, size);
			size -= r.size();

			result.add(r);
		}
		
		return result;
	}

}
