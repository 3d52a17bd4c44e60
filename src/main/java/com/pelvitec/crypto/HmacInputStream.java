/*
 * Reads a stream written through HmacOutputStream, whose last 16 bytes are the truncated tag,
 * handing out every earlier byte while feeding it to the MAC. Two 16-byte buffers take turns: buf
 * holds data ready to read and bufHmac holds the latest 16 bytes, which may yet turn out to be the
 * tag. When the source runs out, the held-back bytes are rearranged into the tag and compared with
 * the computed one, and a mismatch throws.
 */
package com.pelvitec.crypto;

import com.pelvitec.io.IoAction;
import com.pelvitec.util.CodecUtils;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Mac;

public final class HmacInputStream extends InputStream implements IoAction {

    private byte[] buf = new byte[16];
    private byte[] bufHmac = new byte[16];
    private boolean firstRead = true;
    private int pos = 0;
    private int used = 0;
    private boolean offEnd = false;
    private final DataInputStream source;
    private final Mac mac;

    public HmacInputStream(byte[] key, InputStream source, int hashAlgorithm)
        throws Exception {
        this.source = (source instanceof DataInputStream ? (DataInputStream) source : new DataInputStream(source));
        this.mac = HmacOutputStream.createMac(key, hashAlgorithm);
    }

    private void fillBuffer()
        throws IOException {
        this.pos = 0;
        this.used = 0;
        if (this.firstRead) {
            this.firstRead = false;
            try {
                // The first 16 bytes are only held back; a source shorter than that has no room
                // for a tag.
                this.source.readFully(this.bufHmac);
            } catch (EOFException eof) {
                throw new IOException("missing hmac");
            }
        }
        byte[] h = this.buf;
        this.buf = this.bufHmac;
        this.bufHmac = h;
        int len = buf.length;
        int total = 0;
        while (true) {
            int readed;
            try {
                readed = source.read(bufHmac, total, len - total);
            } catch (EOFException ex) {
                throw new IOException("missing hmac");
            }
            if (readed == -1) break;
            total += readed;
            if (total >= len) break;
        }

        // With fewer than 16 new bytes, the tag is the tail of the old buf plus the new bytes.
        // Example: 5 new bytes give off 11, so the new bytes move to the end of bufHmac, buf's
        // last 11 bytes fill its front, and only buf's first 5 bytes count as data.
        if (total > 0) {
            int off = buf.length - total;
            if (off > 0) {
                System.arraycopy(bufHmac, 0, bufHmac, off, total);
                System.arraycopy(buf, total, bufHmac, 0, off);
                used = total;
            } else {
                used = buf.length;
            }
            mac.update(buf, 0, used);
        }
        if (total < len) {
            offEnd = true;
            // When nothing new arrived, the whole held-back block is the tag and no data remains.
            if (total == 0) System.arraycopy(buf, 0, bufHmac, 0, buf.length);
            // The tag is checked only here at the end, so every earlier chunk has already been
            // returned when "bad hmac" is thrown.
            byte[] hm = AesHmacCipher.truncateTo16(mac.doFinal());
            if (!CodecUtils.arraysEqual(hm, bufHmac)) throw new IOException("bad hmac");
        }
    }

    public final void execute()
        throws IOException {
        if ((source instanceof IoAction)) ((IoAction) source).execute();
    }

    public final int available() {
        int result = used - pos;
        return (result == 0) && (!offEnd) ? 1 : result;
    }

    public final void close()
        throws IOException {
        source.close();
    }

    public final int read()
        throws IOException {
        if (pos == used) {
            if (offEnd) return -1;
            fillBuffer();
            if (pos == used) return -1;
        }
        return buf[pos++] & 0xFF;
    }

    public final int read(byte[] b, int off, int len)
        throws IOException {
        if (pos == used) {
            if (offEnd) return -1;
            fillBuffer();
            if (pos == used) return -1;
        }
        // Returns at most the rest of one buffer, so no more than 16 bytes per call.
        int amount = Math.min(len, used - pos);
        System.arraycopy(buf, pos, b, off, amount);
        pos += amount;
        return amount;
    }
}
