package com.pelvitec.client.core;

import com.pelvitec.client.core.task.QueuedTask;
import com.pelvitec.crypto.TaggedLogger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class SubscriptionCacheFile {

    final int subscriptionId;

    final String fileName;

    final boolean immediate;

    volatile int totalChunks;

    volatile int savedChunks;

    volatile int savedBytes;

    volatile Object subscription;

    public QueuedTask pendingTask;

    private volatile byte[] key;
    private volatile byte[] iv;

    volatile Cipher cipher;
    
    public SubscriptionCacheFile(int id, Object[] fileSaveParams) {
        subscriptionId = id;
        fileName = (String) fileSaveParams[0];
        immediate = fileSaveParams.length > 1 && ((boolean[]) fileSaveParams[1])[0];
        if ((fileSaveParams.length != 1) && (fileSaveParams.length != 2)) {
            try {
                key = (byte[]) fileSaveParams[2];
                iv = (byte[]) fileSaveParams[3];
                if (key != null && iv != null) {
                    cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                            new IvParameterSpec(iv));
                }
            } catch (Exception e) {
                if (TaggedLogger.isErrorEnabled()) {
                    SubscriptionCacheManager.log.errorFromThrowable(e);
                }
                cipher = null;
            }
        }
    }
    
    final boolean isComplete() {
        return savedChunks >= totalChunks;
    }
    
    final boolean isEncrypted() {
        return key != null && key.length > 0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SubscriptionCacheFile other = (SubscriptionCacheFile)obj;
        if (subscriptionId != other.subscriptionId) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
     
        return 31 + subscriptionId;
    }

}
