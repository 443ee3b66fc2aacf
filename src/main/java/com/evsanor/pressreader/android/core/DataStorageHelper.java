/*
 * Works out where the app keeps its downloaded data, cache and internal files, and tracks whether
 * external storage is mounted. create() registers a broadcast receiver for mount and unmount
 * events. Each event refreshes two static flags and passes them to the registered listeners.
 * getStorageDir reads those flags together with user settings to choose between external and
 * internal storage. The remaining helpers report free and total space, move or delete file trees,
 * and prune the cache on a background thread pool.
 */
package com.evsanor.pressreader.android.core;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class DataStorageHelper {

	/**
	 * Receives the state recomputed by updateExternalStorageState. It is called after every mount
	 * or unmount broadcast, even when the values have not changed.
	 */
	public interface OnExternalStorageStateChangedListener {
		void onExternalStorageStateChanged(boolean available, boolean writeable);
	}
	
	/**
	 * 32 KiB chunk size used by the file copy loop in moveData.
	 */
	private static final int BUFFER_LENGTH = 32 * 1024;
	
	private static final String NOOK_DATA_DIR_NAME = "media";
	/**
	 * Compared exactly, with case preserved, against Build.MODEL by isNookColor. A match sends
	 * internal storage to a folder under the system root instead of the app files dir.
	 */
	private static final String NOOK_COLOR[] = new String[]{
			"NookColor",
			"NOOKColor",
			"LogicPD Zoom2"
	};
	/**
	 * Read once when the class loads, so GApp.sInstance and its configuration must exist before
	 * any member of this class is used. The same name is used as the data folder name under every
	 * base directory.
	 */
	public static final String DATA_DIR_NAME = GApp.sInstance.getAppConfiguration().getDatabaseName();

	private static BroadcastReceiver mExternalStorageReceiver;
    /**
     * Both flags stay false until create() has run updateExternalStorageState at least once.
     */
    private static boolean mExternalStorageAvailable = false;
    private static boolean mExternalStorageWriteable = false;
	
	/**
	 * Listeners are kept until removed. A listener added twice is stored and called twice, and
	 * remove drops only one copy.
	 */
	private static final List<OnExternalStorageStateChangedListener> mOnExternalStorageStateChangedListeners = new LinkedList<OnExternalStorageStateChangedListener>();

	@SuppressWarnings("unused")
	private static void dumpDb() {
		try {
			FileUtil.copyFile(GApp.sInstance.getDatabasePath(DATA_DIR_NAME), new File("/mnt/sdcard/mydb_07_02_2014.db"), true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean isExternalStorageAvailable() {
        return mExternalStorageAvailable;
    }
	
    public static boolean isExternalStorageWriteable() {
        return mExternalStorageWriteable;
    }
    
    public static OnExternalStorageStateChangedListener addOnExternalStorageStateChangedListener(OnExternalStorageStateChangedListener listener) {
    	mOnExternalStorageStateChangedListeners.add(listener);
    	return listener;
    }
    
    public static void removeOnExternalStorageStateChangedListener(OnExternalStorageStateChangedListener listener) {
    	mOnExternalStorageStateChangedListeners.remove(listener);
    }
	
    /**
     * Must run before the storage flags are trusted and before stopWatchingExternalStorage, which
     * unregisters the receiver this creates.
     */
    public static void create() {
        startWatchingExternalStorage();
    }
		
	/**
	 * Regenerates the device id after clearing it, then wipes the user settings. Files on disk are
	 * not touched.
	 */
	public static void clearAll() {
		GApp.sInstance.getGeneralInfo().resetDeviceId();
		GApp.sInstance.getGeneralInfo().initDeviceId();
		GApp.sInstance.getUserSettings().clear();
	}
	
    private static void startWatchingExternalStorage() {
        mExternalStorageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateExternalStorageState();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // The mount broadcasts carry a file: URI, so without this data scheme the filter would not
        // match them.
        filter.addDataScheme("file");
        GApp.sInstance.registerReceiver(mExternalStorageReceiver, filter);
        
        // Reads the state once right away, because the receiver only fires on later changes.
        updateExternalStorageState();
    }
    
    public static void stopWatchingExternalStorage() {
    	GApp.sInstance.unregisterReceiver(mExternalStorageReceiver);
    }
    
    private static void updateExternalStorageState() {
        String state = Environment.getExternalStorageState();
        // MEDIA_MOUNTED gives readable and writable, MEDIA_MOUNTED_READ_ONLY gives readable only,
        // and any other state, such as removed or shared, clears both flags.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageAvailable = false;
            mExternalStorageWriteable = false;
        }
        
        for (OnExternalStorageStateChangedListener listener: mOnExternalStorageStateChangedListeners)
        	listener.onExternalStorageStateChanged(mExternalStorageAvailable, mExternalStorageWriteable);
    }
    
	private static boolean isNookColor() {
		return Arrays.asList(NOOK_COLOR).contains(android.os.Build.MODEL);
	}
	
	public static File getInternalDir() {
		return isNookColor() ? new File(Environment.getRootDirectory(), NOOK_DATA_DIR_NAME) : GApp.sInstance.getFilesDir();
	}
	
	/**
	 * Uses the old-directory check by default. That check still applies only when the user setting
	 * enables it.
	 */
	public static File getStorageDir(boolean forWrite) {
		return getStorageDir(forWrite, true);
	}
	
	/**
	 * Runs on the app thread pool. It deletes the legacy data folder directly under the external
	 * storage root after an optional delay, for example once data has been moved elsewhere. If the
	 * thread is interrupted during the sleep, nothing is deleted.
	 */
	public static void cleanupOldStorageDir(final long releaseDelay) {
		GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("DataStorageHelper cleanupOldStorageDir") {
			@Override
			public void run() {
				File extStorageDir = Environment.getExternalStorageDirectory();
				if (extStorageDir != null) {
					File dataDir = new File(extStorageDir, DATA_DIR_NAME);
					if (dataDir.exists()) {
						if (releaseDelay > 0) {
							try {
								Thread.sleep(releaseDelay);
							} catch (InterruptedException e) {
								return;
							}
						}
						FileUtil.deleteDirectory(dataDir);
					}
				}
			}
		});
	}
	
	public static File getStorageDir(boolean forWrite, boolean checkOldDir) {
		// The caller's request to check for an old directory is honoured only if the user setting
		// also allows it.
		if (checkOldDir)
			checkOldDir = GApp.sInstance.getUserSettings().isCheckOldDataDir();
		File baseDir = null;
		// Chooses external storage when it suits the access mode, or whenever internal storage is
		// flagged as unavailable, even if external storage is not mounted. For example,
		// forWrite=true with a read-only mount and internal storage available goes to the internal
		// branch.
		if ((forWrite && mExternalStorageWriteable) || (!forWrite && mExternalStorageAvailable) || !GApp.sInstance.getUserSettings().isInternalStorageAvailable()) {
			baseDir = Environment.getExternalStorageDirectory();
			// A legacy folder already under the external root keeps being used. Otherwise the
			// app-specific external files dir is used, and the external root is the fallback when
			// that dir is null.
			if (checkOldDir) {
				File testDir = new File(baseDir, DATA_DIR_NAME);
				if (!testDir.exists()) {
					baseDir = GApp.sInstance.getExternalFilesDir(null);
				}
			} else {
				baseDir = GApp.sInstance.getExternalFilesDir(null);	
			}
			if (baseDir == null) {
				baseDir = Environment.getExternalStorageDirectory();
			}
		} else {
			baseDir = getInternalDir();
		}
		return new File(baseDir, DATA_DIR_NAME);
	}
	
	/**
	 * Creates the directory only for write access. Read callers may get a path that does not
	 * exist.
	 */
	public static File getDataDir(boolean forWrite) {
		File directory = getStorageDir(forWrite);
		if (directory != null && forWrite && !directory.exists()) {
			directory.mkdirs();
		}
		return directory;
	}
	
	/**
	 * A null or empty folder name returns the base cache dir itself. Otherwise the subfolder is
	 * created if needed.
	 */
	public static File getCacheDir(String folder) {
		if (folder == null || folder.length() == 0)
			return getCacheDir();
		
		File folderDir = new File(getCacheDir(), folder);
		folderDir.mkdirs();
		return folderDir;
	}
	
	private static File getCacheDir() {
		File cacheDir = null;
		// External cache is preferred only when the platform call exists (API 8 and up), returns
		// non-null and the dir already exists. In every other case, including a thrown error,
		// internal cache is used.
		if (Build.VERSION.SDK_INT >= 8) {
			try {
				cacheDir = GApp.sInstance.getExternalCacheDir();
				if (cacheDir != null && cacheDir.exists()) {
					return cacheDir;
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		
		cacheDir = GApp.sInstance.getCacheDir();
		return cacheDir;
	}
	
	public static File getInternalDataDir() {
		return new File(getInternalDir(), DATA_DIR_NAME);
	}
	
	/**
	 * True only when internal storage is enabled in settings and the internal data folder exists
	 * with at least one entry.
	 */
	public static boolean isInternalContentAvailable() {
		if (!GApp.sInstance.getUserSettings().isInternalStorageAvailable())
			return false;
		File internalDataDir = getInternalDataDir();
		return internalDataDir != null && internalDataDir.exists() && internalDataDir.list().length > 0;
	}
	
	public static long getTotalSpaceBytes(File file) {
		if (android.os.Build.VERSION.SDK_INT >= 18)
			return getTotalSpaceBytes18(file);
		
		long storage = 0;
		if (file.exists()) {				
			StatFs stats = new StatFs(file.getPath());
			// Casting to long before multiplying avoids int overflow. For example, 2,000,000
			// blocks of 4096 bytes is 8,192,000,000, which is beyond the int range.
			storage = (long)stats.getBlockCount() * stats.getBlockSize();
		}
		return storage;
	}
	 
	public static long getAvailableSpaceBytes(File file) {
		if (android.os.Build.VERSION.SDK_INT >= 18)
			return getAvailableSpaceBytes18(file);
		
		long storage = 0;
		if (file.exists()) {				
			StatFs stats = new StatFs(file.getPath());
			storage = (long)stats.getAvailableBlocks() * stats.getBlockSize();
		}
		return storage;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private static long getTotalSpaceBytes18(File file) {
		long storage = 0;
		if (file.exists()) {				
			StatFs stats = new StatFs(file.getPath());
			storage = stats.getBlockCountLong() * stats.getBlockSizeLong();
		}
		return storage;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private static long getAvailableSpaceBytes18(File file) {
		long storage = 0;
		if (file.exists()) {				
			StatFs stats = new StatFs(file.getPath());
			storage = stats.getAvailableBlocksLong() * stats.getBlockSizeLong();
		}
		return storage;
	}
	
	// Copies src to dst (recursively for directories), then deletes src
	public static boolean moveData(File src, File dst) {
		// A missing source returns false and nothing is changed.
		if (!src.exists())
			return false;
		
		if (!src.isDirectory()) {
			InputStream is = null;
			FileOutputStream os = null;
			try {
				is = new FileInputStream(src);
				// Opens dst for writing, which truncates any existing file. If the copy fails,
				// false is returned and src is kept.
				os = new FileOutputStream(dst);
				byte[] buffer = new byte[BUFFER_LENGTH];
				int read;
				while((read = is.read(buffer)) > 0) {
					os.write(buffer, 0, read);
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e1) {}
				}
				if (os != null) {
					try {
						os.close();
					} catch (IOException e1) {}
				}
			}
		} else {
			if (!dst.exists())
				dst.mkdir();
			
			// Child results are ignored. A directory is reported as moved even if some children
			// were not copied.
			String[] children = src.list();
			if (children != null) {
				for (String child: children)
					moveData(new File(src, child), new File(dst, child));
			}	
		}
		// File.delete removes a directory only when it is empty, so a directory with a child left
		// behind stays in place.
		src.delete();
		
		return true;
	}
	
	/**
	 * Depth-first: children are deleted before their parent, so the parent is empty when its own
	 * delete runs.
	 */
	public static void clearData(File file) {
		if (file.isDirectory()) {
			for (String child: file.list()) {
				clearData(new File(file, child));           
			}
		}
		file.delete();
	}
	
	/**
	 * Deletes every top-level file in the cache dir at once. It then walks the subfolders with
	 * cleanupDirectory, which deletes only old files. Interrupting the delay sleep cancels the
	 * whole run.
	 */
	public static void clearCache(final long delay) {
		GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("DataStorageHelper clearCache") {
			@Override
			public void run() {
				if (delay > 0) {
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						return;
					}
				}
				
				File cacheDir = getCacheDir();
				File[] cacheFiles = cacheDir.listFiles();
				if (cacheFiles != null) {
					for (File cacheFile: cacheFiles) {
						if (cacheFile.isFile())
							cacheFile.delete();
					}
				}
				
				cleanupDirectory(cacheDir);
			}
		});
	}
	
	/**
	 * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000, which is small enough for
	 * the int arithmetic to avoid overflow.
	 */
	private static final long CACHE_MAX_TIME = 7 * 24 * 60 * 60 * 1000;
	
	/**
	 * Recursively prunes old files, then removes dir if it ends up empty. This can also remove the
	 * cache root itself.
	 */
	private static void cleanupDirectory(File dir) {
		if (dir == null || !dir.exists())
			return;
		
		if (dir.isFile())
			deleteOldCacheFile(dir);
		else {
			File[] files = dir.listFiles();
			if (files != null && files.length > 0) {
				for (File file: files) {
					if (file.isDirectory()) {
						cleanupDirectory(file);
					} else
						deleteOldCacheFile(file);
				}
			}
		}
		
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			if (files == null || files.length == 0)
				dir.delete();
		}
	}
	
	private static void deleteOldCacheFile(File file) {
		if (file.isFile()) {
			// The absolute value means files dated in the future also age out once they are more
			// than seven days away from now.
			long dt = Math.abs(System.currentTimeMillis() - file.lastModified());
			if (dt > CACHE_MAX_TIME)
				file.delete();
		}
	}
}
