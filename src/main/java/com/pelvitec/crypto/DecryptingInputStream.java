/*
 * Decrypts a stream written by EncryptingOutputStream with AES in CBC mode, one 16-byte block at a
 * time, dropping the leading counter block and the trailing padding. fillBuffer reads a block plus
 * one byte ahead, so it knows when the current block is the last one and must go through doFinal
 * and the padding check. Plaintext waits in newPosBuffer between newPos and validPlainBytes; the
 * read methods copy from there and refill when the two meet, until offEnd is set.
 */
package com.pelvitec.crypto;

import com.pelvitec.io.IoAction;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class DecryptingInputStream extends InputStream implements IoAction {

    private byte[] cipherBlockBuffer = new byte[16];
    /**
     * Holds decrypted output; the range newPos..validPlainBytes is the part not yet returned.
     */
    private byte[] newPosBuffer = new byte[32];
    private boolean firstRead = true;
    private int newPos = 0;
    private int validPlainBytes = 0;
    private boolean offEnd = false;
    private boolean isClosed = false;
    /**
     * The byte read ahead of the next block, or -1 once the source is exhausted.
     */
    private int pendingByte = -1;
    private final DataInputStream source;
    private final Cipher cipher;

    public DecryptingInputStream(byte[] key, InputStream source)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        this.source = (source instanceof DataInputStream ? (DataInputStream) source : new DataInputStream(source));
        this.cipher = Cipher.getInstance("AES/CBC/NoPadding");
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(AesHmacCipher.iv);
        this.cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
    }

    private void fillBuffer()
            throws IOException {
        boolean isLastBlock = false;
        this.newPos = 0;
        this.validPlainBytes = 0;
        if (this.firstRead) {
            this.firstRead = false;
            // The first decrypted block is the counter header written by the encryptor, so reading
            // starts past it.
            this.newPos = 16;
        }
        while (this.validPlainBytes == 0) {
            try {
                if (this.pendingByte >= 0) {
                    this.cipherBlockBuffer[0] = (byte) this.pendingByte;
                    // The look-ahead byte is the first byte of this block, so only 15 more are
                    // read.
                    this.source.readFully(this.cipherBlockBuffer, 1, 15);
                } else this.source.readFully(this.cipherBlockBuffer);
            } catch (EOFException eof) {
                // Reached when the source ends inside a block, or when it held only the header
                // block and nothing after it.
                throw new IOException("missing padding");
            }
            this.pendingByte = this.source.read();
            isLastBlock = this.pendingByte < 0;
            try {
                if (isLastBlock) this.validPlainBytes += this.cipher.doFinal(this.cipherBlockBuffer, 0, 16, this.newPosBuffer, this.validPlainBytes);
                else this.validPlainBytes += this.cipher.update(this.cipherBlockBuffer, 0, 16, this.newPosBuffer, this.validPlainBytes);
            } catch (Exception ex) {
                throw new IOException("failed to decrypt: " + ex.getMessage());
            }
            // When the header was all this block produced, both positions are reset and the loop
            // reads another block.
            if ((this.newPos > 0) && (this.validPlainBytes - this.newPos == 0)) {
                this.newPos = 0;
                this.validPlainBytes = 0;
            }
        }
        if (isLastBlock) {
            // The last byte gives the padding length, which must be 0..16; the bytes before it
            // must equal it, so padlen 3 checks two more bytes.
            byte padlen = this.newPosBuffer[(this.validPlainBytes - 1)];
            if ((padlen < 0) || (padlen > 16)) {
                throw new IOException("bad padlen:" + padlen);
            }
            for (int i = this.validPlainBytes - padlen + 1; i < this.validPlainBytes; ++i) if (this.newPosBuffer[i] != padlen) {
                throw new IOException("bad padding");
            }
            // A full padding block of 16 leaves validPlainBytes at 0, so with offEnd the next read
            // returns -1; an empty plaintext encrypts to exactly a header plus such a block.
            this.validPlainBytes -= padlen;
            this.offEnd = true;
        }
    }

    public final void execute()
            throws IOException {
        if ((this.source instanceof IoAction)) ((IoAction) this.source).execute();
    }

    public final int available() {
        int result = this.validPlainBytes - this.newPos;
        // Reports 1 when the buffer is empty but the end has not been reached, so callers see that
        // more may follow.
        return (result == 0) && (!this.offEnd) ? 1 : result;
    }

    public final void close()
            throws IOException {
        if (this.isClosed) execute();
        this.source.close();
    }

    public final int read()
            throws IOException {
        if (this.newPos == this.validPlainBytes) {
            if (this.offEnd) return -1;
            fillBuffer();
        }
        return this.newPosBuffer[this.newPos++] & 0xFF;
    }

    public final int read(byte[] b, int off, int len)
            throws IOException {
        int total = 0;
        while (total < len) {
            if (this.newPos == this.validPlainBytes) {
                // Once the end is reached, returns what was copied so far, and -1 only if nothing
                // was.
                if (this.offEnd) return total > 0 ? total : -1;
                fillBuffer();
            }
            int amount = Math.min(len - total, this.validPlainBytes - this.newPos);
            System.arraycopy(this.newPosBuffer, this.newPos, b, off + total, amount);
            this.newPos += amount;
            total += amount;
        }
        return total;
    }
}
