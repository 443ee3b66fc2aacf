/*
 * Buffered input stream that decrypts bytes with an RC4 keystream as they are read. Every read
 * path advances the same cipher state, so bytes must be consumed in stream order, and skip also
 * discards keystream to keep the two positions aligned.
 */
package com.evsanor.pressreader.android.core.utils.cipher;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BufferedRC4InputStream extends BufferedInputStream {
    
    private final RC4 mRC4Cipher;
    
    public BufferedRC4InputStream(InputStream is, byte[] key) {
        super(is);
        mRC4Cipher = new RC4(key);
    }
    
    public BufferedRC4InputStream(InputStream is, int size, byte[] key) {
        super(is, size);
        mRC4Cipher = new RC4(key);
    }
    
    @Override
    public synchronized int read(byte[] buffer, int byteOffset, int byteCount)
        throws IOException {
        final int res = super.read(buffer, byteOffset, byteCount);
        if (res <= 0) {
            return res;
        }
        // Decrypts into a temporary array, then copies back over the caller's range, so a read of
        // 0 or -1 leaves the keystream untouched.
        final byte[] tmp = new byte[res];
        mRC4Cipher.decrypt(buffer, byteOffset, tmp, 0, res);
        System.arraycopy(tmp, 0, buffer, byteOffset, res);
        return res;
    }

    @Override
    public synchronized int read() throws IOException {
        final int res = super.read();
        if (res < 0) {
            return res;
        }
        final byte[] tmp = { (byte) res };
        mRC4Cipher.decrypt(tmp, 0, tmp, 0, 1);
        // Masks to 0..255 so a decrypted 0xFF is not mistaken for end of stream (-1).
        return tmp[0] & 0xFF;
    }

    @Override
    public synchronized long skip(long byteCount) throws IOException {
        final long res = super.skip(byteCount);
        // The skipped bytes still use up the keystream.
        final byte[] tmp = new byte[(int) res];
        mRC4Cipher.decrypt(tmp, 0, tmp, 0, tmp.length);
        return res;
    }
}
