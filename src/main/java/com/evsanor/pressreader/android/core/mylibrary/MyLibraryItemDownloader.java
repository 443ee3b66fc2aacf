/*
 * Downloads the files of one library item. It fetches an activation XML response from one of the
 * item's license URLs and parses it, which fills the item's fields and the URL list of each
 * download job. It then runs one DownloadJob per content file on the shared thread pool. Each job
 * reports byte progress, sets a state bit on the item when its file is complete, and posts a
 * DownloadEvent on the app bus. start() picks the jobs to queue from the item's state bits and the
 * parsed URLs, and getProgress() merges their progress into one percentage. A finished PDF
 * triggers rendering of page 1 to PNG files, and update() re-reads the license and clears caches
 * when the expunge value changes.
 */
package com.evsanor.pressreader.android.core.mylibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.downloading.DownloadTask;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.layout.Expunge;
import com.evsanor.pressreader.android.core.layout.IssueLayout;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.layout.trx.ExpungeDbAdapter;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.core.net.HttpRequestHelper;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.core.utils.FileUtil;

import ep.odyssey.PdfDocument;
import ep.odyssey.PdfDocumentController;
import ep.odyssey.PdfRange;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.xml.sax.Attributes;

import rx.BackpressureOverflow;
import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Responsible for download stuffs which described in license xml.
 */
public class MyLibraryItemDownloader {

	/**
	 * Posted on the app bus. state is the state bit the job just set, or -1 after a license
	 * response has been parsed; completed starts true and nothing in this class changes it.
	 */
	public static class DownloadEvent {
		public final MyLibraryItem item;
		public final int state;
		public final Object tag;
		public boolean completed = true;

		public DownloadEvent(MyLibraryItem item, int state, Object tag) {
			this.item = item;
			this.state = state;
			this.tag = tag;
		}
	}

	/**
	 * Inner (non-static) class, so it reads the outer mItem and mThreadPool at call time. mUrls is
	 * filled by the license parser listeners, and mDownloadTask is non-null only while the job is
	 * queued or running, which guards against starting it twice.
	 */
	private abstract class DownloadJob {
		private final List<String> mUrls = new ArrayList<>(6);
		private final AtomicReference<DownloadTask> mDownloadTask = new AtomicReference<>();
		private final int mState;
        private final int mPriority;
		private final boolean mIsZip;
		/**
		 * Volatile because the progress listener writes these on a download thread while
		 * getProgress() reads them from other threads.
		 */
		private volatile long mDownloadProgress;
		private volatile long mDownloadTotal;
		private volatile long mDownloadPercentage;

		// state: item state bit set on completion; downloadPercentage: weight of this job in the overall progress
		public DownloadJob(int state, boolean isZip, int priority, int downloadPercentage) {
			this.mState = state;
			this.mIsZip = isZip;
            this.mPriority = priority;
			this.mDownloadPercentage = downloadPercentage;
		}

		protected abstract File getFile();

        protected void onComplete() {
        }

		/**
		 * True once the file is complete (its length is the real size) or the download has
		 * reported a total; getProgress() counts bytes only when every job returns true here.
		 */
		public boolean haveRealTotalSize() {
			return ((mItem.getState() & mState) != 0) || (mDownloadTotal != 0);
		}

		/**
		 * Byte mode gives the file length if complete, else the bytes so far. Weight mode scales
		 * the job's weight by the fraction done, multiplying first so integer division doesn't
		 * round to zero: pagesJob (weight 34) at 500 of 1000 bytes gives 34*500/1000 = 17.
		 */
		public long getStateProgress(boolean totalIfNoAny) {
			if (totalIfNoAny) {
				return (mItem.getState() & mState) != 0 ? getFile().length() : mDownloadProgress;
			} else {
				return (mItem.getState() & mState) != 0 ? mDownloadPercentage : mDownloadTotal != 0 ? mDownloadPercentage * mDownloadProgress / mDownloadTotal : 0;
			}
		}

		/**
		 * Denominator matching getStateProgress: the real byte size in byte mode, or the job's
		 * fixed weight otherwise.
		 */
		public long getStateTotalProgress(boolean totalIfNoAny) {
			if (totalIfNoAny) {
				return (mItem.getState() & mState) != 0 ? getFile().length() : mDownloadTotal;
			} else {
				return mDownloadPercentage;
			}
		}

		/**
		 * Runs after a license re-fetch. A null task means the job was stopped, so nothing
		 * happens; otherwise known URLs are pushed into the existing task and it is run again, and
		 * with no URLs the license is fetched once more.
		 */
		private void getUrlsThenStart() {
			DownloadTask dt = mDownloadTask.get();
			if (dt == null) {
				return;
			} else if (mUrls.size() > 0) {
				mThreadPool.execute(dt.setUrls(mUrls));
			} else {
				getLicenseFileThenStartDownloading();
			}
		}

		private void stop() {
			// getAndSet(null) clears the guard so a later start() builds a new task, and makes the
			// completion listener's retry see null and not requeue.
			mThreadPool.remove(mDownloadTask.getAndSet(null));
		}

		/**
		 * Returns early if a task is already installed. The new task is installed by
		 * compareAndSet, so if two threads race, only one task is kept.
		 */
		private void start() {
			if (mDownloadTask.get() != null) {
				return;
			}
			final File file = getFile();
			DownloadTask dt = new DownloadTask(mPriority, mUrls, file)
					.setOnProgressUpdateListener(new DownloadTask.OnProgressUpdateListener() {
						@Override
						public void onProgressUpdate(long downloaded, long total) {
							mDownloadProgress = downloaded;
							mDownloadTotal = total;
							mItem.updateDownloadProgress(getProgress(), false);
						}
					})
					.setOnDownloadCompleteListener(new DownloadTask.OnDownloadCompleteListener() {
						@Override
						public void onDownloadComplete(boolean succeed, File file) {
							// Success only counts if a zip file passes the item's consistency
							// check; a non-zip file (the PDF) is accepted as is.
							if (succeed) {
								if (!mIsZip || mItem.checkZipFileConsistency(file)) {
									mItem.addState(mState);
									mItem.updateState();
									mItem.updateDownloadProgress(getProgress(), true);
									// The guard is cleared before onComplete() and the event post,
									// so the job no longer counts as running when listeners react.
									mDownloadTask.set(null);
									DownloadJob.this.onComplete();
									try {
										// Bus errors are caught and reported so they cannot escape
										// into the download thread.
										GApp.sInstance.getBus().postEvent(new DownloadEvent(mItem, mState, null));
									} catch (Throwable t) {
										GApp.sInstance.getCrashReportService().sendHandledException(t);
									}
									return;
								} else {
									// Zip file was corrupted. Delete and download again.
									file.delete();
									mDownloadProgress = 0;
								}
							}
							// Reached on a failed download or a corrupt zip: the same task is run
							// again as long as the job was not stopped.
							final DownloadTask dt = mDownloadTask.get();
							if (dt != null) {
								mThreadPool.execute(dt);
							}
						}
					});
			// Losing the race leaves the other thread's task in place and drops this one.
			if (!mDownloadTask.compareAndSet(null, dt)) {
				return;
			}
			if (mUrls.size() > 0) {
				mThreadPool.execute(dt);
			} else {
				getUrlsThenStart();
			}
		}
	}

	/**
	 * Not final: updateItem() swaps it, and jobs and listeners read it when they run.
	 */
	private MyLibraryItem mItem;
	private final ThreadPool mThreadPool;
	private final AtomicReference<DownloadTask> mThumbnailDownloadTask = new AtomicReference<>();
	private final AtomicReference<ThreadPool.TagedRunnable> mGenerateFirstPageTask = new AtomicReference<>();

	/**
	 * Guarded by its own monitor; getDownloadJobs() returns a copy so callers can iterate without
	 * holding the lock.
	 */
	private final List<DownloadJob> mDownloadJobs = new ArrayList<>(5);

	private List<DownloadJob> getDownloadJobs() {
		synchronized (mDownloadJobs) {
			return new ArrayList<>(mDownloadJobs);
		}
	}

	/**
	 * Arguments are state bit, zip check, priority and progress weight. With layout, index, small
	 * pages, pages and one of pdf or zoom queued, the weights sum to 1+3+2+34+60 = 100.
	 */
	private DownloadJob pagesJob = new DownloadJob(16, true, 5, 34) {
		@Override
		protected File getFile() {
			return mItem.getPagesFile();
		}
	};

	private DownloadJob pagesSmallJob = new DownloadJob(2048, true, 5, 2) {
		@Override
		protected File getFile() {
			return mItem.getSmallPagesFile();
		}
	};

	private DownloadJob zoomJob = new DownloadJob(32, true, 1, 60) {
		@Override
		protected File getFile() {
			return mItem.getZoomsFile();
		}
	};

	private DownloadJob indexJob = new DownloadJob(512, true, 5, 3) {
		@Override
		protected File getFile() {
			return mItem.getIndexFile();
		}
	};

	/**
	 * Not a zip, so there is no consistency check; on completion it starts rendering the first
	 * page.
	 */
	private DownloadJob pdfJob = new DownloadJob(128, false, 1, 60) {
		@Override
		protected File getFile() {
			return mItem.getPdfFile();
		}

		@Override
		protected void onComplete() {
			startGenerateFirstPageTask();
		}
	};

	/**
	 * On completion this only sets bit 0x400 through startSearchIndexing().
	 */
	private DownloadJob layoutJob = new DownloadJob(8, true, 10, 1) {
		@Override
		protected File getFile() {
			return mItem.getLayoutFile();
		}

		@Override
		protected void onComplete() {
			startSearchIndexing();
		}
	};

	public MyLibraryItemDownloader(MyLibraryItem item, ThreadPool threadPool) {
		this.mItem = item;
		this.mThreadPool = threadPool;
	}

	/**
	 * Accepts null; the task is stopped before the job leaves the list.
	 */
	private void stopAndRemoveJob(DownloadJob job) {
		if (job != null) {
			job.stop();
			synchronized (mDownloadJobs) {
				mDownloadJobs.remove(job);
			}
		}
	}

	/**
	 * The license is fetched on the io scheduler; a false result means no URLs are known, so
	 * nothing starts. The thumbnail comes first unless bit 4 is set, and advice items stop after
	 * it.
	 */
	public void start() {
		Observable.<Boolean>create(subscriber -> {
			subscriber.onNext(getLicenseFile(false));
			subscriber.onCompleted();
		}).subscribeOn(Schedulers.io()).subscribe(b -> {
			if (!b) {
				return;
			}
			if ((getState() & 4) == 0) {
				startThumbnailDownloadTask();
			}

			if (mItem.isAdvice()) {
				return;
			}
			if (mItem.isDownloadAsAdvice()) {
				return;
			} else {
				synchronized (mDownloadJobs) {
					// Layout: with smart mode on and bit 8 unset, an empty URL list means a fake
					// layout is created and bit 8 is marked done without a download. Otherwise the
					// job is dropped, bit 0x400 is set directly and progress is pushed.
					if ((getState() & 8) == 0 && mItem.mEnableSmart) {
						if (layoutJob.mUrls.isEmpty()) {
							stopAndRemoveJob(layoutJob);
							mItem.createFakeLayout();
							mItem.addState(8);
							mItem.updateState();
						} else {
							if (!mDownloadJobs.contains(layoutJob)) {
								mDownloadJobs.add(layoutJob);
							}
						}
					} else {
						stopAndRemoveJob(layoutJob);
						mItem.addState(0x400);
						mItem.updateState();

						mItem.updateDownloadProgress(getProgress(), true);
					}
					// Index: an empty URL list in smart mode marks bit 0x200 as done instead of
					// queueing a download.
					if ((getState() & 0x200) == 0 && mItem.mEnableSmart) {
						if (!indexJob.mUrls.isEmpty()) {
							if (!mDownloadJobs.contains(indexJob)) {
								mDownloadJobs.add(indexJob);
							}
						} else {
							stopAndRemoveJob(indexJob);
							mItem.addState(0x200);
							mItem.updateState();
						}
					} else {
						stopAndRemoveJob(indexJob);
					}
					// Small pages and pages are queued only while their bit is unset and URLs are
					// known; otherwise any running job is stopped and removed.
					if ((getState() & 0x800) == 0 && !pagesSmallJob.mUrls.isEmpty()) {
						if (!mDownloadJobs.contains(pagesSmallJob)) {
							mDownloadJobs.add(pagesSmallJob);
						}
					} else {
						stopAndRemoveJob(pagesSmallJob);
					}
					if ((getState() & 0x10) == 0 && !pagesJob.mUrls.isEmpty()) {
						if (!mDownloadJobs.contains(pagesJob)) {
							mDownloadJobs.add(pagesJob);
						}
					} else {
						stopAndRemoveJob(pagesJob);
					}
					// PDF support decides whether the pdf job or the zoom job is considered; each
					// call looks at only one of the two.
					if (GApp.sInstance.isPDFSupported()) {
						if ((getState() & 0x80) == 0 && !pdfJob.mUrls.isEmpty()) {
							if (!mDownloadJobs.contains(pdfJob)) {
								mDownloadJobs.add(pdfJob);
							}
						} else {
							stopAndRemoveJob(pdfJob);
						}
					} else {
						if ((getState() & 0x20) == 0 && !zoomJob.mUrls.isEmpty()) {
							if (!mDownloadJobs.contains(zoomJob)) {
								mDownloadJobs.add(zoomJob);
							}
						} else {
							stopAndRemoveJob(zoomJob);
						}
					}

					// Every listed job is started, including running ones, which
					// DownloadJob.start() turns into no-ops through its task guard.
					for (DownloadJob job : mDownloadJobs) {
							job.start();
					}

				}
			}
		}, t -> GApp.sInstance.getCrashReportService().sendHandledException(t));
	}

	/**
	 * Jobs are stopped but stay in the list, so getProgress() still counts them. The first-page
	 * task is cancelled and its guard cleared so it can be scheduled again.
	 */
	public void stop() {
		stop(mThumbnailDownloadTask.getAndSet(null));
		for (DownloadJob job : getDownloadJobs()) {
			job.stop();
		}

		ThreadPool.TagedRunnable generateTask = mGenerateFirstPageTask.getAndSet(null);
		if (generateTask != null) {
			generateTask.cancel();
		}
	}

	private void stop(DownloadTask dt) {
		if (dt != null) {
			mThreadPool.remove(dt);
		}
	}

	/**
	 * Appends one query string to every thumbnail base URL of the item's service, e.g.
	 * "?cid=X&page=1&date=D&v=3&width=W", plus "&ver=..." only when the expunge version is
	 * non-empty and not "0".
	 */
	private void startThumbnailDownloadTask() {
		if (mThumbnailDownloadTask.get() != null) {
			return;
		}
		List<String> urlBases = PRRequests.getThumbnailUrls(ServiceManager.getByName(mItem.getServiceName()));
		if (urlBases == null || urlBases.size() == 0) {
			return;
		}
		int width = GApp.sInstance.getResources().getDimensionPixelSize(R.dimen.widget_mylibrary_width);
		// Maps the widget's pixel width to the nearest size the image loader supports.
		int sizeParam = ImageLoaderManager.ImageSizeResolver.findNearestByWidth(width);
		ArrayList<String> urls = new ArrayList<>(urlBases);

		String name = String.format(
				Locale.US,
				"?cid=%s&page=1&date=%s&v=%d&width=%d",
				mItem.getCid(),
				mItem.getIssueDateString(),
				mItem.getIssueVersion(),
				sizeParam);
		if (!TextUtils.isEmpty(mItem.mExpungeVersion) && !"0".equals(mItem.mExpungeVersion)) {
			name += "&ver=" + mItem.mExpungeVersion;
		}
		for (int i = 0; i < urls.size(); i++) {
			urls.set(i, urls.get(i) + name);
		}
		DownloadTask dt = new DownloadTask(10, urls, mItem.getThumbnailFile())
				.setOnDownloadCompleteListener(new DownloadTask.OnDownloadCompleteListener() {
					@Override
					public void onDownloadComplete(boolean succeed, File file) {
						if (succeed) {
							// On success, advertisement bags are downloaded when present and bit 4
							// is set. An item downloading as advice is paused here, which ends
							// that download once the thumbnail is in.
							if (mItem.getAdvertisementPlasticBag() != null) {
								try {
									mItem.downloadAdvertisementBags();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							mItem.addState(4);
							if (mItem.isDownloadAsAdvice()) {
								mItem.pauseDownloading();
								mItem.setDownloadAsAdvice(false);
							}
							mItem.updateState();
							mItem.updateDownloadProgress(getProgress(), true);
							mThumbnailDownloadTask.set(null);
						} else {
							// On failure the same task is rerun unless it was cancelled or the
							// guard was cleared by stop().
							final DownloadTask dt = mThumbnailDownloadTask.get();
							if (dt != null && !dt.isCanceled()) {
								mThreadPool.execute(dt);
							}
						}
					}
				});
		// Only the thread that installs the task runs it.
		if (!mThumbnailDownloadTask.compareAndSet(null, dt)) {
			return;
		} else {
			mThreadPool.execute(dt);
		}
	}

	private void startSearchIndexing() {
		mItem.addState(0x400);
		mItem.updateState();
	}

	/**
	 * Opens the PDF, renders page 1 at a width-fitting scale and, when SCREEN_SIZE >= 3, at a
	 * second scale. The guard stays set after the task runs, so later calls return early until
	 * stop() clears it.
	 */
	public void startGenerateFirstPageTask() {
		if (mGenerateFirstPageTask.get() != null) {
			return;
		}
		ThreadPool.TagedRunnable task = new ThreadPool.TagedRunnable("Generate first page") {
			public void run() {
				PdfDocumentController docController = new PdfDocumentController(mItem, GApp.sInstance.getGeneralInfo().getClientNumber(), GApp.sInstance.getGeneralInfo().getDeviceId(), mItem.ActivationPassword);

				try {
					PdfDocument doc = docController.getDocument(1);
					if (doc == null || doc.getPageCount() < 1) {
						return;
					}
					WindowManager windowManager = (WindowManager) GApp.sInstance.getSystemService(Context.WINDOW_SERVICE);
					Display display = windowManager.getDefaultDisplay();
					DisplayMetrics metrics = new DisplayMetrics();
					display.getMetrics(metrics);

					int pageWidth = (int) doc.getWidth(1);
					int pageHeight = (int) doc.getHeight(1);
					if (pageHeight <= 0 || pageHeight <= 0) {
						return;
					}
					int navBarHeight = GlobalConfiguration.getNavBarHeight();
					// Uses the shorter screen side, with the nav bar height added to heightPixels.
					// For 1080x1920 metrics and no nav bar, fitWidth = 1080, and a 540-wide page
					// gets scale 2.0.
					int fitWidth = Math.min(metrics.heightPixels + navBarHeight, metrics.widthPixels);
					if (pageWidth > 0) {
						generateFirstPageImage((float) fitWidth / pageWidth, docController);
						if (GlobalConfiguration.SCREEN_SIZE >= 3) {
							float scaleFating;
							if (GApp.sInstance.getUserSettings().isNewspaperViewSinglePageMode(mItem.getCid())) {
								// Single-page mode fits the page width to the longer screen side.
								scaleFating = Math.max(metrics.heightPixels + navBarHeight, metrics.widthPixels) / (float) pageWidth;
							} else {
								// Two-page spread: a scale that fits both the height left after
								// the UI bars and two pages side by side. With longer side 1920,
								// page 600x800, shorter side 1200 and 200 px of bars:
								// min(1000/800, 1920/1200) = min(1.25, 1.6) = 1.25.
								int visibleHeight = 0;
								if (!GApp.sInstance.getUserSettings().isSingleTapToggleZoom()) {
									visibleHeight += navBarHeight + 4;
									visibleHeight += GApp.sInstance.getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material);
									visibleHeight += GApp.sInstance.getResources().getDimensionPixelSize(R.dimen.slider_sections_height);
									visibleHeight += GlobalConfiguration.getStatusBarHeight();
								} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
									visibleHeight = GlobalConfiguration.getStatusBarHeight() + navBarHeight;
								}
								int fitHeight = Math.min(metrics.heightPixels + navBarHeight, metrics.widthPixels) - visibleHeight;
								scaleFating = Math.min(fitHeight / (float) pageHeight, Math.max(metrics.heightPixels + navBarHeight, metrics.widthPixels) / ((float) pageWidth * 2));
							}
							generateFirstPageImage(scaleFating, docController);
						}
					}

				} catch (Throwable t) {
					t.printStackTrace();
				} finally {
					// Released in finally so the document is closed on early return and on error.
					docController.release();
				}
			}
		};
		if (!mGenerateFirstPageTask.compareAndSet(null, task)) {
			return;
		}
		GApp.sInstance.getThreadPool().execute(task);
	}

	/**
	 * Each scale gets its own cache file named by its percentage, e.g. 1.25 becomes "page-125"; an
	 * existing non-empty file is not rendered again.
	 */
	private void generateFirstPageImage(float scaleFaitingPage, PdfDocumentController docController) {
		PdfDocument doc = null;
		if (docController != null) {
			doc = docController.getDocument(1);
		}
		if (doc == null) {
			return;
		}
		File outFile = new File(mItem.getCacheDir("/pdfcache/1"), String.format(Locale.US, "page-%.0f", scaleFaitingPage * 100));
		if (!(outFile.exists() && outFile.length() > 0)) {
			int pageWidth = (int) (doc.getWidth(1) * scaleFaitingPage);
			float pageHeight = doc.getHeight(1) * scaleFaitingPage;
			try {
				// The bitmap is filled white before rendering. Catching Throwable also covers
				// OutOfMemoryError from allocating a large bitmap.
				Bitmap bitmap = Bitmap.createBitmap(pageWidth, (int) pageHeight, Bitmap.Config.ARGB_8888);
				new Canvas(bitmap).drawColor(Color.WHITE);
				int bkColor = Color.WHITE;
				if (mItem.getBackgroundColor() > 0) {
					// For a color in 0x000001..0x00FFFFFF, OR-ing in 0xff << 24 sets the alpha
					// byte to 0xFF, e.g. 0x00336699 becomes 0xFF336699.
					bkColor = mItem.getBackgroundColor() | (0xff << 24);
				}
				if (doc.renderPageToBitmapWithBackground(bitmap, 1, scaleFaitingPage, scaleFaitingPage, bkColor)) {
					try {
						// Creates the cache directory before opening the output stream, then
						// writes a lossless PNG.
						outFile.getParentFile().mkdirs();
						FileOutputStream fileOutputStream = new FileOutputStream(outFile);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
						fileOutputStream.close();
						bitmap.recycle();
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Fetches the license on the io scheduler and, if it succeeded and the item is still
	 * downloading, lets every job take up its new URLs.
	 */
	private void getLicenseFileThenStartDownloading() {
		Observable.create(new Observable.OnSubscribe<Boolean>() {
			@Override
			public void call(Subscriber<? super Boolean> subscriber) {
				subscriber.onNext(getLicenseFile(false));
				subscriber.onCompleted();
			}
		}).subscribeOn(Schedulers.io()).observeOn(Schedulers.computation()).subscribe(new Action1<Boolean>() {
			@Override
			public void call(Boolean result) {
				if (result && mItem.isDownloading()) {
					for (DownloadJob job : getDownloadJobs()) {
						job.getUrlsThenStart();
					}
				}
			}
		});
	}

	/**
	 * Synchronized so two fetches do not fill the URL lists at once. A fetch happens only with
	 * network, at least one license URL and no PDF URLs yet; otherwise the result is whether PDF
	 * URLs are already known. One license URL is picked at random.
	 */
	private synchronized boolean getLicenseFile(final boolean updating) {
		if (NetworkConnectionManager.isNetworkAvailable() && !mItem.mLicenseUrls.isEmpty() && pdfJob.mUrls.isEmpty()) {
			String url = mItem.mLicenseUrls.get(new Random().nextInt(mItem.mLicenseUrls.size()));
			final RootElement root = new RootElement("http://tempuri.org/", "ActivationResponse");
			Element certificate = root.getChild("http://tempuri.org/", "Certificate");
			certificate.setEndTextElementListener(new EndTextElementListener() {

				@Override
				public void end(String body) {
					mItem.mCertificateString = body;
				}
			});
			Element issue = root.getChild("http://tempuri.org/", "Issue");
			issue.setEndTextElementListener(new EndTextElementListener() {

				@Override
				public void end(String body) {
					mItem.mIssueId = body;
				}
			});
			Element encryptionType = root.getChild("http://tempuri.org/", "EncryptionType");
			encryptionType.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					// Parses the element text as an integer.
					mItem.EncryptionType = Integer.valueOf(body);
				}
			});
			Element expirationDate = root.getChild("http://tempuri.org/", "ExpirationDate");
			expirationDate.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					try {
						// A date that does not parse is logged and leaves the old expiration date.
						DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
						mItem.mExpirationDate = format.parse(body);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			});
			Element layoutVersionEl = root.getChild("http://tempuri.org/", "LayoutVersion");
			layoutVersionEl.setEndTextElementListener(new EndTextElementListener() {

				@Override
				public void end(String body) {
					int oldLayoutVersion = mItem.mLayoutVersion;
					mItem.mLayoutVersion = Integer.parseInt(body);
					// Only during update(): a changed layout version clears the layout and index
					// so they download again.
					if (updating && oldLayoutVersion != mItem.mLayoutVersion) {
						reloadLayout();
					}
				}
			});

			// ExpungeID always wins over ExpungeVersion, whatever the order: ExpungeVersion is
			// kept only while the holder is empty. "2" then ID "7" gives "7"; ID "7" then "2" also
			// gives "7".
			final NDWrapper<String> expunge = new NDWrapper<>();
			Element expungeVersion = root.getChild("http://tempuri.org/", "ExpungeVersion");
			{
				expungeVersion.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						if (TextUtils.isEmpty(expunge.value)) {
							expunge.value = body;
						}
					}
				});
				Element printedExpungeID = root.getChild("http://tempuri.org/", "ExpungeID");
				printedExpungeID.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						expunge.value = body;
					}
				});
			}

			Element documentInfo = root.getChild("http://tempuri.org/", "DocumentInfo");
			Element isRightToLeftEl = documentInfo.getChild("http://tempuri.org/", "IsRightToLeft");
			isRightToLeftEl.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					// Only the exact text "true" counts as right-to-left.
					mItem.mIsRightToLeft = "true".equals(body);
				}
			});
			Element pdfUrls = root.getChild("http://tempuri.org/", "DownloadUrls");
			Element pdfUrl = pdfUrls.getChild("http://tempuri.org/", "Url");
			pdfUrl.setEndTextElementListener(new EndTextElementListener() {

				@Override
				public void end(String body) {
					// Each Url child is appended to its job's list; this list being non-empty is
					// what later stops getLicenseFile from fetching again.
					pdfJob.mUrls.add(body);
				}
			});
			Element indexUrls = root.getChild("http://tempuri.org/", "WordIndexUrls");
			Element indexUrl = indexUrls.getChild("http://tempuri.org/", "Url");
			indexUrl.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					indexJob.mUrls.add(body);
				}
			});
			Element layoutUrls = root.getChild("http://tempuri.org/", "SmartLayoutUrls");
			Element layoutUrl = layoutUrls.getChild("http://tempuri.org/", "Url");
			layoutUrl.setEndTextElementListener(new EndTextElementListener() {

				@Override
				public void end(String body) {
					layoutJob.mUrls.add(body);
				}
			});
			Element widthThumbnailUrls = root.getChild("http://tempuri.org/", "ThumbnailUrlsByWidth");
			Element widthThumbnailUrl = widthThumbnailUrls.getChild("http://tempuri.org/", "Url");
			widthThumbnailUrl.setEndTextElementListener(new EndTextElementListener() {

				@Override
				public void end(String body) {
					pagesJob.mUrls.add(body);
				}
			});
			Element heightThumbnailUrls = root.getChild("http://tempuri.org/", "ThumbnailUrlsByHeight");
			Element heightThumbnailUrl = heightThumbnailUrls.getChild("http://tempuri.org/", "Url");
			heightThumbnailUrl.setEndTextElementListener(new EndTextElementListener() {

				@Override
				public void end(String body) {
					pagesSmallJob.mUrls.add(body);
				}
			});
			Element zoomUrls = root.getChild("http://tempuri.org/", "ZoomUrls");
			Element zoomUrl = zoomUrls.getChild("http://tempuri.org/", "Url");
			zoomUrl.setEndTextElementListener(new EndTextElementListener() {

				@Override
				public void end(String body) {
					zoomJob.mUrls.add(body);
				}
			});
			Element activationStatus = root.getChild("http://tempuri.org/", "StatusCode");
			activationStatus.setEndTextElementListener(new EndTextElementListener() {

				@Override
				public void end(String body) {
					// Stops the item's downloading; the rest of the response is still parsed.
					if ("ActivationFailed".equals(body)) {
						mItem.stopDownloading();
						return;
					}
				}
			});

			final NDWrapper<PdfRange> newRange = new NDWrapper<PdfRange>();
			final Element partialDownloadUrls = root.getChild("http://tempuri.org/", "PartialDownloadUrls");
			final Element pageRange = partialDownloadUrls.getChild("http://tempuri.org/", "PageRange");
			// Each PageRange starts a new range added to the item's list, and its Url children are
			// added to that latest range; From and To must be numeric.
			pageRange.setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {
					newRange.value = new PdfRange();
					newRange.value.From = Integer.parseInt(attributes.getValue("From"));
					newRange.value.To = Integer.parseInt(attributes.getValue("To"));
					mItem.mPartialPdfDownloadUrls.add(newRange.value);
				}
			});
			Element pageRangeUrl = pageRange.getChild("http://tempuri.org/", "Url");
			pageRangeUrl.setEndTextElementListener(new EndTextElementListener() {

				@Override
				public void end(String body) {
					newRange.value.DownloadUrs.add(body);
				}
			});
			// Pages are loaded from the XML only while bit 0x40 is unset; the bit is set below
			// once the loader has read at least one page.
			Page.LoaderFromLicenseXml loader = null;
			if ((mItem.getState() & 0x40) == 0) {
				loader = IssueLayout.getPagesLoaderFromLicenseXml(mItem, "http://tempuri.org/", documentInfo.getChild("http://tempuri.org/", "Pages"));
			}
			// Stored expunges are deleted before parsing so the new loader's data replaces them.
			ExpungeDbAdapter.delete(mItem);
			new Expunge.LoaderFromLicenseXml(mItem, "http://tempuri.org/", documentInfo.getChild("http://tempuri.org/", "Expunges"));
			try {
				// Any exception or AssertionError returns false, skipping the state and database
				// updates below, although listeners may already have changed item fields and URL
				// lists.
				HttpRequestHelper.getContent(url, root.getContentHandler());
			} catch (AssertionError e) {
				e.printStackTrace();
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			// During update() a new expunge value, e.g. stored "3" and response "5", clears the
			// pages and thumbnail bits and bit 1, deletes their files and the root cache
			// directory, and reloads the layout if there is one.
			if (updating && expunge.value != null && !expunge.value.equals(mItem.mExpungeVersion)) {
				mItem.mState.set(mItem.getState() & ~0x10 & ~1);
				File cache = mItem.getPagesFile();
				if (cache != null && cache.exists()) {
					cache.delete();
				}
				if (mItem.hasLayout()) {
					reloadLayout();
				}
				mItem.mState.set(mItem.getState() & ~4 & ~1);
				File thumbnails = mItem.getThumbnailFile();
				if (thumbnails != null && thumbnails.exists()) {
					thumbnails.delete();
				}
				FileUtil.deleteDirectory(mItem.getRootCacheDir());
			}
			// Stored even when null, i.e. when the response had neither element.
			mItem.mExpungeVersion = expunge.value;
			if (loader != null && loader.getCount() > 0) {
				mItem.addState(0x40);
				mItem.updateState();
			}
			try {
				// State -1 tells listeners that the license was parsed, not that a file finished.
				GApp.sInstance.getBus().postEvent(new DownloadEvent(mItem, -1, null));
			} catch (Throwable t) {
				GApp.sInstance.getCrashReportService().sendHandledException(t);
			}
			// Persists the fields parsed above.
			MyLibraryItemDbAdapter.update(mItem);
			return true;
		} else {
			return !pdfJob.mUrls.isEmpty();
		}
	}

	/**
	 * Clears bits 8, 1 and 0x200 and deletes the layout and index files and the item's search
	 * data, so start() queues both jobs again.
	 */
	private void reloadLayout() {
		mItem.mState.set(mItem.getState() & ~8 & ~1 & ~0x200);
		File layout = mItem.getLayoutFile();
		if (layout != null && layout.exists()) {
			layout.delete();
		}
		File index = mItem.getIndexFile();
		if (index != null && index.exists()) {
			index.delete();
		}
		GApp.sInstance.getSearchDbAdapter().delete(mItem);
	}

	/**
	 * Counts bytes when every job has a real size, otherwise weights. E.g. pages at half (17 of
	 * 34) and pdf not started (0 of 60) give 17*100/94 = 18. With no jobs the total is 0 and the
	 * result is 0.
	 */
	private int getProgress() {
		boolean change = true;

		List<DownloadJob> jobs = getDownloadJobs();

		for (DownloadJob job : jobs) {
			change &= job.haveRealTotalSize();
		}
		long downloaded = 0;
		long total = 0;
		for (DownloadJob job : jobs) {
			downloaded += job.getStateProgress(change);
			total += job.getStateTotalProgress(change);
		}
		if (total == 0) {
			return 0;
		}
		// Clamped so a file larger than its reported total cannot push the result past 100.
		if (downloaded > total) {
			downloaded = total;
		}
		return (int) (downloaded * 100 * 1f / total);
	}

	public int getState() {
		return mItem.getState();
	}

	/**
	 * Re-reads the license in updating mode so that changed layout or expunge values clear cached
	 * files.
	 */
	public void update() {
		getLicenseFile(true);
	}

	/**
	 * Jobs and listeners read mItem when they run, so events after this call refer to the new
	 * item.
	 */
	public void updateItem(MyLibraryItem item) {
		this.mItem = item;
	}

	public static Observable<DownloadEvent> createDownloadEventObs() {
		// Buffers up to 10000 events for slow subscribers; on overflow the oldest is dropped and
		// the overflow is logged and reported.
		return GApp.sInstance.getBus().observerFor(DownloadEvent.class).onBackpressureBuffer(
				10000, () -> {
					Exception e = new RuntimeException(
							"DownloadEvent. Method createDownloadEventObs. Overflow");
					Log.e("DownloadEvent", e.toString());
					GApp.sInstance.getCrashReportService().sendHandledException(new RuntimeException(e));
				}, BackpressureOverflow.ON_OVERFLOW_DROP_OLDEST);
	}
}
