package com.pelvitec.crypto;

import com.pelvitec.io.PacketAddress;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key agreement, key derivation, HMAC and the packet cipher used by provisioning and the
 * transport. Keys are plain byte arrays: a key pair is {private, public}, agreed secrets are
 * big-endian integers of the 2048-bit MODP group (RFC 3526 group 14, generator 2), and the derived
 * AES keys are 16 bytes. Methods that can fail return null instead of throwing.
 */
public final class CryptoUtil {
    private static final TaggedLogger LOG = TaggedLogger.getInstance(CryptoUtil.class);

    public static final SecureRandom random = new SecureRandom();

    /** AES key of the profile blobs and of the pre-defined relay service. */
    public static final byte[] defaultKey = {
        (byte) 0x5a, (byte) 0x37, (byte) 0x70, (byte) 0x72, (byte) 0x6f, (byte) 0x76, (byte) 0x69, (byte) 0x73,
        (byte) 0x69, (byte) 0x6f, (byte) 0x6e, (byte) 0x4b, (byte) 0x65, (byte) 0x79, (byte) 0x30, (byte) 0x31 };

    private static final BigInteger P = new BigInteger(
        "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22"
        + "514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6"
        + "F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3D"
        + "C2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB"
        + "9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E8603"
        + "9B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
        + "15728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);
    private static final BigInteger G = BigInteger.valueOf(2);

    /** mask of the xored address tokens */
    private static final long TOKEN_MASK = 0x5A3C96E1F00FA55AL;

    private static AesHmacCipher cipher;

    private CryptoUtil() {
    }

    private static synchronized AesHmacCipher getCipher() throws Exception {
        if (cipher == null) {
            cipher = new AesHmacCipher();
        }
        return cipher;
    }

    /**
     * @return {byte[] private, byte[] public}
     */
    public static Object[] generateKeyPair() {
        BigInteger x;
        do {
            x = new BigInteger(256, random);
        } while (x.signum() == 0);
        BigInteger y = G.modPow(x, P);
        return new Object[] { x.toByteArray(), y.toByteArray() };
    }

    /**
     * Agreed secret of my private key and their public key; null on bad input.
     */
    public static byte[] sharedSecret(byte[] myPrivate, byte[] theirPublic) {
        if (myPrivate == null || theirPublic == null) {
            return null;
        }
        BigInteger y = new BigInteger(1, theirPublic);
        if (y.compareTo(BigInteger.ONE) <= 0 || y.compareTo(P.subtract(BigInteger.ONE)) >= 0) {
            if (TaggedLogger.isWarnEnabled()) LOG.warn("public key out of range");
            return null;
        }
        return y.modPow(new BigInteger(1, myPrivate), P).toByteArray();
    }

    /**
     * AES-128 key from the ephemeral and the static secret, bound to the two addresses when they
     * are given: the first 16 bytes of SHA-256(ephemeral | static | a | b).
     */
    public static byte[] deriveKey(byte[] ephemeralShared, byte[] staticShared, PacketAddress a, PacketAddress b) {
        if (ephemeralShared == null || staticShared == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(ephemeralShared);
            md.update(staticShared);
            if (a != null) md.update(new PacketAddress(a, (byte) 0).toBytes());
            if (b != null) md.update(new PacketAddress(b, (byte) 0).toBytes());
            byte[] key = new byte[16];
            System.arraycopy(md.digest(), 0, key, 0, key.length);
            return key;
        } catch (Exception e) {
            if (TaggedLogger.isErrorEnabled()) LOG.errorWithThrowable("key derivation failed", e);
            return null;
        }
    }

    public static byte[] hmacSha256(byte[] key, byte[] data) {
        return hmac("HmacSHA256", key, data);
    }

    private static byte[] hmac(String algorithm, byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            return mac.doFinal(data);
        } catch (Exception e) {
            if (TaggedLogger.isErrorEnabled()) LOG.errorWithThrowable(algorithm + " failed", e);
            return null;
        }
    }

    /**
     * Base64 of HMAC-SHA1(key, UTF-8 data); a null data string is hashed as empty.
     */
    public static String hmacSha1Base64(String data, byte[] key) {
        byte[] mac = hmac("HmacSHA1", key, (data == null ? "" : data).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return mac == null ? null : Base64.getEncoder().encodeToString(mac);
    }

    /**
     * Encrypts with the packet cipher (counter block, truncated HMAC-MD5, AES-CBC); null on
     * failure.
     */
    public static byte[] encryptSafely(byte[] key, byte[] plain) {
        if (key == null || plain == null) {
            return null;
        }
        try {
            return getCipher().encrypt(key, plain);
        } catch (Exception e) {
            if (TaggedLogger.isErrorEnabled()) LOG.errorWithThrowable("encryption failed", e);
            return null;
        }
    }

    /**
     * Inverse of encryptSafely; null when the key, padding or MAC is wrong.
     */
    public static byte[] decrypt(byte[] key, byte[] data) {
        if (key == null || data == null || data.length == 0 || data.length % 16 != 0) {
            return null;
        }
        try {
            return getCipher().decrypt(key, data);
        } catch (Exception e) {
            if (TaggedLogger.isWarnEnabled()) LOG.warn("decryption failed: " + e);
            return null;
        }
    }

    public static byte[] randomBytes(int length) {
        byte[] b = new byte[length];
        random.nextBytes(b);
        return b;
    }

    public static String encodeXoredToken(PacketAddress address) {
        return encodeXoredToken(address == null ? 0L : address.getValue());
    }

    /**
     * The address id xored with a fixed mask, as 16 hex digits.
     */
    public static String encodeXoredToken(long id) {
        return encodeLong(id ^ TOKEN_MASK);
    }

    /**
     * The id as 16 lower-case hex digits.
     */
    public static String encodeLong(long id) {
        String hex = Long.toHexString(id);
        StringBuilder sb = new StringBuilder(16);
        for (int i = hex.length(); i < 16; i++) {
            sb.append('0');
        }
        return sb.append(hex).toString();
    }
}
