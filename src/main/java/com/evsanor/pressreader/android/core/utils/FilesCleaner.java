package com.evsanor.pressreader.android.core.utils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryItemDbAdapter;

import java.io.File;
import java.util.HashSet;
import java.util.List;

/**
 * Keeps the issue folders on storage in step with the library: moves folders from the old layout,
 * deletes folders of issues that are no longer in the library, and moves issues when the user
 * picks another storage directory.
 */
public class FilesCleaner {

    /**
     * Reports that item number progress of items is being processed.
     */
    public interface ProgressListener {
        void progress(int progress, int items);
    }

    private FilesCleaner() {
    }

    /**
     * Blocking, so it runs on a background thread. Moves the files of library items still stored
     * as root/<issueId> into root/issues/<issueId>, then deletes every folder under the issues
     * folders (the default one and the selected directory's) whose name is no library item's
     * issue id. Nothing is deleted while the database is unavailable, since the library then
     * reads as empty.
     */
    public static void cleanFiles() {
        if (DatabaseHelper.getDatabase() == null) {
            return;
        }

        List<MyLibraryItem> items = GApp.sInstance.getMyLibraryCatalog().getItems();
        File root = DataStorageHelper.getDataDir(false);
        HashSet<String> issueIds = new HashSet<String>();
        for (int i = 0; i < items.size(); i++) {
            MyLibraryItem item = items.get(i);
            issueIds.add(item.getIssueId());
            if (item.getBaseDir() == null && new File(root, item.getIssueId()).isDirectory()) {
                item.updateDirectory(null, i, items.size());
            }
        }

        deleteOrphans(new File(root, MyLibraryItem.FOLDER), issueIds);
        File selectedDir = GApp.sInstance.getUserSettings().getSelectedDir();
        if (selectedDir != null) {
            deleteOrphans(new File(selectedDir, MyLibraryItem.FOLDER), issueIds);
        }
    }

    private static void deleteOrphans(File issuesDir, HashSet<String> issueIds) {
        File[] dirs = issuesDir.listFiles();
        if (dirs == null) {
            return;
        }
        for (File dir : dirs) {
            if (dir.isDirectory() && !issueIds.contains(dir.getName())) {
                FileUtil.deleteDirectory(dir);
            }
        }
    }

    /**
     * Moves the files of every library item to the storage directory just saved in the user
     * settings (selectedDir; null for the default storage) on the thread pool, records each item's
     * new base directory, then runs onComplete on that thread. An item whose new place lacks
     * space stays in the default storage, as for new items.
     */
    public static void moveToSelectedDirectory(final File selectedDir, final Runnable onComplete) {
        GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("FilesCleaner.moveToSelectedDirectory") {
            @Override
            public void run() {
                for (MyLibraryItem item : GApp.sInstance.getMyLibraryCatalog().getItems()) {
                    File oldDir = item.getDataDir(false);
                    item.setCurrentBaseDir();
                    File newDir = item.getDataDir(true);
                    if (oldDir.exists() && !oldDir.equals(newDir)) {
                        DataStorageHelper.moveData(oldDir, newDir);
                    }
                    MyLibraryItemDbAdapter.update(item);
                }
                onComplete.run();
            }
        });
    }
}
