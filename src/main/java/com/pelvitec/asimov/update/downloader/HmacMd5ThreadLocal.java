/*
 * Gives each thread that first reads the holder its own HmacMD5 Mac from the default provider, or
 * null when the algorithm cannot be obtained, for AesHmacDecryptor's per-thread holder.
 */
package com.pelvitec.asimov.update.downloader;

import javax.crypto.Mac;

final class HmacMd5ThreadLocal extends ThreadLocal  {
        final AesHmacDecryptor decryptor;

        HmacMd5ThreadLocal(AesHmacDecryptor decryptor) {
            this.decryptor = decryptor;
        }

        @Override
        public final Object initialValue() {
            Mac mac = null;

            try { mac = Mac.getInstance("HmacMD5"); }
            catch (Exception pe) {/* the initial value stays null */}
            
            return mac;
        }
}
