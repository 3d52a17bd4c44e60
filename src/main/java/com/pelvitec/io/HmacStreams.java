/*
 * Builds HMAC input or output stream wrappers from a key, an underlying stream and a mode. Any
 * exception thrown while constructing the wrapper is logged at warn level and turned into a null
 * return, so callers must check for null before using the stream.
 */
package com.pelvitec.io;

import com.pelvitec.crypto.HmacInputStream;
import com.pelvitec.crypto.HmacOutputStream;
import com.pelvitec.crypto.TaggedLogger;
import java.io.InputStream;
import java.io.OutputStream;

public class HmacStreams {
   private static final TaggedLogger log;

   /**
    * Returns null rather than throwing when the HmacInputStream constructor fails.
    */
   public static InputStream createHmacVerifyingStream(byte[] key, InputStream stream, int mode) {
      HmacInputStream result;
      try {
         result = new HmacInputStream(key, stream, mode);
      } catch (Exception e) {
         if (TaggedLogger.isWarnEnabled()) {
            log.warnWithThrowable("error creating decryption stream", (Throwable)e);
         }

         result = null;
      }

      return result;
   }

   /**
    * Returns null rather than throwing when the HmacOutputStream constructor fails.
    */
   public static OutputStream createHmacSigningStream(byte[] key, OutputStream stream, int mode) {
      HmacOutputStream result;
      try {
         result = new HmacOutputStream(key, stream, mode);
      } catch (Exception e) {
         if (TaggedLogger.isWarnEnabled()) {
            log.warnWithThrowable("error creating encryption stream", (Throwable)e);
         }

         result = null;
      }

      return result;
   }

   static {
      log = TaggedLogger.getInstance(HmacStreams.class);
   }
}
