/*
 * A Timber tree that sends each log call to an NSLoggerClient writing into a buffer file inside a
 * "logs" directory under internal storage.
 */
package com.evsanor.pressreader.android.core.logger;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DataStorageHelper;

import java.io.File;

public class PRNSLogFileTree extends Timber.Tree {

    private NSLoggerClient nsLogger;

    public PRNSLogFileTree() {
        File logPath = new File(DataStorageHelper.getInternalDir(), "logs");
        // The result is ignored, so an existing directory is fine.
        logPath.mkdir();

        nsLogger = new NSLoggerClient(GApp.sInstance);
        nsLogger.setBufferFile(logPath.getPath());
    }

    @Override
    protected void log(int priority, String tag, String message) {
        nsLogger.log(tag, priority, message);
    }
}
