/*
 * Factory for compressing and decompressing stream wrappers; the static counters are running
 * totals shared by all such streams, which DeflatingStream and InflatingStream add to and log.
 */
package com.pelvitec.io;

import com.pelvitec.crypto.TaggedLogger;

import java.io.InputStream;
import java.io.OutputStream;

public class CompressionStreams {
	static final TaggedLogger LOG = TaggedLogger.getInstance(CompressionStreams.class);

	static int totalRawIn = 0;
	static int totalDeflatedOut = 0;
	static int totalInflatedIn = 0;
	static int totalInflatedOut = 0;

	public static InputStream inflate(InputStream in) {
		return new InflatingStream(in);
	}
	
	public static OutputStream deflate(OutputStream out) {
		return new DeflatingStream(out);
	}
}
