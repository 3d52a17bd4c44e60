/*
 * Decrypts an AES/CBC block without padding and checks it with HMAC-MD5 under the same key,
 * returning the payload or null. Each thread keeps its own Mac and Cipher in thread-locals. The
 * constructor fills both for the constructing thread and records their providers. After a failed
 * operation, the thread's instance is rebuilt from the same provider before the exception is
 * rethrown. decrypt strips a 32-byte header and a trailing byte count from the plaintext, then
 * checks header bytes 16 to 31 against the payload's MAC.
 */
package com.pelvitec.asimov.update.downloader;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class AesHmacDecryptor {

  public static byte iv[] = new byte[16];
  private static byte[] randomSalt;

  static {
    for (int i = 0; i < 16; ++i) iv[i] = 0;
    try {
      randomSalt = new byte[16];
      SecureRandom.getInstance("SHA1PRNG").nextBytes(randomSalt);;
    }
    catch (NoSuchAlgorithmException aie) {
      aie.printStackTrace();
    }
  }

  /**
   * Per-thread Mac. The constructor sets it for its own thread; any other thread starts from
   * HmacMd5ThreadLocal's initial value.
   */
  private ThreadLocal<Mac> macHolder = new HmacMd5ThreadLocal(this);

  private ThreadLocal<Cipher> cipherHolder = new AesCipherThreadLocal(this);

  private KeyGenerator keyGenerator;
  private Provider macProvider;
  private Provider cipherProvider;

  /**
   * Throws if HmacMD5 or AES/CBC/NoPadding is unavailable, so a constructed instance holds both on
   * the constructing thread.
   */
  AesHmacDecryptor () throws NoSuchAlgorithmException, NoSuchPaddingException {
    keyGenerator = KeyGenerator.getInstance("AES");
    keyGenerator.init(SecureRandom.getInstance("SHA1PRNG"));
    macHolder.set(Mac.getInstance("HmacMD5"));
    macProvider = macHolder.get().getProvider();
    cipherHolder.set(Cipher.getInstance("AES/CBC/NoPadding"));
    cipherProvider = cipherHolder.get().getProvider();
  }

  /**
   * Computes the HMAC-MD5 of <code>data</code>; on failure the thread's Mac is
   * replaced by a fresh instance from the same provider.
   */
  private byte[] hmacMd5(byte[] key, byte[] data) throws InvalidKeyException {
    SecretKeySpec k = new SecretKeySpec(key, "MD5");

    try {
      macHolder.get().init(k);
      return macHolder.get().doFinal(data);
    }
    catch(Exception pe) {
      try { 
        macHolder.set(Mac.getInstance("HmacMD5", macProvider));
      } catch(Exception pe2) { pe2.printStackTrace();}
      throw pe;
    }
  }

  final byte[] decrypt(byte[] key, byte[] encryptedIn) 
      throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {

    SecretKeySpec k = new SecretKeySpec(key, "AES");
    IvParameterSpec iveps = new IvParameterSpec(iv);
    byte[] decoded;
    int len, rest;

    try {
      // Re-initialising on every call resets the CBC state, so one cipher per thread can serve
      // repeated calls; with NoPadding, input whose length is not a multiple of 16 fails in
      // doFinal and lands in the catch.
      cipherHolder.get().init(Cipher.DECRYPT_MODE, k, iveps);
      decoded = cipherHolder.get().doFinal(encryptedIn, 0, encryptedIn.length);
    }
    catch(Exception pe) {
      try { 
        cipherHolder.set(Cipher.getInstance("AES/CBC/NoPadding", cipherProvider));
      } catch(Exception pe2) { pe2.printStackTrace();}
      throw pe;
    }

    // The last plaintext byte counts the trailing bytes after the payload; a value outside 0..16
    // rejects the block with null.
    rest = (int)decoded[decoded.length - 1];

    if (!(rest < 0 || rest > 16)) {
      // Layout is 16 leading bytes, a 16-byte MAC, the payload, then rest trailing bytes. Example:
      // 64 decrypted bytes ending in 4 give len 64-32-4 = 28, copied from offset 32.
      len = decoded.length - 16 - 16 - rest;
      byte[] decoded2 = new byte[len];
      System.arraycopy(decoded, 16 + 16, decoded2, 0, len);

      byte[] hmacResult = hmacMd5(key, decoded2);
      byte[] hmacResult2 = hmacResult;
      // HMAC-MD5 yields 16 bytes, so trimming only happens if the Mac returns more.
      if (hmacResult2 != null && hmacResult2.length > 16) {
        hmacResult2 = new byte[16];
        System.arraycopy(hmacResult, 0, hmacResult2, 0, 16);
      }

      // Compares the MAC with bytes 16..31; the first mismatch discards the payload, so null is
      // returned.
      for (int i = 0, i2 = 16; i < hmacResult2.length; ++ i, ++ i2) {
        if (hmacResult2[i] != decoded[i2]) {
          decoded2 = null;
          break;
        }
      }

      return decoded2;

    } else { 
      return null;
    }
  }
}
