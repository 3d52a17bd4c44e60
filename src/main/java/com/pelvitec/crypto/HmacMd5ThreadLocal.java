/*
 * Gives each thread its own HmacMD5 Mac the first time get is called, or null if that algorithm
 * cannot be obtained.
 */
package com.pelvitec.crypto;

import javax.crypto.Mac;

final class HmacMd5ThreadLocal extends ThreadLocal {
    final AesHmacCipher owner;

    HmacMd5ThreadLocal(AesHmacCipher owner) {
        this.owner = owner;
    }

    public final Object initialValue() {
        Mac mac = null;
        try {
            mac = Mac.getInstance("HmacMD5");
        } catch (Exception e) {
        }
        return mac;
    }
}
