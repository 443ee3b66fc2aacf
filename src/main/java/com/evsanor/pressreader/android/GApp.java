/*
 * Holds the process-wide shared objects and runs app startup; other code reaches them through the
 * static sInstance, which the constructor sets. onCreate sets up crash handling and logging, reads
 * the manifest's permissions, applies any forced locale, creates storage, cookies and the RxJava
 * computation scheduler, and queues background work. Most getters create their object on first
 * call while holding the instance lock, many through protected create* methods that a subclass can
 * override. FORCE_LOCALE and the cached ISO country codes are shared state that
 * onConfigurationChanged refreshes.
 */
package com.evsanor.pressreader.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.OrderHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ServiceReachability;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.UserNotification;
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker;
import com.evsanor.pressreader.android.core.analytics.CrashReportService;
import com.evsanor.pressreader.android.core.analytics.GoogleAnalyticsCrashReportService;
import com.evsanor.pressreader.android.core.analytics.GoogleAnalyticsTracker;
import com.evsanor.pressreader.android.core.analytics.readingmap.ReadingMapService;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.Language;
import com.evsanor.pressreader.android.core.catalog.trx.NewspaperDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspaperGroupDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspapersToCategoriesDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspapersToCountriesDbAdapter;
import com.evsanor.pressreader.android.core.configuration.AppConfiguration;
import com.evsanor.pressreader.android.core.configuration.GeneralInfo;
import com.evsanor.pressreader.android.core.configuration.UserSettings;
import com.evsanor.pressreader.android.core.downloading.DownloadServiceHelper;
import com.evsanor.pressreader.android.core.hotzone.HotzoneController;
import com.evsanor.pressreader.android.core.logger.AndroidLogcatTree;
import com.evsanor.pressreader.android.core.logger.PRNSLogFileTree;
import com.evsanor.pressreader.android.core.logger.Timber;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryCatalog;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.core.resources.ResourceUrlDownloader;
import com.evsanor.pressreader.android.core.utils.FilesCleaner;
import com.evsanor.pressreader.android.core.utils.RxBus;
import com.evsanor.pressreader.android.mylibrary.OrderHelper2;
import com.evsanor.pressreader.android.search.SearchDbAdapter;
import com.evsanor.pressreader.android.search.SearchDbAdapterNDK;
import com.evsanor.pressreader.android.socialSignIn.SocialSignInManager;

import ep.odyssey.PdfDocument;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Scheduler;
import rx.functions.Action1;
import rx.plugins.RxJavaPlugins;
import rx.plugins.RxJavaSchedulersHook;
import rx.schedulers.Schedulers;

public class GApp extends Application {

	public static final boolean DYNAMIC_STRING_RESOUCES = false;

	/**
	 * Null means no override; set only through setLocale(String) and reapplied by onCreate and
	 * onConfigurationChanged.
	 */
	private static Locale FORCE_LOCALE;

	protected AppConfiguration appConfiguration;
	protected CrashReportService mCrashReportService;
	private UserSettings userSettings;
	private ResourceUrlDownloader resourceUrlDownloader;
	private UserNotification userNotification;
	private ThreadPool mThreadPool;

	private ServiceReachability mServiceReachable;
	private MyLibraryCatalog myLibraryCatalog;
	private AnalyticsTracker mAnalyticsTracker;
	private SearchDbAdapter searchDbAdapter;
	private HotzoneController mHotzoneController;
	private NewspaperDbAdapter mNewspaperDbAdapter;
	private NewspaperGroupDbAdapter mNewspaperGroupDbAdapter;
	private GeneralInfo mGeneralInfo;
	private ReadingMapService mReadingMapService;
	private SocialSignInManager mSocialSignManager;
	private DownloadServiceHelper mDownloadServiceHelper;
	private RxBus mBus;

	/**
	 * Assigned in the constructor, so it is usable before onCreate runs, though objects that
	 * onCreate builds are still null until then.
	 */
	public static GApp sInstance;

	/**
	 * Filled once in onCreate with the permissions the manifest requests; stays empty if that
	 * lookup fails.
	 */
	private final HashSet<String> hashPackagePermissions = new HashSet<String>();

	/**
	 * Lowercase ISO country codes, loaded on demand by isValidIsoCode and cleared on configuration
	 * change; compound check-then-fill steps also lock on the set itself.
	 */
	private static final Set<String> sValidIsoCodes = Collections.synchronizedSet(new HashSet<String>());
	private NewspapersToCountriesDbAdapter newspapersToCountriesDbAdapter;
	private PageController pageController;

	private NewspapersToCategoriesDbAdapter newspapersToCategoriesDbAdapter;

	public boolean didCrashOnLastAppLoad;

	public GApp() {
		sInstance = this;
	}

	@Override
	public void onTerminate() {
		NetworkConnectionManager.shutdown();

		// The thread pool and reachability monitor are created lazily, so either may still be null
		// here.
		if (mServiceReachable != null)
			mServiceReachable.shutdown();

		if (mThreadPool != null)
			mThreadPool.shutdown();

		super.onTerminate();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		UserNotification.createChannels(this);

		// Release builds get a chaining crash handler and a file log tree; debuggable builds log
		// to logcat only.
		final boolean isDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		if (!isDebug) {
			// The current handler is captured before replacing it so the wrapper can hand the
			// crash back to it.
			Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
		        @Override
		        public void uncaughtException(Thread thread, Throwable throwable) {
					// Restoring the old handler first matters: the thread group's default dispatch
					// calls the default handler, which would otherwise be this wrapper again.
					Thread.setDefaultUncaughtExceptionHandler(handler);
					Timber.e("UncaughtException", throwable);
		        	thread.getThreadGroup().uncaughtException(thread, throwable);
		        }
		    });

            Timber.plant(new PRNSLogFileTree());

		} else {
            Timber.plant(new AndroidLogcatTree());
        }

		try {
			PackageInfo pak = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
			// requestedPermissions is null when the manifest declares none; any failure leaves the
			// set empty, so hasPermissionInManifest then returns false for everything.
			if (pak.requestedPermissions != null)
				for (String permission : pak.requestedPermissions) {
					hashPackagePermissions.add(permission);
				}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// Must come before setSmartFlowDefaultValue, which reads it via
		// isSmartFlowShouldBeEnabled; getGeneralInfo does not create it and returns null before
		// this point.
		mGeneralInfo = new GeneralInfo(this);

		setLocale();
		HandlerHolder.init();
		DatabaseHelper.create();
		DataStorageHelper.create();

		// getUserSettings creates the settings object here if needed, so the default is written
		// before init() runs on it.
		setSmartFlowDefaultValue();
		getUserSettings().init();
		android.webkit.CookieSyncManager.createInstance(this);
		android.webkit.CookieManager.getInstance().setAcceptCookie(true);
		if (Build.VERSION.SDK_INT > 11)
			android.webkit.CookieManager.setAcceptFileSchemeCookies(true);

		// Routes RxJava computation work onto the shared ThreadPool executor instead of RxJava's
		// own pool.
		RxJavaPlugins.getInstance().registerSchedulersHook(new RxJavaSchedulersHook() {
			@Override
			public Scheduler getComputationScheduler() {
				// Goes through getThreadPool, so the pool is created if onTerminate's null check
				// would still see it absent.
				return Schedulers.from(GApp.sInstance.getThreadPool().getExecutor());
			}
		});

		// Language setup runs on a pool thread so it does not hold up onCreate.
		getThreadPool().execute(new ThreadPool.TagedRunnable("Language.init") {
			@Override
			public void run() {
				Language.init();
			}
		});

		DataStorageHelper.clearCache(10 * DateUtils.SECOND_IN_MILLIS);
		getCrashReportService().init();
		getAppConfiguration().loadWebConfigAsync();

		mDownloadServiceHelper = new DownloadServiceHelper(this);
		// The only assignment of this field; getDownloadServiceHelper returns null before this
		// step.
		mDownloadServiceHelper.bindService();

		// After a 10 s delay (10 × 1000 ms) the callback only hands FilesCleaner.cleanFiles to the
		// thread pool, so the cleaning itself runs on a pool thread.
		HandlerHolder.getHandler(). postDelayed(new Runnable() {
			@Override
			public void run() {
				GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("FilesCleaner.cleanFiles()") {
					@Override
					public void run() {
						FilesCleaner.cleanFiles();
					}
				});
			}
		}, DateUtils.SECOND_IN_MILLIS * 10);

		Timber.i(getString(R.string.app_name), "Started version " + getGeneralInfo().getAppVersion());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A configuration change brings back the system locale in resources, so the forced one is
		// reapplied; the cleared ISO set is reloaded on the next isValidIsoCode call.
		setLocale();
		getAppConfiguration().initOnlineViewEnabledFlags();
		synchronized (sValidIsoCodes) {
			sValidIsoCodes.clear();
		}
	}

	/**
	 * Callers must already hold the sValidIsoCodes lock; codes are stored lowercase to match the
	 * lowercase lookup.
	 */
	private void loadIsoCountries(){
		synchronized (sValidIsoCodes) {
			for (String iso : Locale.getISOCountries()) {
				if (!android.text.TextUtils.isEmpty(iso)) {
					sValidIsoCodes.add(iso.toLowerCase());
				}
			}
		}
	}
	/**
	 * Case-insensitive: "CA" becomes "ca" and is found; null or empty input returns false without
	 * touching the set.
	 */
	public boolean isValidIsoCode(String iso) {
		synchronized (sValidIsoCodes) {
			if (sValidIsoCodes.isEmpty()) loadIsoCountries();
			return (!TextUtils.isEmpty(iso) && sValidIsoCodes.contains(iso.toLowerCase()));
		}
	}

	public synchronized MyLibraryCatalog getMyLibraryCatalog(){
		if (myLibraryCatalog == null){
			myLibraryCatalog = new MyLibraryCatalog();
		}
		return myLibraryCatalog;
	}

	/**
	 * Like the other synchronized getters, creates the object once on first call and returns that
	 * same instance afterwards.
	 */
	public synchronized ResourceUrlDownloader getResourceUrlDownloader() {
		if (resourceUrlDownloader == null) {
			resourceUrlDownloader = createResourceUrlDownloader();
		}
		return resourceUrlDownloader;
	}

	public synchronized  UserNotification getUserNotification(){
		if (userNotification == null) {
			userNotification = createUserNotification();
		}
		return userNotification;
	}

	public synchronized AppConfiguration getAppConfiguration() {
		if (appConfiguration == null) {
			appConfiguration = createAppConfiguration();
		}

		return appConfiguration;
	}

	public synchronized UserSettings getUserSettings() {
		if(userSettings == null) {
			userSettings = createUserSettings();
		}
		return userSettings;
	}

	public synchronized NewspapersToCountriesDbAdapter getNewspapersToCountriesDbAdapter() {
		if(newspapersToCountriesDbAdapter == null) {
			newspapersToCountriesDbAdapter = createNewspapersToCountriesDbAdapter();
		}
		return newspapersToCountriesDbAdapter;
	}

	public synchronized NewspapersToCategoriesDbAdapter getNewspapersToCategoriesDbAdapter() {
		if(newspapersToCategoriesDbAdapter == null) {
			newspapersToCategoriesDbAdapter = createNewspapersToCategoriesDbAdapter();
		}
		return newspapersToCategoriesDbAdapter;
	}

	public synchronized PageController getPageController() {
		if(pageController == null) {
			pageController = createPageController();
		}
		return pageController;
	}

	/**
	 * The protected create* methods are the hooks a subclass overrides to substitute its own
	 * implementations.
	 */
	protected PageController createPageController() {
		return new PageController();
	}

	protected NewspapersToCountriesDbAdapter createNewspapersToCountriesDbAdapter() {
		return new NewspapersToCountriesDbAdapter();
	}

	protected NewspapersToCategoriesDbAdapter createNewspapersToCategoriesDbAdapter() {
		return new NewspapersToCategoriesDbAdapter();
	}

	protected UserNotification createUserNotification() {
		return new UserNotification();
	}

	protected AppConfiguration createAppConfiguration() {
		return new AppConfiguration();
	}

	protected UserSettings createUserSettings() {
		return new UserSettings();
	}

	protected ResourceUrlDownloader createResourceUrlDownloader() {
		return new ResourceUrlDownloader();
	}

	
	/**
	 * Resets all resource downloads and starts a fresh download whose progress is ignored and
	 * whose errors are only printed, clears cached request results, then reloads the catalog of
	 * every known service.
	 */
	public void serviceWasChanged(){
		ResourceUrlDownloader.resetAll();
		getResourceUrlDownloader().download(false)
			.subscribe(new Action1<ResourceUrlDownloader.Progress>() {
				@Override
				public void call(ResourceUrlDownloader.Progress progress) {
					
				}
			}, new Action1<Throwable>() {
				@Override
				public void call(Throwable t) {
					t.printStackTrace();
				}
			});
		
		// Clearing cached PRRequests results.
		PRRequests.clearCache();
		
		for (Service s : ServiceManager.getServices()) {
			Catalog.getCatalog(s, true, true, true);
		}
	}

	public void startScanner() {
	}

	public synchronized NewspaperDbAdapter getNewspaperProvider() {
		if (mNewspaperDbAdapter == null)
			mNewspaperDbAdapter = new NewspaperDbAdapter();
		return mNewspaperDbAdapter;
	}

	public synchronized NewspaperGroupDbAdapter getNewspaperGroupDbAdapter() {
		if (mNewspaperGroupDbAdapter == null)
			mNewspaperGroupDbAdapter = new NewspaperGroupDbAdapter();
		return mNewspaperGroupDbAdapter;
	}

	/**
	 * Creates a new OrderHelper instance.
	 * 
	 * @param activity
	 *            The activity to invoke order.
	 * @return New instance.
	 */
	public OrderHelper getOrderHelper(Activity activity) {
		return new OrderHelper(activity);
	}

	public OrderHelper getOrderHelper(Activity activity, OrderHelper.Result resultCallback) {
		return new OrderHelper(activity, resultCallback);
	}

	public OrderHelper2 getOrderService() {
		return new OrderHelper2();
	}

	/**
	 * @return True if PDF render is supported.
	 */
	public boolean isPDFSupported() {
		// Requires both API 11 or later and the native PDF library reporting support.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && PdfDocument.IS_SUPPORTED);
	}

	private void setSmartFlowDefaultValue() {
		// A default is written only when no value is stored, so a value already saved is never
		// overwritten.
		if (!getUserSettings().containsNewArticleView()) {
			getUserSettings().setNewArticleView(isSmartFlowShouldBeEnabled());
		}
	}

	/**
	 * API 17 and up always returns true; API 16 returns true unless isSamsungDevice() is true;
	 * otherwise the device model must match one entry of the white-list array.
	 */
	private boolean isSmartFlowShouldBeEnabled() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return true;
		}

		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN && !GApp.sInstance.getGeneralInfo().isSamsungDevice()) {
			return true;
		}

		String device = Build.MODEL;
		String[] regwords = getResources().getStringArray(R.array.smart_flow_white_list_11);

		for (String regword : regwords) {
			// Both pattern and model are lowercased and find() matches anywhere, so a pattern
			// "tab" would match model "Galaxy Tab 10.1".
			Pattern word = Pattern.compile(regword.toLowerCase());
			Matcher match = word.matcher(device.toLowerCase());
			if (match.find()) {
				return true;
			}
		}

		return false;
	}

	public synchronized SearchDbAdapter getSearchDbAdapter() {
		if (searchDbAdapter == null) {
            // The native search adapter is used whenever SearchDbAdapterNDK reports support; the
            // choice is made once and kept.
            if (!SearchDbAdapterNDK.IsSupported)
                searchDbAdapter = new SearchDbAdapter();
            else
                searchDbAdapter = new SearchDbAdapterNDK();
        }

		return searchDbAdapter;
	}

	public synchronized AnalyticsTracker getAnalyticsTracker() {
		if (mAnalyticsTracker == null) {
			mAnalyticsTracker = new GoogleAnalyticsTracker();
			// start() runs once, right after creation, so callers always receive a started
			// tracker.
			mAnalyticsTracker.start(this);
		}
		return mAnalyticsTracker;
	}

	public synchronized ReadingMapService getReadingMapService() {
		if (mReadingMapService == null) {
			mReadingMapService = new ReadingMapService();
		}
		return mReadingMapService;
	}

	
	public synchronized ThreadPool getThreadPool() {
		if (mThreadPool == null)
			mThreadPool = new ThreadPool("PRCommon");
		return mThreadPool;
	}

	public synchronized ServiceReachability getServiceReachability() {
		if (mServiceReachable == null)
			mServiceReachable = new ServiceReachability();
		return mServiceReachable;
	}

	public GeneralInfo getGeneralInfo() {
		return mGeneralInfo;
	}

	public synchronized HotzoneController getHotzoneController() {
		if (mHotzoneController == null)
			mHotzoneController = new HotzoneController();
		return mHotzoneController;
	}

	public String getActivityFullClassName(String activityName) {
		// Example: "MainActivity" gives "com.evsanor.pressreader.android.MainActivity".
		return String.format("%s.%s", "com.evsanor.pressreader.android", activityName);
	}

	public String getFooter(String fromDate, String toDate) {
		String footer = sInstance.getResources().getString(R.string.copyright) + sInstance.getResources().getString(R.string.copyright_address);
		footer = footer.replace("$YEAR", "" + Calendar.getInstance().get(Calendar.YEAR));
		footer = footer.replace("$SENT", fromDate);
		footer = footer.replace("$RECEIPT", toDate);
		return footer;
	}

	public void setLocale(String sLangCode) {
		// "fr-CA" gives language "fr", country "CA"; "en" gives language only; a leading dash, as
		// in "-CA", fails dash > 0 and the whole string becomes the language.
		int dash = sLangCode.indexOf("-");
		if(dash > 0) {
			FORCE_LOCALE = new Locale(sLangCode.substring(0, dash), sLangCode.substring(dash + 1));
		} else {
			FORCE_LOCALE = new Locale(sLangCode);
		}
		this.setLocale();
	}

	private void setLocale() {
		if(FORCE_LOCALE == null) {
			return;
		}
		// Sets both the JVM default locale and the base context's resources; a copy of the current
		// configuration keeps its other fields unchanged.
		Locale.setDefault(FORCE_LOCALE);

		Configuration conf = new Configuration(getBaseContext().getResources().getConfiguration());
		conf.locale = FORCE_LOCALE;

		getBaseContext().getResources().updateConfiguration(conf, null);
	}

	public synchronized CrashReportService getCrashReportService() {
		if (mCrashReportService == null) {
			mCrashReportService = new GoogleAnalyticsCrashReportService();
		}

		return mCrashReportService;
	}

	public SocialSignInManager getSocialSignInManager() {
		// Lazily created like the others, but this getter and getDownloadServiceHelper are not
		// synchronized.
		if (mSocialSignManager == null) {
			mSocialSignManager = new SocialSignInManager();
		}
		return mSocialSignManager;
	}

	public DownloadServiceHelper getDownloadServiceHelper() {
		return mDownloadServiceHelper;
	}

	/**
	 * Reports only whether the manifest requests the permission, not whether it is granted.
	 */
	public boolean hasPermissionInManifest(String permissionName) {
		return hashPackagePermissions.contains(permissionName);
	}
	
	/**
	  * On Marshmallow and higher this method takes into account runtime permissions.
	  * On lower OS versions this method always returns true.
	  * @param permissionName Permission name to check
	  * @return true if permission is allowed, false otherwise
	  */
	@SuppressLint("NewApi")
	public boolean hasPermission(String permissionName) {
		// checkSelfPermission exists only from API 23, which the SuppressLint annotation covers.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return (checkSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED);
		}
		return true;
	}

	public synchronized RxBus getBus(){
		if (mBus == null) {
			mBus = new RxBus();
		}
		return mBus;
	}

	public static Activity getActivity(Context context) {
		// Activity is itself a ContextWrapper, so it must be tested first; the wrapper chain is
		// unwrapped recursively and ends in null for contexts such as the application.
		if (context instanceof Activity) return (Activity) context;
		if (context instanceof ContextWrapper) return getActivity(((ContextWrapper)context).getBaseContext());
		return null;
	}

	public TestUtil getTestUtil() {
		// Always throws in this class; only a subclass that overrides it returns a TestUtil.
		throw new RuntimeException("Not implemented. Use DevApp instance");
	}
}
