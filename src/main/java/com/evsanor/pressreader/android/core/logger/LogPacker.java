package com.evsanor.pressreader.android.core.logger;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.zip.ZipOutputStream;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Packs the log files that PRNSLogFileTree writes to the internal "logs" directory into one zip
 * in the cache directory, so they can be attached to a feedback email.
 */
public class LogPacker {

    private static final String ARCHIVE_NAME = "logs.zip";

    private LogPacker() {
    }

    /**
     * Packs on the io scheduler and emits the zip once. Emits null when there are no logs or the
     * archive cannot be written.
     */
    public static Observable<File> getLogs() {
        return Observable.fromCallable(new Callable<File>() {
            @Override
            public File call() {
                return pack();
            }
        }).subscribeOn(Schedulers.io());
    }

    private static File pack() {
        File[] logs = new File(DataStorageHelper.getInternalDir(), "logs").listFiles();
        if (logs == null || logs.length == 0) {
            return null;
        }

        File archive = new File(DataStorageHelper.getCacheDir("logs"), ARCHIVE_NAME);
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(archive));
            for (File log : logs) {
                if (log.isFile()) {
                    InputStream is = new FileInputStream(log);
                    try {
                        FileUtil.addStream(zos, log.getName(), is);
                    } finally {
                        FileUtil.closeStream(is);
                    }
                }
            }
            zos.finish();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            FileUtil.closeStream(zos);
        }
        return archive;
    }
}
