/*
 * RC4: setKey builds the 256-byte permutation from the key, and each encrypt call XORs input with
 * successive keystream bytes. Encryption and decryption are the same operation, and state carries
 * over between calls, so splitting a message across calls matches one call.
 */
package com.evsanor.pressreader.android.core.utils.cipher;

public final class RC4 {
    /**
     * mX and mY are the keystream indices; they start at 0 and setKey does not reset them.
     */
    final byte[] mState = new byte[256];
    int mX;
    int mY;
    
    public RC4(byte[] key) {
        setKey(key);
    }
    
    public synchronized void encrypt(byte[] input,
        int inputOffset,
        byte[] output,
        int outputOffset,
        int length) {
        final int end = inputOffset + length;
        int i = inputOffset;
        int j = outputOffset;
        while (i < end) {
            output[j] = (byte) (((int) input[i] ^ arcfour_byte()) & 0xFF);
            i++;
            j++;
        }
    }
    
    public void decrypt(byte[] input,
        int inputOffset,
        byte[] output,
        int outputOffset,
        int length) {
        encrypt(input, inputOffset, output, outputOffset, length);
    }
    
    public void setKey(byte[] key) {
        for (int i = 0; i < 256; i++) {
            mState[i] = (byte) i;
        }
        
        for (int i = 0, j = 0, k = 0; i < 256; i++) {
            final byte tmp = mState[i];
            // Key bytes are signed, but masking with 0xFF keeps j within 0..255, and the key
            // repeats cyclically, so a 3-byte key is used at i = 0,1,2,0,1,2 and so on.
            j = (j + key[k] + tmp) & 0xFF;
            final byte tmp2 = mState[j];
            mState[j] = (byte) (tmp & 0xFF);
            mState[i] = (byte) (tmp2 & 0xFF);
            k++;
            if (k >= key.length) {
                k = 0;
            }
        }
    }
    
    private int arcfour_byte() {
        mX = (mX + 1) & 0xFF;
        final byte[] state = mState;
        final byte x = state[mX];
        mY = (mY + x) & 0xFF;
        final byte y = state[mY];
        
        state[mY] = (byte) (x & 0xFF);
        state[mX] = (byte) (y & 0xFF);
        return state[(x + y) & 0xFF];
    }
}
