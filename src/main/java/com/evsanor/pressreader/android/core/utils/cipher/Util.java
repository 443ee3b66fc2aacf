/*
 * Derives a byte key from an archive: it reads the second line of the entry named manifest, builds
 * an RC4 key from two fixed slices of that line, and decrypts the whole line with it. Any failure,
 * including a missing archive, entry or line, yields null.
 */
package com.evsanor.pressreader.android.core.utils.cipher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Util {
    public static byte[] retrievePassword(ZipFile zipFile) {
        if (zipFile == null) {
            return null;
        }
        final ZipEntry manifestZipEntry = zipFile.getEntry("manifest");
        if (manifestZipEntry == null) {
            return null;
        }
        byte[] res = null;
        BufferedReader reader = null;
        try {
            reader= new BufferedReader(
                    new InputStreamReader(zipFile.getInputStream(manifestZipEntry)));
            //skip first line
            reader.readLine();
            final String line = reader.readLine();
            // The key is characters 3–4 followed by 12–17, so lines shorter than 18 characters
            // throw and yield null.
            final String key = line.substring(3, 5) + line.substring(12, 18);
            final RC4 rc4 = new RC4(key.getBytes());
            res = new byte[line.length()];
            rc4.decrypt(line.getBytes(), 0, res, 0, res.length);
        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (IOException exc) {}
        }
        return res;
    }
}
