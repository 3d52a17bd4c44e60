/*
 * Encrypts a byte stream with AES in CBC mode in the layout DecryptingInputStream reads, buffering
 * writes into 16-byte blocks and writing each full block as soon as it fills. Before the first
 * data block it writes the next value of the shared counter, encrypted, as a header block. execute
 * must be called once after the last write: it pads the final block, encrypts it with doFinal,
 * flushes, and then passes execute on to the sink if the sink is an IoAction.
 */
package com.pelvitec.crypto;

import com.pelvitec.io.IoAction;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptingOutputStream extends OutputStream implements IoAction {

    private final byte[] blockBuffer = new byte[16];
    private int blockPos = 0;
    private boolean firstBlock = true;
    private boolean finishOnClose = false;
    private final OutputStream sink;
    private final Cipher cipher;

    public EncryptingOutputStream(byte[] key, OutputStream sink)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        this.sink = sink;
        this.cipher = Cipher.getInstance("AES/CBC/NoPadding");
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(AesHmacCipher.iv);
        this.cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
    }

    private void encryptBlock(boolean isLast)
        throws IOException {
        try {
            if (this.firstBlock) {
                this.firstBlock = false;
                // The header is encrypted in place as the first CBC block, so every later block is
                // chained to a new counter value.
                byte[] ivBlock = new byte[16];
                AesHmacCipher.nextCounter(ivBlock);
                this.cipher.update(ivBlock, 0, 16, ivBlock);
                this.sink.write(ivBlock);
            }
            // Encrypts in place, so blockBuffer holds ciphertext until it is refilled from
            // position 0.
            if (isLast) this.cipher.doFinal(this.blockBuffer, 0, 16, this.blockBuffer);
            else this.cipher.update(this.blockBuffer, 0, 16, this.blockBuffer);
            this.sink.write(this.blockBuffer);
            this.blockPos = 0;
        } catch (Exception e) {
            throw new IOException("failed to encrypt: " + e.getMessage());
        }
    }

    public final void execute()
            throws IOException {
        // Pads with 16 - blockPos bytes of that same value: 5 buffered bytes get 11 bytes of 11,
        // and an empty buffer gets a whole block of 16s, so an empty stream still yields 32 bytes.
        int padLength = 16 - this.blockPos;
        while (this.blockPos < 16) this.blockBuffer[(this.blockPos++)] = (byte) padLength;
        encryptBlock(true);
        this.sink.flush();
        if ((this.sink instanceof IoAction)) ((IoAction) this.sink).execute();
    }

    public final void close()
            throws IOException {
        if (this.finishOnClose) execute();
        this.sink.close();
    }

    public final void write(int b)
            throws IOException {
        this.blockBuffer[(this.blockPos++)] = (byte) (b & 0xFF);
        if (this.blockPos == 16) encryptBlock(false);
    }

    public final void write(byte[] b, int off, int len)
            throws IOException {
        while (len > 0) {
            // Copies only what fits in the current block; writing 40 bytes into an empty buffer
            // encrypts two blocks and leaves 8 bytes buffered.
            int amount = Math.min(len, 16 - this.blockPos);
            System.arraycopy(b, off, this.blockBuffer, this.blockPos, amount);
            this.blockPos += amount;
            off += amount;
            len -= amount;
            if (this.blockPos == 16) encryptBlock(false);
        }
    }
}
