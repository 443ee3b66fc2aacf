/*
 * Snapshots a file's path, modification time and length so that checkFile can later tell whether
 * the same file is still there and unchanged.
 */
package com.evsanor.pressreader.android.core.utils;

import java.io.File;

public class FileInfo {
    private final String mPath;
    private final long mLastModified;
    private final long mLength;

    public FileInfo(File file) {
        mPath = file.getAbsolutePath().toLowerCase();
        mLastModified = file.lastModified();
        mLength = file.length();
    }

    /**
     * The path comparison ignores case to match the lowercased stored path; a snapshot of an empty
     * file never matches, since the length must be positive.
     */
    public boolean checkFile(File file) {
        return file.exists()
                && file.length() > 0
                && file.isFile()
                && file.length() == mLength
                && file.lastModified() == mLastModified
                && file.getAbsolutePath().equalsIgnoreCase(mPath);
    }
}
