/*
 * Exposes the stream's internal buffer without copying; only its first size() bytes hold written
 * data.
 */
package com.pelvitec.util;

import java.io.ByteArrayOutputStream;

public final class ExposedByteArrayOutputStream extends ByteArrayOutputStream {
    
    public ExposedByteArrayOutputStream() {
    }

    public final byte[] getBuffer() {
        return this.buf;
    }
}
