/*
 * Contract for a stream-decoded record: readFrom receives the header length, and size() reports
 * how many bytes were consumed.
 */
package com.pelvitec.handler;

import java.io.DataInputStream;
import java.io.IOException;

public interface Record {
	public byte size();
	public void readFrom(DataInputStream in, byte size) throws IOException;
}
