/*
 * Inflating input stream that, once a read finds the inflater has reached the end of the
 * compressed data, adds its byte counts to the shared totals and logs them, a single time.
 * execute() closes it and then runs execute() on the wrapped stream when that is an IoAction.
 */
package com.pelvitec.io;

import com.pelvitec.crypto.TaggedLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

final class InflatingStream extends InflaterInputStream implements IoAction {

	private boolean finished = false;
	
	InflatingStream(InputStream in) {
		super(in);
	}

	private void logStats() {
		// Set first so later reads never add the same counts again.
		finished = true;

		int in = inf.getTotalIn();
		int out = inf.getTotalOut();

		// Totals are updated whether or not debug logging is enabled.
		CompressionStreams.totalInflatedIn += in;
		CompressionStreams.totalInflatedOut += out;
		
		if (TaggedLogger.isDebugEnabled()) {
			// Rate per payload is relative to the compressed size, e.g. 250 in and 1000 out give
			// 100 * 750 / 250 = 300, while the total rate below divides by the inflated total,
			// giving 75 for the same figures.
			int inflationRate = 
				100 * (out - in) / in;
			int totalInflationRate = CompressionStreams.totalInflatedOut == 0 ? 0 :
				100 * (CompressionStreams.totalInflatedOut - CompressionStreams.totalInflatedIn) 
				/ CompressionStreams.totalInflatedOut;
		
			CompressionStreams.LOG.debug(
					"decompressed payload (was " + in 
					+ ", now " + out 
					+ " bytes, an inflation of " + inflationRate + "%)");
			CompressionStreams.LOG.debug("  totals: " +
					CompressionStreams.totalInflatedIn + " compressed, " 
					+ CompressionStreams.totalInflatedOut + " raw, an inflation rate of " 
					+ totalInflationRate + "%"
					);
		}
	}
	
	public final void execute() throws IOException {
		super.close();
		
		if (in instanceof IoAction) {
			((IoAction)in).execute();
		}
	}
	
    // Logs the statistics once, when the inflater has finished.
    public final int read() throws IOException {
    	int result = super.read();
    	if (!finished && inf.finished()) {
    		logStats();
    	}
    	return result;
    }
	
    public final int read(byte[] buf, int off, int len) throws IOException {
    	int result = super.read(buf, off, len);
    	if (!finished && inf.finished()) {
    		logStats();
    	}
    	return result;
    }
}
