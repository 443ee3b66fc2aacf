/*
 * Loads the opencv native library at class load, recording success in IS_SUPPORTED so callers can
 * check it before calling native resize.
 */
package com.evsanor.pressreader.android.core.graphics;

public class ImageResize {

    public static final boolean IS_SUPPORTED;
    static {
        boolean loaded = true;
        try {
            System.loadLibrary("opencv");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            loaded = false;
        }
        IS_SUPPORTED = loaded;
    }

    public native void resize(String srcFile, String destFile, int width, int height);
}
