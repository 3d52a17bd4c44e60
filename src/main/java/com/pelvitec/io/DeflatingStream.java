/*
 * Deflating output stream whose execute() finishes compression, optionally logs per-payload and
 * running figures, closes itself, then runs execute() on the wrapped stream if that is also an
 * IoAction, so chained wrappers complete outward in order.
 */
package com.pelvitec.io;

import com.pelvitec.crypto.TaggedLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

final class DeflatingStream extends DeflaterOutputStream implements IoAction {

	DeflatingStream(OutputStream out) {
		super(out);
	}

	public final void execute() throws IOException {
		// finish() must come first so the deflater's totals cover the whole payload before they
		// are read.
		super.finish();

		if (TaggedLogger.isDebugEnabled()) {
			int in = def.getTotalIn();
			int out = def.getTotalOut();

			CompressionStreams.totalRawIn += in;
			CompressionStreams.totalDeflatedOut += out;

			// Savings as a share of input, e.g. 1000 bytes in and 250 out give 100 * 750 / 1000 =
			// 75; the shared totals grow only while debug logging is on.
			int compressionRate = in == 0 ? 0 : 100 * (in - out) / in;
			int totalCompressionRate = CompressionStreams.totalRawIn == 0 ? 0 :
				100 * (CompressionStreams.totalRawIn - CompressionStreams.totalDeflatedOut) 
				/ CompressionStreams.totalRawIn;

			CompressionStreams.LOG.debug("compressed payload (was " + in 
					+ ", now " + out 
					+ " bytes, a savings of " + compressionRate + "%");
			CompressionStreams.LOG.debug("  totals: " 
					+ CompressionStreams.totalRawIn + " raw, " 
					+ CompressionStreams.totalDeflatedOut + " compressed, a compression rate of " 
					+ totalCompressionRate + "%"
			);
		}
		super.close();
		if (out instanceof IoAction) {
			((IoAction)out).execute();
		}
	}
}
