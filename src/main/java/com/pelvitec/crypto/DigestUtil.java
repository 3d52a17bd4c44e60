package com.pelvitec.crypto;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 digests of files and streams. A file that cannot be read gives null.
 */
public final class DigestUtil {
    private static final TaggedLogger LOG = TaggedLogger.getInstance(DigestUtil.class);

    private DigestUtil() {
    }

    public static byte[] computeMd5(String filePath) {
        InputStream in = null;
        try {
            in = new FileInputStream(filePath);
            return computeMd5(in);
        } catch (Exception e) {
            if (TaggedLogger.isDebugEnabled()) LOG.debug("no md5 for " + filePath + ": " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Reads the stream to its end; the caller closes it.
     */
    public static byte[] computeMd5(InputStream in) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            throw new IOException("MD5 not available: " + e);
        }
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            md.update(buf, 0, n);
        }
        return md.digest();
    }
}
