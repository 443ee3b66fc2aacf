/*
 * Keeps one MyLibraryItemDownloader per message id and runs them all on a shared pool of four
 * minimum-priority threads. start reuses an existing downloader, handing it the newer item, or
 * creates one; it then starts that downloader outside the lock. stop reaches only downloaders that
 * already exist.
 */
package com.evsanor.pressreader.android.core.downloading;

import androidx.collection.LongSparseArray;

import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItemDownloader;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadManager {
	private final static int MAX_ACTIVE_DOWNLOAD_TASKS = 4;
	private final static int CHECK_DOWNLOAD_QUEUE_PERIOD = 1; // seconds

	/**
	 * Core and maximum size are both 4, so extra tasks wait in the unbounded queue.
	 * PriorityBlockingQueue without a comparator orders tasks by natural ordering, so queued
	 * runnables must be Comparable.
	 */
	private final ThreadPool mPool = new ThreadPool("DownloadManager",
			new ThreadPoolExecutor(MAX_ACTIVE_DOWNLOAD_TASKS, MAX_ACTIVE_DOWNLOAD_TASKS, CHECK_DOWNLOAD_QUEUE_PERIOD,
					TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(), new ThreadPool.DefaultThreadFactory("DownloadManager") {
						@Override
						public Thread newThread(Runnable r) {
							final Thread result = super.newThread(r);
							result.setPriority(Thread.MIN_PRIORITY);
							return result;
						}
					}));

	/**
	 * Entries are never removed, so a stopped downloader is reused by a later start for the same
	 * message id.
	 */
	private final LongSparseArray<MyLibraryItemDownloader> mTasks = new LongSparseArray<>();

	public void start(MyLibraryItem item) {
		MyLibraryItemDownloader task;
		synchronized (mTasks) {
			task = mTasks.get(item.getMessageId());
			if (task == null) {
				task = new MyLibraryItemDownloader(item, mPool);
				mTasks.put(item.getMessageId(), task);
			} else
				task.updateItem(item);
		}

		task.start();
	}

	public void stop(long messageId) {
		synchronized (mTasks) {
			final MyLibraryItemDownloader task = mTasks.get(messageId);
			if (task != null)
				task.stop();
		}
	}
}
