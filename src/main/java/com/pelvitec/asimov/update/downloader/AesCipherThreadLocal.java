package com.pelvitec.asimov.update.downloader;

import javax.crypto.Cipher;

final class AesCipherThreadLocal extends ThreadLocal  {
        final AesHmacDecryptor decryptor;

        AesCipherThreadLocal(AesHmacDecryptor decryptor) {
            this.decryptor = decryptor;
        }

        @Override
        public final Object initialValue() {
            Cipher cipher = null;

            try { cipher = Cipher.getInstance("AES/CBC/NoPadding"); }
            catch (Exception pe) {/* the initial value stays null */}
            
            return cipher;
        }
}
