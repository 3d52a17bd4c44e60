/*
 * Passes every written byte to the sink unchanged while feeding it to an HMAC. execute then
 * appends the first 16 bytes of the MAC result as a tag, flushes, and passes execute on to the
 * sink if the sink is an IoAction. HmacInputStream reads this same layout and builds its Mac with
 * createMac.
 */
package com.pelvitec.crypto;

import com.pelvitec.io.IoAction;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class HmacOutputStream extends OutputStream implements IoAction {
    private OutputStream sink;
    private Mac mac;

    public HmacOutputStream(byte[] key, OutputStream sink, int hashAlgorithm)
            throws Exception {
        this.sink = sink;
        this.mac = createMac(key, hashAlgorithm);
    }

    /**
     * Code 1 selects HmacMD5 and code 2 selects HmacSHA1; any other value throws. The key is
     * labelled with the bare hash name.
     */
    public static Mac createMac(byte[] key, int hashAlgorithm)
            throws Exception {
        String name;
        switch (hashAlgorithm) {
            case 1:
                name = "MD5";
                break;
            case 2:
                name = "SHA1";
                break;
            default:
                throw new Exception("unknown hash algorithm");
        }
        Mac mac;
        try {
            mac = Mac.getInstance("Hmac" + name);
        } catch (NoSuchAlgorithmException e) {
            mac = Mac.getInstance("Hmac" + name);
        }
        mac.init(new SecretKeySpec(key, name));
        return mac;
    }

    public final void execute()
            throws IOException {
        // An HmacSHA1 result of 20 bytes is cut to 16, so the tag has the same length for both
        // algorithms.
        byte[] buf = AesHmacCipher.truncateTo16(this.mac.doFinal());
        this.sink.write(buf);
        this.sink.flush();
        if ((this.sink instanceof IoAction)) ((IoAction) this.sink).execute();
    }

    public final void close()
            throws IOException {
        this.sink.close();
    }

    public final void write(int b)
            throws IOException {
        this.mac.update((byte) (b & 0xFF));
        this.sink.write(b);
    }

    public final void write(byte[] b, int off, int len)
            throws IOException {
        this.mac.update(b, off, len);
        this.sink.write(b, off, len);
    }
}
