/*
 * Seals and opens whole byte arrays with AES in CBC mode, binding each plaintext to a truncated
 * HmacMD5 tag. encrypt builds a plaintext of a 16-byte counter block, the 16-byte tag of the data,
 * the data itself and 1 to 16 padding bytes, then encrypts it in one call. decrypt reverses this
 * and returns null when the padding, length or tag do not check out. Each thread keeps its own Mac
 * and Cipher, and after a failed call that thread's instance is replaced with a fresh one from the
 * provider recorded in the constructor.
 */
package com.pelvitec.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class AesHmacCipher {
    private static final TaggedLogger LOG = TaggedLogger.getInstance(AesHmacCipher.class);

    private static final int HASH_LENGTH = 16;
    private static final int BLOCK_LENGTH = 16;
    private static final int METADATA_LENGTH = 32;
    /**
     * Used as the CBC initialization vector by encrypt, decrypt and both stream classes; the
     * static block leaves it all zero.
     */
    public static byte[] iv = new byte[BLOCK_LENGTH];
    /**
     * Starts at a random value and is advanced by nextCounter under the class lock, so each
     * message gets a different first block.
     */
    private static byte[] counter;

    private KeyGenerator keyGenerator;
    private ThreadLocal macLocal;
    private Provider macProvider;
    private ThreadLocal cipherLocal;
    private Provider cipherProvider;

    static {
        for (int i = 0; i < BLOCK_LENGTH; i++) iv[i] = 0;
        counter = new byte[BLOCK_LENGTH];
        CryptoUtil.random.nextBytes(counter);
    }

    AesHmacCipher()
            throws NoSuchAlgorithmException, NoSuchPaddingException {
        macLocal = new HmacMd5ThreadLocal(this);
        cipherLocal = new CbcCipherThreadLocal(this);
        keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(CryptoUtil.random);
        // The constructing thread's instances are set here so their providers can be recorded;
        // later resets ask that same provider.
        macLocal.set(Mac.getInstance("HmacMD5"));
        macProvider = ((Mac) macLocal.get()).getProvider();

        cipherLocal.set(Cipher.getInstance("AES/CBC/NoPadding"));
        cipherProvider = ((Cipher) cipherLocal.get()).getProvider();
    }

    private void resetCipher() {
        try {
            cipherLocal.set(Cipher.getInstance("AES/CBC/NoPadding", cipherProvider));
        } catch (Exception e) {
            if (TaggedLogger.isFatalEnabled()) LOG.errorWithException("failed to instantiate cbc cipher", e);
        }
    }

    /**
     * Increments the counter as a little-endian number, carrying into the next byte only when a
     * byte wraps to zero, then copies it into the first 16 bytes of b, which must hold at least
     * 16. Example: low bytes FF 03 become 00 04.
     */
    public static void nextCounter(byte[] b) {
        synchronized (AesHmacCipher.class) {
            for (int i = 0; i < BLOCK_LENGTH; i++) {
                if (++counter[i] != 0) break;
            }
            System.arraycopy(counter, 0, b, 0, BLOCK_LENGTH);
        }
    }

    /**
     * Returns b itself when it is null or at most 16 bytes long, otherwise a new array of its
     * first 16 bytes; a 20-byte HmacSHA1 result becomes 16.
     */
    public static byte[] truncateTo16(byte[] b) {
        if (b != null && b.length > HASH_LENGTH) {
            byte[] temp = new byte[HASH_LENGTH];
            System.arraycopy(b, 0, temp, 0, HASH_LENGTH);
            b = temp;
        }
        return b;
    }

    private byte[] computeHmac(byte[] key, byte[] data)
            throws InvalidKeyException {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "MD5");
        try {
            ((Mac) this.macLocal.get()).init(skeySpec);
            return ((Mac) this.macLocal.get()).doFinal(data);
        } catch (Exception e) {
            // The failed Mac is replaced for this thread before the exception is rethrown, so the
            // next call starts from a fresh instance.
            try {
                this.macLocal.set(Mac.getInstance("HmacMD5", this.macProvider));
            } catch (Exception e2) {
                if (TaggedLogger.isFatalEnabled())
                    LOG.errorWithException("failed to instantiate mac", e2);
            }
            throw e;
        }
    }

    private byte[] computeTruncatedHmac(byte[] key, byte[] data)
            throws InvalidKeyException {
        return truncateTo16(computeHmac(key, data));
    }

    final byte[] encrypt(byte[] key, byte[] data)
            throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        byte[] hmac = computeTruncatedHmac(key, data);

        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        // Always 1 to 16, never 0: 20 data bytes give 12 padding bytes and a 64-byte plaintext,
        // and 16 data bytes give a whole extra block of 16s.
        int padLength = BLOCK_LENGTH - data.length % BLOCK_LENGTH;
        byte[] temp = new byte[METADATA_LENGTH + data.length + padLength];
        // Fills bytes 0–15 with the next counter value; the tag goes to bytes 16–31 and the data
        // starts at 32.
        nextCounter(temp);
        System.arraycopy(hmac, 0, temp, BLOCK_LENGTH, HASH_LENGTH);
        System.arraycopy(data, 0, temp, METADATA_LENGTH, data.length);

        for (int i = temp.length - padLength; i < temp.length; ++i) temp[i] = (byte) padLength;
        try {
            ((Cipher) this.cipherLocal.get()).init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
            return ((Cipher) this.cipherLocal.get()).doFinal(temp, 0, temp.length);
        } catch (Exception e) {
            resetCipher();
            throw e;
        }
    }

    final byte[] decrypt(byte[] key, byte[] data)
            throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        byte[] temp;
        int padLength;
        try {
            ((Cipher) this.cipherLocal.get()).init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
            temp = ((Cipher) this.cipherLocal.get()).doFinal(data, 0, data.length);
            padLength = temp.length;
        } catch (Exception e) {
            resetCipher();
            throw e;
        }
        // The last plaintext byte is the padding length; any value outside 0..16 makes decrypt
        // return null.
        padLength = temp[(temp.length - 1)];
        if ((padLength < 0) || (padLength > BLOCK_LENGTH)) return null;

        // padLength now holds the payload length: a 64-byte plaintext ending in 12 gives 64 - 32 -
        // 12 = 20.
        padLength = temp.length - METADATA_LENGTH - padLength;
        if (padLength < 0) return null;
        byte[] payload = new byte[padLength];
        System.arraycopy(temp, METADATA_LENGTH, payload, 0, payload.length);

        // Recomputes the tag over the recovered payload and compares it byte by byte with bytes
        // 16–31; any mismatch yields null.
        byte[] hmac2 = computeTruncatedHmac(key, payload);
        int h = BLOCK_LENGTH;
        for (int i = 0; i < hmac2.length; ++i, ++h) {
            if (hmac2[i] != temp[h]) return null;
        }
        return payload;
    }
}
