package com.evsanor.pressreader.android.core.logger;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the NSLogger Android client (a logger whose messages are read in a desktop log
 * viewer), which no package registry serves. Only the members the logger trees call are here.
 * Messages are written as plain text lines, "time priority tag: message", either over a TCP (or
 * TLS) connection to the remote viewer set by setRemoteHost, or to a buffer file set by
 * setBufferFile. While the viewer cannot be reached, lines go to the buffer file when there is
 * one. Writing happens on one background thread, in call order.
 */
public class NSLoggerClient {

    /**
     * Name of the file written when setBufferFile is given a directory.
     */
    private static final String BUFFER_FILE_NAME = "nslogger.log";

    /**
     * A buffer file that grows past this size is moved aside to "<name>.1" and started afresh.
     */
    private static final long MAX_BUFFER_FILE_SIZE = 1024 * 1024;

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "NSLoggerClient");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private final String mClientName;

    private String mRemoteHost;
    private int mRemotePort;
    private boolean mUseSSL;
    private Socket mSocket;
    private OutputStream mRemoteStream;

    private File mBufferFile;

    public NSLoggerClient(Context context) {
        mClientName = context.getPackageName();
    }

    public void setRemoteHost(final String host, final int port, final boolean useSSL) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                closeRemote();
                mRemoteHost = host;
                mRemotePort = port;
                mUseSSL = useSSL;
            }
        });
    }

    /**
     * @param path the buffer file, or a directory to write the buffer file in
     */
    public void setBufferFile(final String path) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(path);
                mBufferFile = file.isDirectory() ? new File(file, BUFFER_FILE_NAME) : file;
            }
        });
    }

    public void log(final String tag, final int priority, final String message) {
        final Date time = new Date();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String line = mTimeFormat.format(time) + " " + priority + " " + tag + ": " + message + "\n";
                byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
                if (mRemoteHost != null && writeRemote(bytes)) {
                    return;
                }
                if (mBufferFile != null) {
                    writeBuffer(bytes);
                }
            }
        });
    }

    /**
     * Connects on first use and again after a failed write. Returns false when the viewer cannot
     * be reached.
     */
    private boolean writeRemote(byte[] bytes) {
        try {
            if (mRemoteStream == null) {
                mSocket = mUseSSL ? SSLSocketFactory.getDefault().createSocket(mRemoteHost, mRemotePort)
                        : new Socket(mRemoteHost, mRemotePort);
                mRemoteStream = mSocket.getOutputStream();
                mRemoteStream.write(("client " + mClientName + "\n").getBytes(StandardCharsets.UTF_8));
            }
            mRemoteStream.write(bytes);
            mRemoteStream.flush();
            return true;
        } catch (IOException e) {
            closeRemote();
            return false;
        }
    }

    private void closeRemote() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException ignored) {
            }
        }
        mSocket = null;
        mRemoteStream = null;
    }

    private void writeBuffer(byte[] bytes) {
        if (mBufferFile.length() > MAX_BUFFER_FILE_SIZE) {
            File old = new File(mBufferFile.getPath() + ".1");
            old.delete();
            mBufferFile.renameTo(old);
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(mBufferFile, true);
            out.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
