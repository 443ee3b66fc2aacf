/*
 * Static helpers for local file work: copying streams and files to disk, reading text, creating
 * and recursively deleting directories, extracting zip archives (including nested ones) and adding
 * streams to a zip, plus CRC32 hashing and readable byte sizes. Several of the I/O methods release
 * their streams through the quiet closeStream overloads, so a failed close never hides the main
 * result. The unzip entry points all end in the three-argument unzip, which creates the target
 * directory, writes each entry and then recurses into any extracted .zip files. formatBytes
 * depends on the shared format field having been configured by the static initializer.
 */
package com.evsanor.pressreader.android.core.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class FileUtil {

    /**
     * Copies until end of stream into a new or truncated file through a 20 KB buffer. The caller
     * keeps ownership of in, which is left open. I/O failures and running out of memory both
     * surface as a RuntimeException naming the file.
     */
    static public void streamToFile(InputStream in, String file) {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file), 20480);

            byte[] buffer = new byte[2048];
            for (; ; ) {
                int nBytes = in.read(buffer);
                if (nBytes == -1) {
                    break;
                }
                out.write(buffer, 0, nBytes);
            }
            out.flush();
        } catch (IOException e) {
            throw new RuntimeException("Unable to copy data to " + file, e);
        } catch (OutOfMemoryError e) {
            throw new RuntimeException("There are no memory to copy data to "
                    + file, e);
        } finally {
            closeStream(out);
        }
    }

    /**
     * Closes quietly: null is ignored and any Throwable from close is swallowed, so it can be used
     * in finally blocks without masking the primary exception.
     */
    static public void closeStream(Closeable x) {
        if (x == null) {
            return;
        }
        try {
            x.close();
        } catch (Throwable t) {
        }
    }

    /**
     * Same quiet close for a ZipFile.
     */
    static public void closeStream(ZipFile x) {
        if (x == null) {
            return;
        }
        try {
            x.close();
        } catch (Throwable t) {
        }
    }

    /**
     * Null, empty and "/" return without doing anything; missing parent directories are created
     * too.
     */
    static public void createDirectory(String strPath) throws IOException {
        if (strPath == null || strPath.length() == 0 || strPath.equals("/")) {
            return;
        }

        File file = new File(strPath);
        if (!file.exists()) {
            // The mkdirs result is not relied on; existence is checked again, so a directory
            // created concurrently elsewhere still counts as success.
            file.mkdirs();
            if (!file.exists()) {
                throw new IOException("Unable to create directory "
                        + file.getAbsolutePath());
            }
        }
    }

    /**
     * Deletes only regular files; a missing path or a directory is left alone. Failure is printed,
     * not thrown, so callers cannot detect it.
     */
    public static void deleteFile(File file) {
        if (!file.exists()) {
            return;
        }

        if (file.isFile()) {
            try {
                // If the plain delete fails, the canonical path is tried before giving up.
                if (!file.delete() && !file.getCanonicalFile().delete()) {
                    throw new Exception("Failed to delete file "
                            + file.getAbsolutePath());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes contents depth-first, then the directory itself. Results for children are ignored
     * and only the final delete is returned, so any leftover child makes it return false; a
     * missing directory also returns false.
     */
    public static boolean deleteDirectory(File directory) {

        if (!directory.exists()) {
            return directory.delete();
        }

        // listFiles gives null for a plain file or on an I/O error; the loop is then skipped and
        // delete is attempted directly.
        final File[] files = directory.listFiles();
        if (files != null && files.length != 0) {

            for (final File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else {
                    deleteFile(file);
                }
            }
        }
        return directory.delete();
    }

    /**
     * Reads with the platform default charset and joins lines with '\n', so terminators are
     * normalized and no trailing newline is kept; e.g. "a\r\nb\n" yields "a\nb". A null stream
     * gives an empty builder.
     */
    public static StringBuilder readStream(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (in == null) {
            return sb;
        }

        InputStreamReader input = new InputStreamReader(in);
        BufferedReader reader = new BufferedReader(input);
        try {
            String line = null;
            boolean first = true;
            while ((line = reader.readLine()) != null) {
                if (!first) {
                    sb.append('\n');
                }
                first = false;
                sb.append(line);
            }

        } finally {
            reader.close();
            input.close();
        }
        return sb;
    }

    /**
     * A missing or zero-length archive is skipped silently, and in that case the target directory
     * is not cleaned either. When the flag is true the target directory is deleted recursively
     * before extracting.
     */
    public static void unzip(File zipFile, File directory,
            boolean strCleanPreviousDir) throws IOException {

        if (!zipFile.exists() || zipFile.length() == 0) {
            return;
        }

        if (strCleanPreviousDir) {
            deleteDirectory(directory);
        }
        unzip(zipFile.getAbsolutePath(), directory.getAbsolutePath());

    }

    public static void unzip(String strZipFile, String strTempDirPath)
            throws IOException {
        unzip(strZipFile, strTempDirPath, null);
    }

    /**
     * Lists every non-directory entry, not only top-level ones, keyed by the lowercased entry name
     * and mapped to a relative File of the original name; e.g. "Img/A.jpg" gives key "img/a.jpg".
     * Any failure is printed and whatever was collected so far is returned, possibly an empty
     * table.
     */
    public static Hashtable<String, File> getZipRootFiles(String strZipFile) {

        Hashtable<String, File> retVal = new Hashtable<String, File>();
        File fSourceZipFile = new File(strZipFile);

        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(fSourceZipFile, ZipFile.OPEN_READ);

            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {

                // Get the entry name to write it on the uncompressed file
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }

                retVal.put(entry.getName().toLowerCase(), new File(entry
                        .getName()));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return retVal;
    }

    /**
     * A non-null filesToUnpack limits extraction to those entry names, in list order; names absent
     * from the archive are dropped silently. Extracted .zip entries are queued and unpacked after
     * the outer archive is closed.
     */
    public static void unzip(String strZipFile, String strTempDirPath,
            final List<String> filesToUnpack) throws IOException {

        List<String> subZipFiles = new ArrayList<String>();
        File fSourceZipFile = new File(strZipFile);
        File tempDir = new File(strTempDirPath);

        createDirectory(strTempDirPath);

        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;

        // Opened before the try, so a failure to open propagates with nothing left to close.
        ZipFile zipFile = new ZipFile(fSourceZipFile, ZipFile.OPEN_READ);
        try {
            Enumeration<? extends ZipEntry> entries;
            if (filesToUnpack != null) {
                // Copied so the caller's list is not consumed by the enumeration.
                final List<String> filesUnpackInternal = new ArrayList<String>(
                        filesToUnpack);
                entries = new Enumeration<ZipEntry>() {
                    public boolean hasMoreElements() {
                        // Discards leading names with no matching entry until one is found, so the
                        // following nextElement finds an existing entry at the head.
                        while (!filesUnpackInternal.isEmpty()) {
                            if (zipFile.getEntry(filesUnpackInternal.get(0)) != null) {
                                return true;
                            }

                            filesUnpackInternal.remove(0);
                        }
                        return false;
                    }

                    public ZipEntry nextElement() {
                        if (!filesUnpackInternal.isEmpty()) {
                            try {
                                return zipFile.getEntry(filesUnpackInternal
                                        .get(0));
                            } finally {
                                // The head is removed in finally, i.e. only after its entry has
                                // been looked up.
                                filesUnpackInternal.remove(0);
                            }
                        }
                        return null;
                    }
                };
            } else {
                entries = zipFile.entries();
            }

            // One 5 KB buffer reused for every entry.
            byte data[] = new byte[5120];

            while (entries.hasMoreElements()) {

                // Get the entry name to write it on the uncompressed file
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                File entryDestination = new File(tempDir, name);

                // Skip entries that would resolve outside the target directory
                if (!entryDestination.getCanonicalPath().startsWith(
                        tempDir.getCanonicalPath() + File.separator)) {
                    continue;
                }

                // Nested archives are only recorded here and expanded after this loop, once their
                // bytes are fully written.
                if (name.endsWith(".zip")) {
                    subZipFiles.add(entryDestination.getAbsolutePath());
                }

                if (entry.isDirectory()) {
                    createDirectory(entryDestination.getAbsolutePath());
                } else {
                    // Parent directories are created even when the archive has no explicit
                    // directory entries.
                    createDirectory(entryDestination.getParentFile()
                            .getAbsolutePath());
                }
                if (entry.isDirectory()) {
                    continue;
                }

                InputStream input = null;
                FileOutputStream file = null;
                try {
                    input = zipFile.getInputStream(entry);

                    // Bufferize all the input stream
                    inputStream = new BufferedInputStream(input);

                    // An existing file at this path is overwritten.
                    file = new FileOutputStream(entryDestination);

                    // Write the uncompressed file into the target directory
                    int count = 0;
                    outputStream = new BufferedOutputStream(file, 5120);
                    while ((count = inputStream
                            .read(data, 0, data.length)) != -1) {
                        outputStream.write(data, 0, count);
                    }

                    outputStream.flush();
                } catch (IOException ex) {
                    // A failed entry is not left behind in part, and the caller learns of it.
                    entryDestination.delete();
                    throw ex;
                } finally {
                    // The buffered streams are declared outside the loop, so each iteration's
                    // finally closes the current wrapper and its underlying stream; closing both
                    // is harmless because closeStream swallows errors.
                    closeStream(inputStream);
                    closeStream(input);
                    closeStream(outputStream);
                    closeStream(file);
                }
            }
        } finally {
            zipFile.close();
        }

        for (String entry : subZipFiles) {
            // Each nested archive is extracted beside itself into a directory named after it, e.g.
            // /out/a/b.zip into /out/a/b, recursing again for deeper archives; the filter does not
            // apply here.
            unzip(entry, entry.substring(0, entry.lastIndexOf(".zip")));
        }
    }

    /**
     * Copies via FileChannel.transferFrom in chunks of at most 30 MB, overwriting the destination;
     * an existing directory as destination is rejected up front.
     */
    public static void copyFile(File srcFile, File destFile,
            boolean preserveFileDate) throws IOException {
        if (destFile.exists() && destFile.isDirectory()) {
            throw new IOException("Destination '" + destFile
                    + "' exists but is a directory");
        }

        FileInputStream input = null;
        FileChannel inputChannel = null;
        FileOutputStream output = null;
        FileChannel outputChannel = null;
        try {
            input = new FileInputStream(srcFile);
            output = new FileOutputStream(destFile);
            inputChannel = input.getChannel();
            outputChannel = output.getChannel();
            long size = inputChannel.size();
            long pos = 0;
            long count = 0;
            while (pos < size) {
                count = size - pos > FILE_COPY_BUFFER_SIZE ? FILE_COPY_BUFFER_SIZE
                        : size - pos;
                // transferFrom may move fewer bytes than asked, so pos advances by the actual
                // count; a 70 MB file needs at least three calls of 30, 30 and 10 MB.
                pos += outputChannel.transferFrom(inputChannel, pos, count);
            }
        } finally {
            closeStream(outputChannel);
            closeStream(output);
            closeStream(inputChannel);
            closeStream(input);
        }

        // Comparing lengths after the channels are closed catches a short copy; the partial
        // destination is deleted before throwing.
        if (srcFile.length() != destFile.length()) {
            destFile.delete();
            throw new IOException("Failed to copy full contents from '"
                    + srcFile + "' to '" + destFile + "'");
        }

        if (preserveFileDate) {
            destFile.setLastModified(srcFile.lastModified());
        }
    }

    /**
     * Writes with the platform default charset, replacing any existing content; failures become a
     * RuntimeException.
     */
    public static void writeToFile( String data, File file ) {
        FileWriter out = null;
        try {
            out = new FileWriter(file);
            out.write(data);
            out.flush();
        }
        catch (IOException e) {
            throw new RuntimeException("Unable to save data to "+file, e);
        }
        finally {
            closeStream(out);
        }
    }

    /**
     * Hashes the bytes in the platform default charset and returns unpadded lowercase hex, so the
     * result can be shorter than eight digits; e.g. a checksum of 0x0ABC gives "abc".
     */
    public static String computeCRC32(String ccid) {
        Checksum checksum = new CRC32();
        byte bytes[] = ccid.getBytes();
        checksum.update(bytes, 0, bytes.length);
        long lngCS = checksum.getValue();
        return Long.toHexString(lngCS);
    }

    /**
     * Shared and mutable; its grouping and decimal separators follow the default locale, and every
     * formatBytes call uses this single instance.
     */
    public static DecimalFormat format = (DecimalFormat) DecimalFormat
            .getNumberInstance();
    public static final String nbsp = "&nbsp;";
    /**
     * Index i stands for 1024^i bytes; index 0 is a marker that formatBytes never prints.
     */
    public static final String[] scale = { nbsp, "K", "M", "G", "T" };
    public static final String suffix = "B";
    public static final long divisor = 1024;

    static {
        // Grouping with up to two fraction digits, e.g. 1.5 prints as 1.5 and 1536 as 1,536 in an
        // English locale.
        format.applyPattern("#,###.##");
    }

    /*
     * Format the bytes using 1024 as a divisor
     */
    public static String formatBytes(long value) {
        // Scans from T down to bytes for the largest power of 1024 not above value. E.g. 1536:
        // i=1, l=1024, 1.5, giving "1.5 KB"; 500 matches i=0 and gives "500 B"; 0 skips the loop
        // and gives "0 B". Negative values match no scale and also print "0 B".
        float fValue = 0;
        String label = scale[0];
        if (value != 0) {
            for (int i = scale.length - 1; i >= 0; i--) {
                long l = 1;
                for (int j = 0; j < i; j++) {
                    l *= divisor;
                }

                if (value >= l) {
                    // Narrowed to float, so only about seven significant digits survive.
                    fValue = (float) (value * 1. / l);
                    label = scale[i];
                    break;
                }
            }
        }

        StringBuilder sb = new StringBuilder(3);
        sb.append(format.format(fValue));
        sb.append(" ");
        if (!label.equals(scale[0])) {
            sb.append(label);
        }
        sb.append(suffix);

        return sb.toString();
    }

    public final static long ONE_KB = 1024;
    public final static long ONE_MB = ONE_KB * ONE_KB;
    /**
     * Chunk limit for copyFile: 30 MB.
     */
    private static final long FILE_COPY_BUFFER_SIZE = ONE_MB * 30;

    /**
     * Writes the stream as one entry called name. The entry is opened lazily on the first
     * non-empty read, so an empty stream adds nothing. Errors are printed, not thrown; the entry
     * is closed if it was opened, and is stays open for the caller.
     */
    public static void addStream(ZipOutputStream zos, String name,
            InputStream is) {

        ZipEntry entry = null;

        try {

            byte data[] = new byte[10 * 1024];
            int read;
            while ((read = is.read(data)) > 0) {
                if (entry == null) {
                    entry = new ZipEntry(name);

                    zos.putNextEntry(entry);
                }

                zos.write(data, 0, read);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            try {
                if (entry != null) {
                    zos.closeEntry();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
