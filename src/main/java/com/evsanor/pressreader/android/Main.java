/*
 * Runs the app's start-up sequence behind a splash screen. It extracts bundled resources, checks
 * device authorization, downloads the remaining resources, may show a splash advertisement, then
 * opens the next screen and finishes. A deep link in the launching intent is read first, into a
 * pending next intent, a server URL or an access token that later steps use. invokeRunner is the
 * gate for the authorization check: it does nothing until extraction has ended and while a
 * phone-state permission request is pending. It is re-entered from onResume, network changes,
 * permission results and retry buttons. The checker's callbacks lead through downloadResources to
 * checkSplashAdvertisement and gotoNextActivity.
 */
package com.evsanor.pressreader.android;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.evsanor.pressreader.android.core.BaseChecker;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.DeviceAuthorizationChecker;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.advertisement.AdvertisementItem;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.configuration.AppConfiguration;
import com.evsanor.pressreader.android.core.configuration.UserSettings;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.net.HttpRequestHelper;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.core.resources.ResourceUrlDownloader;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.core.utils.FileUtil;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.view.WebViewDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Listens for connectivity changes so that regaining a network re-runs invokeRunner; the listener
 * is registered in onResume and removed in onPause.
 */
public class Main extends PermissionActivity implements NetworkConnectionManager.NetworkConnectionListener
{
	/**
	 * Request code for the authorization screen; any result other than RESULT_OK finishes this
	 * activity in onActivityResult.
	 */
	private static final int ACTIVITY_CODE_AUTHORIZATION = 100;
	/**
	 * When a result arrives with this code, onActivityResult only clears mAskingPhonePermission.
	 */
	private static final int ACTIVITY_CODE_BLUETOOTH = 101;

	/**
	 * Minimum time in milliseconds between the start of resource extraction and the launch of the
	 * next screen; gotoNextActivity waits out the remainder.
	 */
	private static final int START_ACTIVITY_DELAY = 4000;

	/**
	 * True while a READ_PHONE_STATE request or its follow-up dialog is pending; invokeRunner
	 * returns early while it is set.
	 */
	private boolean mAskingPhonePermission;

	/**
	 * Created by initChecker on first use from invokeRunner or the remove-files button, then
	 * reused for later checks.
	 */
	private DeviceAuthorizationChecker mChecker;

	/**
	 * Deep link being processed; set from the launch intent or from queued Action commands in
	 * gotoNextActivity.
	 */
	private Uri mDeepCommandUri;

	private WebViewDialog mOffLineDialog;

	/**
	 * When both this and mUserName are non-empty, the checker is asked to authorize with them
	 * instead of running a plain check; readDeepLinkCommand resets both to null.
	 */
	private String mPassword;

	private ProgressBar progressBar;

	private TextView progressMessage;

	/**
	 * True while an error or retry dialog is on screen; invokeRunner skips the check until a
	 * dialog button, cancel or dismiss clears it.
	 */
	private boolean errorDisplayed;

	/**
	 * Screen chosen by a deep link; when set, gotoNextActivity starts it instead of the regular
	 * start screen.
	 */
	private Intent mNextActivity;

	/**
	 * Set when extraction begins; gotoNextActivity subtracts it from the current time to measure
	 * elapsed start-up time.
	 */
	private long mStarted;

	/**
	 * Makes the first offline dialog wait 3000 ms and later ones appear without delay.
	 */
	private boolean mOfflineDisplayed;

	@Deprecated
	private AdvertisementItem mSplashAdvertisementItem;

	protected ImageView mSplash;

	/**
	 * Keeps checkSplashAdvertisement from running twice at once, since both the checker's error
	 * path and the authorization callbacks can call it.
	 */
	private boolean mSplashAdvertisementLoading;

	private String mUserName;

	/**
	 * Set in onPause and cleared in onResume; while set, the offline dialog is not shown and the
	 * authorization callbacks skip the splash advertisement step.
	 */
	private boolean mPaused;

	/**
	 * Starts true so that calls to invokeRunner, such as the one from the first onResume, do
	 * nothing until extraction completes or fails.
	 */
	private boolean mPostPoneRunner = true;

	/**
	 * Holds the extraction and download subscriptions so onDestroy can cancel them together.
	 */
	private CompositeSubscription mSubscriptions = new CompositeSubscription();

	/**
	 * Starts as the offline_server_url resource and may be replaced by a deep link server URL; a
	 * non-empty value is passed to the checker and makes its error handling report failures
	 * normally.
	 */
	private String serverUrlParam;

	/**
	 * Filled from a jwt or token deep link parameter and applied in applyRadiantAccess.
	 */
	private String radiantAccessToken;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The deep link is read before the layout so that mNextActivity, the server URL and any
		// token are ready before any checker is created.
		readDeepLinkCommand();
		setContentView(R.layout.main);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressMessage = (TextView) findViewById(R.id.progressMessage);

		mSplash = (ImageView) findViewById(R.id.logo_drawable_overlay);

		// Extraction starts from both Glide callbacks, so it begins once the splash image has
		// either loaded or failed.
		Glide.with(this)
				.load(R.drawable.splash_portrait)
				.listener(new RequestListener<Integer, GlideDrawable>()
				{
					@Override
					public boolean onException(Exception e, Integer model, Target<GlideDrawable> target,
												boolean isFirstResource)
					{
						// A failed load falls back to a bundled logo; returning true tells Glide
						// the failure has been handled so it does not apply its own error
						// drawable.
						mSplash.setImageResource(R.drawable.logo_vertical);
						//It's OK if it didn't load.
						//Let's kick off fs extraction.
						extractResources();
						return true;
					}

					@Override
					public boolean onResourceReady(GlideDrawable resource, Integer model,
													Target<GlideDrawable> target, boolean isFromMemoryCache,
													boolean isFirstResource)
					{
						extractResources();
						// Returning false lets Glide put the loaded drawable into the target view
						// as usual.
						return false;
					}
				}).into(new GlideDrawableImageViewTarget(mSplash, 1));

		GApp.sInstance.getAnalyticsTracker().pageView("/pressreader");
	}

	private void extractResources()
	{
		// The start time is taken here, so the START_ACTIVITY_DELAY minimum is counted from the
		// start of extraction and not from onCreate.
		mStarted = System.currentTimeMillis();
		mSubscriptions.add(new ResourceUrlDownloader().extractLocalResources()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<ResourceUrlDownloader.Progress>()
				{
					@Override
					public void onCompleted()
					{
						// Completion and failure both release the gate, so a failed extraction
						// does not block start-up.
						mPostPoneRunner = false;
						invokeRunner();
					}

					@Override
					public void onError(Throwable e)
					{
						mPostPoneRunner = false;
						invokeRunner();
					}

					@Override
					public void onNext(ResourceUrlDownloader.Progress progress)
					{
						// Shows extraction progress as item counts, current out of total.
						progressMessage.setText(
								GApp.sInstance.getString(R.string.extracting_fs, String.valueOf(progress.current),
										String.valueOf(progress.total)));
					}
				}));
	}

	private void initChecker()
	{
		initDeviceAuthorizationChecker();
	}

	private void readDeepLinkCommand()
	{
		// Clears earlier deep link results so they do not carry over into a new read.
		mUserName = null;
		mPassword = null;
		mDeepCommandUri = null;
		mNextActivity = null;
		serverUrlParam = getString(R.string.offline_server_url);
		// Only a VIEW intent that carries data can be a deep link.
		if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && getIntent().getData() != null)
		{
			String scheme = getIntent().getScheme();
			String host = getIntent().getData().getHost();
			//Process links with the app scheme or the deep link host
			if (getString(R.string.scheme).equals(scheme) || getString(R.string.deeplink_host).equals(host))
			{
				mDeepCommandUri = getIntent().getData();
				//Drop deep link from intent
				getIntent().setData(null);

				readDeepCommandInternal();
			}
		}
	}

	/**
	 * Turns the deep link into a next-screen intent and app settings. Commands are compared
	 * ignoring case. The branches for disabled map features and for jwt or token links return
	 * early, which also skips the language, exit button and wake lock handling at the end.
	 */
	private void readDeepCommandInternal()
	{
		if (mDeepCommandUri == null)
		{
			return;
		}
		String command = mDeepCommandUri.getPath();

		// All slashes are removed from the path, so "/open" and "/open/" both become "open", and
		// "/a/b" becomes "ab".
		if (!TextUtils.isEmpty(command))
			command = command.replace("/", "");

		Intent intent = null;

		// The download command opens the library and passes the cid and date of the issue to
		// order.
		if ("download".equalsIgnoreCase(command))
		{
			intent = GApp.sInstance.getPageController().getMyLibrary();
			intent.putExtra("new_order_cid", mDeepCommandUri.getQueryParameter("cid"));
			intent.putExtra("new_order_date", mDeepCommandUri.getQueryParameter("date"));
		}
		else if ("order".equalsIgnoreCase(command) || "open".equalsIgnoreCase(command))
		{
			String paramCid = mDeepCommandUri.getQueryParameter("cid");
			String paramDate = mDeepCommandUri.getQueryParameter("date");
			Date date = null;
			if (!TextUtils.isEmpty(paramDate))
				try
				{
					// Slashes and dashes are removed, so "yyyy-MM-dd" and "yyyy/MM/dd" forms both
					// become yyyyMMdd; a value that still fails to parse is logged and leaves date
					// null.
					paramDate = paramDate.replace("/", "");
					paramDate = paramDate.replace("-", "");
					date = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(paramDate);
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}

			MyLibraryItem item = null;
			if (!TextUtils.isEmpty(paramCid) && date != null)
				item = GApp.sInstance.getMyLibraryCatalog().findItem(paramCid, date);

			// An existing semi-ready issue opens directly in the viewer. The open command, or an
			// issue that exists but is not semi-ready, goes to the library. An order with no
			// matching issue goes to the new-order screen, and forceDownload is true only when
			// that parameter is exactly "1".
			if (item != null && item.isSemiReady())
			{
				intent = GApp.sInstance.getPageController().getNewspaperView(item);
			}
			else
			{
				if ("open".equalsIgnoreCase(command) || (item != null && !item.isSemiReady()))
				{
					intent = GApp.sInstance.getPageController().getMyLibrary();
				}
				else
				{

					intent = GApp.sInstance.getPageController().getNewOrder();
					intent.putExtra("forceDownload", "1".equals(mDeepCommandUri.getQueryParameter("forceDownload")));
				}

				intent.putExtra("new_order_cid", mDeepCommandUri.getQueryParameter("cid"));
				intent.putExtra("new_order_date", mDeepCommandUri.getQueryParameter("date"));
			}
		}
		else if ("publications".equalsIgnoreCase(command))
		{
			// Each recognized query parameter becomes an extra under its mapped key, and unknown
			// parameters are ignored. The sequence extra is rewritten after each parameter, so it
			// ends up listing the mapped keys in the order getQueryParameterNames returns them;
			// for example, type then country gives publication_type, countrycode.
			intent = GApp.sInstance.getPageController().getLocalStore();
			List<String> sequence = new ArrayList<String>();
			for (String name : mDeepCommandUri.getQueryParameterNames())
			{

				switch (name)
				{
					case "country":
						sequence.add("countrycode");
						intent.putExtra("countrycode", mDeepCommandUri.getQueryParameter(name));
						break;
					case "region":
						sequence.add("region");
						intent.putExtra("region", mDeepCommandUri.getQueryParameter(name));
						break;
					case "language":
						sequence.add("language_iso_code");
						intent.putExtra("language_iso_code", mDeepCommandUri.getQueryParameter(name));
						break;
					case "type":
						sequence.add("publication_type");
						intent.putExtra("publication_type", mDeepCommandUri.getQueryParameter(name));
						break;
					case "category":
						sequence.add("category");
						intent.putExtra("category", mDeepCommandUri.getQueryParameter(name));
						break;

				}

				intent.putExtra("sequence", sequence.toArray(new String[sequence.size()]));
			}

		}
		else if ("opinion".equalsIgnoreCase(command) || "opinion_trends".equalsIgnoreCase(command))
		{
			// When opinion trends are disabled the method returns here, so no next screen is set
			// and the shared parameters below are not applied.
			if (GApp.sInstance.getAppConfiguration().isOpinionTrends())
			{
				intent = GApp.sInstance.getPageController().getOpinionTrendsMap();
				intent.putExtra("name", mDeepCommandUri.getQueryParameter("name"));
				intent.putExtra("trend", mDeepCommandUri.getQueryParameter("tag"));
				intent.putExtra("search", mDeepCommandUri.getQueryParameter("search"));

				for (String property : new String[]{"northEastLat",
						"northEastLng",
						"southWestLat",
						"southWestLng"})
				{
					// Each bound coordinate is added only when present and parseable as a double;
					// a bad value is logged and left out, while the other coordinates are still
					// added.
					if (!TextUtils.isEmpty(mDeepCommandUri.getQueryParameter(property)))
					{
						try
						{
							double value = Double.parseDouble(mDeepCommandUri.getQueryParameter(property));
							intent.putExtra(property, value);
						}
						catch (Throwable e)
						{
							e.printStackTrace();
						}
					}
				}
			}
			else
			{
				return;
			}
		}
		else if ("hotspot_map".equalsIgnoreCase(command))
		{
			// Same bound handling as the opinion map; a disabled hot spot map returns without
			// setting a next screen.
			if (GApp.sInstance.getAppConfiguration().isHotSpotMapEnabled())
			{
				intent = GApp.sInstance.getPageController().getHotSpotMap();
				intent.putExtra("search", mDeepCommandUri.getQueryParameter("search"));

				for (String property : new String[]{"northEastLat",
						"northEastLng",
						"southWestLat",
						"southWestLng"})
				{
					if (!TextUtils.isEmpty(mDeepCommandUri.getQueryParameter(property)))
					{
						try
						{
							double value = Double.parseDouble(mDeepCommandUri.getQueryParameter(property));
							intent.putExtra(property, value);
						}
						catch (Throwable e)
						{
							e.printStackTrace();
						}
					}
				}
			}
			else
			{
				return;
			}
		}
		else if ("channel".equalsIgnoreCase(command))
		{
			intent = GApp.sInstance.getPageController().getProfileIntent();
			intent.putExtra("profileId", mDeepCommandUri.getQueryParameter("profileID"));
		}
		else if ("sign-in".equalsIgnoreCase(command))
		{
			// The sign-in command opens the authorization screen prefilled with the given
			// credentials; gotoNextActivity starts it for a result.
			String username = mDeepCommandUri.getQueryParameter("user-name");
			String password = mDeepCommandUri.getQueryParameter("password");
			intent = GApp.sInstance.getPageController().getAuthorization();
			intent.putExtra("username", username);
			intent.putExtra("password", password);
		} //Other than authorization deep link command
		else if (!TextUtils.isEmpty(mDeepCommandUri.getQueryParameter("jwt")))
		{
			radiantAccessToken = mDeepCommandUri.getQueryParameter("jwt");
			return;
		}
		else if (!TextUtils.isEmpty(mDeepCommandUri.getQueryParameter("token")))
		{
			radiantAccessToken = mDeepCommandUri.getQueryParameter("token");
			return;
		}
		else if ("register-offline-server".equalsIgnoreCase(command) ||
				!TextUtils.isEmpty(mDeepCommandUri.getQueryParameter("server")))
		{
			//Server change is applied only when allowed by resources
			String serverUrlTemp = mDeepCommandUri.getQueryParameter("server");
			if ("true".equalsIgnoreCase(GApp.sInstance.getString(R.string.allow_change_server_url))
					&& !TextUtils.isEmpty(serverUrlTemp))
			{
				String url = serverUrlTemp.trim();
				if (url.toLowerCase(Locale.US).startsWith("http://") || url.toLowerCase(Locale.US).startsWith("https://"))
				{
					serverUrlParam = url;

					String username = mDeepCommandUri.getQueryParameter("user-name");
					String password = mDeepCommandUri.getQueryParameter("password");

					if (!TextUtils.isEmpty(username) || !TextUtils.isEmpty(password))
					{
						intent = GApp.sInstance.getPageController().getAuthorization();
						intent.putExtra("username", username);
						intent.putExtra("password", password);
						intent.putExtra("SERVER_URL", serverUrlParam);
						serverUrlParam = null;
					}
				}
			}

		}
		else if ("shared".equalsIgnoreCase(command))
		{
			// The shared command sets no next screen; it switches the app configuration into a
			// restricted mode with sharing, voting, comments, bookmarks and monitors turned off.
			AppConfiguration config = GApp.sInstance.getAppConfiguration();
			config.setSdkMode(true);
			config.setSdkAllowAddAccount(false);
			config.setHideSharing(true);
			config.setVoteEnabled(false);
			config.setCommentsEnabled(false);
			config.setBookmarksEnabled(false);
			config.setMonitorsEnabled(false);
			config.setSdkDisableSuggestInstallPressReader(true);
		}

		//Set language if specified
		String language = mDeepCommandUri.getQueryParameter("language");

		// The locale is changed whenever the language parameter is present, whichever command was
		// given.
		if (language != null)
			GApp.sInstance.setLocale(language);

		String exitButtonText = mDeepCommandUri.getQueryParameter("exit_button");
		if (!TextUtils.isEmpty(exitButtonText))
		{
			GApp.sInstance.getAppConfiguration().setExitButtonText(exitButtonText);
		}

		// Wake lock forcing is turned on only by the exact value "on".
		if ("on".equals(mDeepCommandUri.getQueryParameter("wakelock")))
		{
			GApp.sInstance.getAppConfiguration().setForceWakeLock(true);
		}


		if (intent != null)
		{
			// reloadCatalog is added only when a next screen exists and the parameter is exactly
			// "1".
			if ("1".equals(mDeepCommandUri.getQueryParameter("reloadCatalog")))
			{
				intent.putExtra("reloadCatalog", true);
			}
			mNextActivity = intent;
		}
	}

	/**
	 * Schedules the offline dialog on the main handler; the delay is 3000 ms the first time and 0
	 * afterwards. Closing the dialog finishes the activity, while dismissOffLineDialog removes
	 * that listener first so that a dismissal made in code does not finish it.
	 */
	private void createOffLineDialog()
	{
		dismissOffLineDialog();

		HandlerHolder.getHandler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// The activity may have been paused or finished during the delay, and then no
				// dialog is shown.
				if (isFinishing() || mPaused)
				{
					return;
				}
				dismissOffLineDialog();
				mOffLineDialog = WebViewDialog.createOffline(Main.this);
				mOffLineDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{

					@Override
					public void onDismiss(DialogInterface dialog)
					{
						finish();
					}
				});
				mOffLineDialog.show();
			}
		}, (!mOfflineDisplayed ? Math.min(3000, 8000) : 0));
		mOfflineDisplayed = true;
	}

	private void dismissOffLineDialog()
	{
		if (mOffLineDialog != null)
		{
			// The listener is removed before dismissing so that closing the dialog from code does
			// not trigger finish().
			mOffLineDialog.setOnDismissListener(null);
			mOffLineDialog.dismiss();
		}
	}

	@Override
	public void onDestroy()
	{
		// Cancels extraction and download so their callbacks do not reach the views after
		// destruction.
		mSubscriptions.unsubscribe();
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// invokeRunner here returns at once until extraction has finished, and is the retry point
		// after returning from settings or another screen.
		NetworkConnectionManager.addListener(this);
		mPaused = false;
		invokeRunner();
	}

	@Override
	protected void onPermissionsResult(Hashtable<String, Integer> permissions)
	{
		// Only the phone-state permission is handled here. When it is denied, a non-cancelable
		// dialog offers two choices. One opens the app's settings page and then ends the process.
		// The other wipes the database, stored files, services and catalog state, then runs the
		// checker directly rather than going through invokeRunner, which would ask for the
		// permission again.
		if (permissions.containsKey(Manifest.permission.READ_PHONE_STATE))
		{
			if (!hasPermission(Manifest.permission.READ_PHONE_STATE))
			{

				new AlertDialog.Builder(this)
						.setMessage(getString(R.string.imei_required))
						.setPositiveButton(R.string.grant_permission, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int i)
							{
								mAskingPhonePermission = false;
								Intent appSettingsIntent = new Intent();
								appSettingsIntent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								appSettingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
								startActivity(appSettingsIntent);

								System.exit(0);
							}
						})
						.setNegativeButton(getString(R.string.remove_files), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int i)
							{
								mAskingPhonePermission = false;
								//Delete database
								DatabaseHelper.clearDatabase();
								//Delete files
								DataStorageHelper.clearAll();
								//Clear service manager
								ServiceManager.clear();
								//Invoke catalog reload
								GApp.sInstance.getMyLibraryCatalog().resetLoaded();
								if (mChecker == null)
								{
									initChecker();
								}
								if (!TextUtils.isEmpty(mUserName)
										&& !TextUtils.isEmpty(mPassword))
								{
									mChecker.authorize(mUserName, mPassword,
											GApp.sInstance.getGeneralInfo().getSystemModel(), (Bundle) null);
								}
								else
								{
									mChecker.check();
								}
							}
						})
						.setCancelable(false).show();
				return;
			}
			else
			{
				// Once the permission is granted, the device id is rebuilt and saved.
				GApp.sInstance.getGeneralInfo().resetDeviceId();
				GApp.sInstance.getGeneralInfo().initDeviceId();
				GApp.sInstance.getGeneralInfo().saveDeviceId();
			}
		}

		// Reached when the permission was granted or not part of the result; the gate is opened
		// and start-up continues.
		mAskingPhonePermission = false;

		invokeRunner();
	}


	/**
	 * Method has many restriction to invoke, so hide into method to make clear
	 * double posibility invoke condition
	 */
	private void invokeRunner()
	{

		// Stops the flow until extraction is over and while a permission request is pending. Then
		// it closes the offline dialog and may request the phone-state permission. Finally it
		// shows progress and starts authorize or check, unless an error dialog is open.
		if (mPostPoneRunner || mAskingPhonePermission)
		{
			return;
		}
		dismissOffLineDialog();

		// The permission is requested only when the saved device algorithm equals 1, the device
		// has telephony and the permission is missing; the result returns through
		// onPermissionsResult.
		if (GApp.sInstance.getGeneralInfo().getSavedDeviceAlgorithm() == 1
				&& getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
				&& !hasPermission(Manifest.permission.READ_PHONE_STATE))
		{
			mAskingPhonePermission = true;
			askPermission(Manifest.permission.READ_PHONE_STATE);
			return;
		}

		if (!errorDisplayed)
		{
			progressBar.setVisibility(View.VISIBLE);
			progressMessage.setText(getString(R.string.checking_resources));
			if (mChecker == null)
			{
				initChecker();
			}
			// Authorize is used when both credentials are non-empty; otherwise check() is used.
			if (!TextUtils.isEmpty(mUserName) && !TextUtils.isEmpty(mPassword))
			{
				mChecker.authorize(mUserName, mPassword, GApp.sInstance.getGeneralInfo().getSystemModel(), (Bundle) null);
			}
			else
			{
				mChecker.check();
			}
		}
	}

	private void initDeviceAuthorizationChecker()
	{
		// Creates the checker with overrides that finish this activity on cancel, send redirects
		// to the authorization screen, and route network failures and error dialogs through
		// handleError.
		mChecker = new DeviceAuthorizationChecker(this, true)
		{
			@Override
			public void cancel()
			{
				finish();
				super.cancel();
			}

			@Override
			protected void onAuthorizationRedirect(String url)
			{
				Intent myAuthIntent = GApp.sInstance.getPageController().getAuthorization();
				myAuthIntent.putExtra("SERVER_URL", url);
				startActivityForResult(myAuthIntent, ACTIVITY_CODE_AUTHORIZATION);
			}

			@Override
			protected boolean onNetworkCheckFailed()
			{
				return handleError();
			}

			private boolean handleError()
			{
				// With a server URL pending, failures are never absorbed, so the user sees the
				// real error for that server.
				if (!TextUtils.isEmpty(serverUrlParam)) //we are trying to register the offline server from link or settings
				{
					return false;
				}
				// Offline mode
				if (GApp.sInstance.getAppConfiguration().isOfflineMode() ||
						ServiceManager.getServicesCount() > 0)
				{
					// In offline mode, or when services are already registered, start-up continues
					// to the splash advertisement and the next screen, and the error is reported
					// as handled.
					checkSplashAdvertisement();
					return true;
				}
				return false;
			}

			@Override
			protected void showDeviceAuthorizationErrorDialog(boolean finish, String message)
			{
				// The error dialog is shown only when handleError did not continue start-up.
				if (!handleError())
				{

					super.showDeviceAuthorizationErrorDialog(finish, message);
				}
			}
		};

		if (!TextUtils.isEmpty(serverUrlParam))
		{
			mChecker.setServerUrl(serverUrlParam);
		}

		// When the checker shows a dialog, progress is hidden and the offline dialog is scheduled.
		mChecker.setOnDialogDisplayed(new BaseChecker.OnDialogDisplayed()
		{
			@Override
			public void onDialogDisplayed()
			{
				progressBar.setVisibility(View.GONE);
				progressMessage.setVisibility(View.GONE);
				createOffLineDialog();
			}
		});

		mChecker.setAuthorization(new DeviceAuthorizationChecker.OnAuthorization()
		{
			@Override
			public void onAuthorization(final boolean isAuthorized)
			{
				// After resources download, an authorized user gets a start screen from the
				// default_app_panel setting: 0 for Newsfeed, 1 for MyLibrary, 2 for LocalStore;
				// other values leave the saved start screen unchanged. The scanner is started
				// whether or not this activity is paused.
				downloadResources(new Runnable()
				{
					@Override
					public void run()
					{
						if (isAuthorized)
						{
							UserSettings userSettings = GApp.sInstance.getUserSettings();
							switch (GApp.sInstance.getAppConfiguration().readIntField(Main.this,
									R.integer.default_app_panel_newuser, "default_app_panel"))
							{
								case 0:
									userSettings.setStartActivity(Newsfeed.class.getName(), false);
									break;
								case 1:
									userSettings.setStartActivity(MyLibrary.class.getName(), false);
									break;
								case 2:
									userSettings.setStartActivity(LocalStore.class.getName(), false);
									break;
							}
						}

						if (!mPaused)
						{
							checkSplashAdvertisement();
						}

						GApp.sInstance.startScanner();
					}
				});
			}
		}).setPositiveResult(new BaseChecker.OnPositiveResult()
		{
			@Override
			public void onPositiveResult()
			{
				// A positive result skips the start-screen setup and only downloads resources
				// before continuing.
				downloadResources(new Runnable()
				{
					@Override
					public void run()
					{
						if (!mPaused)
						{
							checkSplashAdvertisement();
						}
					}
				});
			}
		}).setNegativeResult(new BaseChecker.OnNegativeResult()
		{
			@Override
			public void onNegativeResult()
			{
				finish();
			}
		})
				.setNegativeResultMessage(
						getResources().getString(R.string.dlg_authorization_required));
	}

	/**
	 * Apply access token from deep link or the previously saved access token.
	 */

	private void applyRadiantAccess()
	{
		// Falls back to a token saved in the custom user settings when no deep link token was
		// given.
		if (TextUtils.isEmpty(radiantAccessToken))
		{
			//Check previous access token
			radiantAccessToken = GApp.sInstance.getUserSettings().getCustom()
					.getString("radiantAccessToken", radiantAccessToken);
		}
		if (!TextUtils.isEmpty(radiantAccessToken))
		{
			// Runs on the thread pool; after the gifted-access request and the hotzone state
			// refresh, the saved token is removed from settings.
			GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("applyRadiantAccess")
			{
				@Override
				public void run()
				{
					PRRequests.manageGiftedAccess("jwt", radiantAccessToken);

					GApp.sInstance.getHotzoneController().getState();

					GApp.sInstance.getUserSettings().getCustom().edit().remove("radiantAccessToken").apply();
				}
			});
		}
	}

	private void downloadResources(final Runnable runnable)
	{
		// The token and the social network list are started first and are not waited on.
		applyRadiantAccess();

		if (GApp.sInstance.getAppConfiguration().isSocialSigninEnabled())
		{
			GApp.sInstance.getSocialSignInManager().loadEnabledNetworks();
		}

		// debounce drops progress updates followed by another within 1000 ms, so the label changes
		// only when progress pauses.
		mSubscriptions.add(GApp.sInstance.getResourceUrlDownloader().download(true)
				.debounce(1000, TimeUnit.MILLISECONDS)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<ResourceUrlDownloader.Progress>()
				{
					@Override
					public void onCompleted()
					{
						//Ensure all resources downloaded
						if (!GApp.sInstance.getResourceUrlDownloader().isDownloadedAll(true))
						{
							retryCancel();
						}
						else
						{
							runnable.run();
						}
					}

					@Override
					public void onError(Throwable e)
					{
						// Download errors go to the activity's own onError, which shows a retry
						// dialog.
						Main.this.onError(e);
					}

					@Override
					public void onNext(ResourceUrlDownloader.Progress progress)
					{
						Main.this.onProgress(progress.current, progress.total);
					}

				}));
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Stops network callbacks while paused; mPaused stops the offline dialog and the splash
		// advertisement step from starting.
		NetworkConnectionManager.removeListener(this);
		mPaused = true;
	}

	/**
	 * Splash advertisement is a hacking ad that splash screen is show while
	 * loading web view with the ad html
	 */
	protected void checkSplashAdvertisement()
	{
		// Returns at once while a check is in progress. With ads disabled or no network it goes
		// straight to the next screen. Otherwise the advertisement is fetched on a worker thread
		// and the result is handled on the UI thread.
		if (mSplashAdvertisementLoading)
		{
			return;
		}
		mSplashAdvertisementLoading = true;

		if (!GApp.sInstance.getAppConfiguration().isAdvertisementDisplayEnabled()
				|| !NetworkConnectionManager.isNetworkAvailable())
		{
			mSplashAdvertisementLoading = false;
			gotoNextActivity();
			return;
		}

		GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("Main -> Load splash screen advertisement")
		{
			@Override
			public void run()
			{
				try
				{
					List<AdvertisementItem> items = PRRequests.getSplashScreenAdvertisement(
							ServiceManager.getPrimaryService());
					// Only the first item is used; a request exception is logged and leaves the
					// item as it was.
					if (items.size() > 0)
					{
						mSplashAdvertisementItem = items.get(0);
					}

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						if (mSplashAdvertisementItem == null)
						{
							mSplashAdvertisementLoading = false;
							gotoNextActivity();
						}
						else
						{
							// The advertisement WebView replaces the whole layout, and the next
							// screen opens after the ad's duration has passed.
							final WebView advertisement = new WebView(Main.this);
							advertisement.loadUrl(mSplashAdvertisementItem.getUrl());
							advertisement.setWebViewClient(new WebViewClient()
							{
								// onPageFinished can fire more than once, for example on
								// redirects; this flag keeps it to a single timer.
								private boolean mPageFinished;

								@Override
								public boolean shouldOverrideUrlLoading(WebView view, String url)
								{
									// Returning false keeps navigation inside this WebView.
									return false;
								}

								@Override
								public void onPageFinished(WebView view, String url)
								{
									super.onPageFinished(view, url);
									if (mPageFinished)
									{
										return;
									}
									mPageFinished = true;
									TimerTask task = new TimerTask()
									{
										@Override
										public void run()
										{
											if (!isFinishing())
											{
												// TimerTask runs on a timer thread, so the step back
												// to the UI thread is posted through the view.
												advertisement.post(new Runnable()
												{
													@Override
													public void run()
													{
														mSplashAdvertisementLoading = false;
														gotoNextActivity();
													}
												});
											}
										}
									};
									// Duration is in seconds; "5" waits 5000 ms, and an
									// unparseable value gives 0, so the next screen opens at once.
									new Timer().schedule(task,
											Extensions.tryParse(mSplashAdvertisementItem.getDuration(), 0) * 1000);
								}
							});
							setContentView(advertisement);
						}
					}
				});
			}
		});
	}

	protected void gotoNextActivity()
	{

		progressMessage.setText(null);

		// Iterates over a copy so that commands can be removed from the shared list inside the
		// loop. Each Action command is read as a deep link, and a later one can replace
		// mNextActivity set by an earlier one; other command types stay in the list.
		for (HttpRequestHelper.NDCommand cmd : new LinkedList<HttpRequestHelper.NDCommand>(HttpRequestHelper.getCommands()))
		{
			if (cmd.Name == HttpRequestHelper.NDCommand.Type.Action)
			{
				mDeepCommandUri = Uri.parse(cmd.Data);
				readDeepCommandInternal();
				HttpRequestHelper.getCommands().remove(cmd);
			}
		}

		GApp.sInstance.getReadingMapService().sendOfflineStatistics();

		// Background refreshes are started here and not waited on.
		GApp.sInstance.getResourceUrlDownloader().downloadAsync(false);
		GApp.sInstance.getMyLibraryCatalog().getMessagesAsync();

		Intent startIntent = null;

		if (mNextActivity != null)
		{
			// The authorization screen is started for a result so this activity stays to receive
			// it; any other deep link screen is started and this activity finishes.
			if (GApp.sInstance.getPageController().getAuthorization().getComponent().equals(
					mNextActivity.getComponent()))
			{

				startActivityForResult(mNextActivity, ACTIVITY_CODE_AUTHORIZATION);
			}
			else
			{
				startActivity(mNextActivity);
				finish();
			}
			mNextActivity = null;
			return;
		}
		// Without a network, the library is the start screen and the saved choice is ignored.
		if (!NetworkConnectionManager.isNetworkAvailable())
		{
			startIntent = GApp.sInstance.getPageController().getMyLibrary();
		}
		else
		{
			String startActivityClassName = GApp.sInstance.getUserSettings().getStartActivity();
			// An intent extra may override the saved start screen, but only with a name
			// isAllowedStartActivity accepts; the extra is removed so that a later call does not
			// use it again.
			if (getIntent().hasExtra("next_activity_class_name"))
			{
				String requestedClassName = getIntent().getStringExtra("next_activity_class_name");
				getIntent().removeExtra("next_activity_class_name");
				if (isAllowedStartActivity(requestedClassName))
				{
					startActivityClassName = requestedClassName;
				}
			}
			if (!TextUtils.isEmpty(startActivityClassName))
			{
				try
				{
					startIntent = selectStartActivity(startActivityClassName);

					if (getIntent() != null && getIntent().getExtras() != null)
					{
						// All extras of the launching intent are passed on to the start screen.
						startIntent.putExtras(getIntent().getExtras());
					}

					if (startIntent.getComponent().equals(
							GApp.sInstance.getPageController().getNewsfeed(ArticleHtmlController.Mode.TopNews).getComponent()))
					{

						// The top news screen is swapped for the library when offline content is
						// available or the news feed is disabled.
						boolean hasTopNews = GApp.sInstance.getServiceReachability().isOfflineAvailable()
								|| !GApp.sInstance.getAppConfiguration().isNewsfeedEnabled();

						if (hasTopNews)
							startIntent = GApp.sInstance.getPageController().getMyLibrary();
					}

					// Runs after the news feed swap, so a swapped-in library with no items moves
					// on to the local store.
					if (startIntent.getComponent().equals(GApp.sInstance.getPageController().getMyLibrary().getComponent())
							&& GApp.sInstance.getMyLibraryCatalog().getItemsCount(false) == 0)
					{
						startIntent = GApp.sInstance.getPageController().getLocalStore();
					}
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
			if (startIntent == null)
			{
				startIntent = GApp.sInstance.getPageController().getMyLibrary();
			}
		}

		long workingTime = System.currentTimeMillis() - mStarted;

		// The news feed opens without a transition animation.
		if (startIntent.getComponent().equals(GApp.sInstance.getPageController().getNewsfeed(ArticleHtmlController.Mode.TopNews).getComponent()))
		{
			startIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			overridePendingTransition(0, 0);
		}

		// Waits out the rest of the minimum delay; with 1500 ms elapsed, the next screen opens
		// 2500 ms later.
		if (workingTime < START_ACTIVITY_DELAY)
		{
			progressBar.setVisibility(View.GONE);
			final Intent finalResult = startIntent;
			HandlerHolder.getHandler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					startActivity(finalResult);
					finish();
				}
			}, START_ACTIVITY_DELAY - workingTime);
		}
		else
		{
			startActivity(startIntent);
			finish();
		}
	}

	private static boolean isAllowedStartActivity(String className)
	{
		// MyLibrary and Newsfeed must match exactly; LocalStore is matched by prefix so that a
		// "|Mode" suffix is allowed. Null is rejected.
		return className != null && (className.equals(MyLibrary.class.getName())
				|| className.startsWith(LocalStore.class.getName())
				|| className.equals(Newsfeed.class.getName()));
	}

	/**
	 * Maps a class name to an intent. Any other name is loaded with Class.forName and throws
	 * ClassNotFoundException when unknown.
	 */
	protected Intent selectStartActivity(String callClassName) throws ClassNotFoundException
	{
		Intent startIntent;
		if (callClassName.equals(MyLibrary.class.getName()))
		{
			startIntent = GApp.sInstance.getPageController().getMyLibrary();
		}
		else if (callClassName.startsWith(LocalStore.class.getName()))
		{
			startIntent = GApp.sInstance.getPageController().getLocalStore();
			if (callClassName.contains("|"))
			{
				// The text after the last "|" must exactly match a NewspaperFilter.Mode constant
				// name, otherwise Enum.valueOf throws IllegalArgumentException; "…LocalStore|X"
				// selects mode X.
				int index = callClassName.lastIndexOf("|") + 1;
				NewspaperFilter.Mode mode = Enum.valueOf(NewspaperFilter.Mode.class,
						callClassName.substring(index));
				startIntent.putExtra("filter", new NewspaperFilter(mode));
			}
		}
		else if (callClassName.equals(Newsfeed.class.getName()))
		{
			startIntent = GApp.sInstance.getPageController().getNewsfeed(ArticleHtmlController.Mode.TopNews);
		}
		else
		{
			startIntent = new Intent(GApp.sInstance, Class.forName(callClassName));
		}
		return startIntent;
	}

	/**
	 * Shows the failure with a retry option. errorDisplayed blocks invokeRunner until a button,
	 * cancel or dismiss clears it. Retry runs invokeRunner again, while cancel or back finishes
	 * the activity.
	 */
	private void onError(Throwable error)
	{
		progressBar.setVisibility(View.GONE);
		progressMessage.setVisibility(View.GONE);
		if (isFinishing())
		{
			return;
		}
		errorDisplayed = true;
		GApp.sInstance.getAnalyticsTracker().event("Start up error", "ResourceUrlDownloader",
				error.toString(), -1);
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(TextUtils.isEmpty(error.getLocalizedMessage())
						? error.toString()
						: error.getLocalizedMessage())
				.setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						errorDisplayed = false;
						finish();
					}
				})
				.setPositiveButton(GApp.sInstance.getString(R.string.btn_retry), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						errorDisplayed = false;
						dialog.dismiss();
						invokeRunner();
					}
				})
				.setNegativeButton(GApp.sInstance.getString(R.string.btn_cancel), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						errorDisplayed = false;
						dialog.dismiss();
						finish();
					}
				})
				.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				errorDisplayed = false;
			}
		});
		dialog.show();
	}

	/**
	 * Shows download progress as formatted byte sizes, current out of total.
	 */
	private void onProgress(long current, long total)
	{
		progressMessage.setText(
				GApp.sInstance.getString(R.string.downloding_fs, FileUtil.formatBytes(current),
						FileUtil.formatBytes(total)));
	}

	/**
	 * Same dialog flow as onError, but with a fixed connection message, for a download that
	 * completed with resources still missing.
	 */
	private void retryCancel()
	{
		progressBar.setVisibility(View.GONE);
		progressMessage.setVisibility(View.GONE);
		if (isFinishing())
		{
			return;
		}
		errorDisplayed = true;
		GApp.sInstance.getAnalyticsTracker().event("Start up error", "ResourceUrlDownloader",
				"isDownloadedAll() = "
						+ String.valueOf(GApp.sInstance.getResourceUrlDownloader().isDownloadedAll(true)), 0);
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(GApp.sInstance.getString(R.string.error_connection))
				.setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						errorDisplayed = false;
						finish();
					}
				})
				.setPositiveButton(GApp.sInstance.getString(R.string.btn_retry), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						errorDisplayed = false;
						dialog.dismiss();
						invokeRunner();
					}
				})
				.setNegativeButton(GApp.sInstance.getString(R.string.btn_cancel), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						errorDisplayed = false;
						dialog.dismiss();
						finish();
					}
				})
				.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				errorDisplayed = false;
			}
		});
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == ACTIVITY_CODE_AUTHORIZATION)
		{
			if (resultCode != Activity.RESULT_OK)
			{
				finish();
			}
		}
		else if (requestCode == ACTIVITY_CODE_BLUETOOTH)
		{
			// No request with this code is started here; a result for it only clears the
			// permission flag.
			mAskingPhonePermission = false;
		}
	}

	@Override
	public void onChanged(boolean isNetworkAvailable)
	{
		// Reads the current network state rather than the argument, and retries the gate when a
		// connection is available.
		if (NetworkConnectionManager.isNetworkAvailable())
		{
			invokeRunner();
		}
	}
}
