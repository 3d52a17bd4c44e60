package com.pelvitec.crypto;

import javax.crypto.Cipher;

final class CbcCipherThreadLocal extends ThreadLocal {
    final AesHmacCipher owner;

    CbcCipherThreadLocal(AesHmacCipher owner) {
        this.owner = owner;
    }

    public final Object initialValue() {
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (Exception e) {
        }
        return cipher;
    }
}
