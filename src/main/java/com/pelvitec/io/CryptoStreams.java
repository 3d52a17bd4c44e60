/*
 * Wraps streams for decryption or encryption with a byte-array key.
 */
package com.pelvitec.io;

import com.pelvitec.crypto.DecryptingInputStream;
import com.pelvitec.crypto.EncryptingOutputStream;
import com.pelvitec.crypto.TaggedLogger;

import java.io.InputStream;
import java.io.OutputStream;

public class CryptoStreams {
	private static final TaggedLogger LOG =
		TaggedLogger.getInstance(CryptoStreams.class);

	public static InputStream decrypt(byte[] key, InputStream in) {
		InputStream result = null;
		// Any exception from building the stream is caught, logged as a warning when enabled, and
		// turned into a null return, so callers must check for null; encrypt below behaves the
		// same.
		try {
			result = new DecryptingInputStream(key, in);
		} catch (Exception e) {
			if (TaggedLogger.isWarnEnabled()) { 
				LOG.warnWithThrowable("error creating decryption stream", e);
			}
		}
		return result;
	}

	public static OutputStream encrypt(byte[] key, OutputStream out) {
		OutputStream result = null;
		try {
			result = new EncryptingOutputStream(key, out);
		} catch (Exception e) {
			if (TaggedLogger.isWarnEnabled()) { 
				LOG.warnWithThrowable("error creating encryption stream", e);
			}
		}
		return result;
	}
}
