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
        final byte[] tmp = new byte[byteCount];
        mRC4Cipher.decrypt(buffer, byteOffset, tmp, 0, byteCount);
        System.arraycopy(tmp, 0, buffer, byteOffset, byteCount);
        return res;
    }
}
