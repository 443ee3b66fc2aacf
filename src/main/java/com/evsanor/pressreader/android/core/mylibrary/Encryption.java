/*
 * Loads the native library "encrypt" when the class initializes, printing any failure instead of
 * throwing; calling the empty init() just forces that load before the synchronized native calls.
 */
package com.evsanor.pressreader.android.core.mylibrary;

public class Encryption {
    static {
        try {
            System.loadLibrary("encrypt");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void init() {

    }

    public static synchronized native byte[] password(String data, int length, String seed, String iv, String key);

    public static synchronized native byte[] decrypt(String data, int length, String iv, String key);
}
