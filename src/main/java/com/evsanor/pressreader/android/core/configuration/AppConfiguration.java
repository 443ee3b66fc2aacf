/*
 * Holds the app's feature flags, display settings and third-party app ids and secrets. They are
 * built at construction from Android resources and can be overridden by a server-supplied config.
 * The constructor runs initOnlineParams first, then reads the resource-only values and derives the
 * view flags from the offline flag and device checks. loadWebConfig fetches "get-config" and
 * rewrites a local XML file when the server copy is newer, missing locally or marked mandatory; it
 * then loads that file into mOnlineConfig and reruns initOnlineParams, so the read*Field helpers
 * prefer the online strings. Other values are fixed constants or are changed by the setters at
 * runtime.
 */
package com.evsanor.pressreader.android.core.configuration;

import android.content.Context;
import android.content.res.Configuration;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.logger.Timber;
import com.evsanor.pressreader.android.core.net.HttpRequestHelper;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.core.utils.XmlHelper;
import com.evsanor.pressreader.android.core.utils.XmlNode;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class AppConfiguration {

    public static final boolean THUMBCLICK_STORE_MAIN_PROGRESSIVE = false;
    public static final boolean THUMBCLICK_ORDER_MAIN_PROGRESSIVE = true;
    public static final boolean THUMBCLICK_ORDER_SUPPLEMENT_PROGRESSIVE = false;

    private String mAppName;
    private String mAppLabel;
    private String mInstapaperAppId;
    private String mInstapaperAppSecret;
    private String mEvernoteAppId;
    private String mEvernoteAppSecret;
    private boolean mIsOfflineMode;
    private boolean mIsCommentsEnabled;
    private boolean mSmartFlowEnabled;
    private boolean mSmartSearchEnabled;
    private boolean mNewsfeedEnabled;
    private boolean mBookmarksEnabled;
    private boolean mMonitorsEnabled;
    private int myLibraryDefaultSortMode;
    private int mIssueBalanceAlert;
    private int mMinArticleLength;
    private boolean mShowTrialAlert;
    private boolean mHotSpotMapEnabled;
    private boolean mAdvertisementDisplay;
    private boolean mSdkMode;
    private boolean mSdkAllowAddAccount;
    private boolean mSdkDisableSuggestInstallPressReader;
    private boolean mOpinionTrendsEnabled;
    private boolean mOpinionEnabled;
    private boolean mHideSharing;
    private boolean mVoteEnabled;
    private boolean mEnableGoogleAnalytics;
    private String mGoogleAnalyticsWebId;
    private String mPrefFeedbackEmail;
    private String[] mCatalogHubSectionsOrder;
    private int mDefaultAppPanel;
    private boolean mShowContentSizeWarningMessage;
    private boolean mEnableSocialSignin;
    protected String mTweeterAppSecret;
    protected String mTweeterAppId;
    protected String mFacebookAppSecret;
    protected String mFacebookAppId;
    /**
     * Key in the custom user settings under which the version of the written config file is
     * stored; getConfigVersion reads it back, and loadWebConfig updates it only after a successful
     * write.
     */
    protected static String CURRENT_CONFIG_VERSION = "current_config_version";
    private boolean mIsGooglePlayEnabled;
    private boolean mHelpEnabled;
    private boolean mBeaconSupported;
    private boolean mAddWatermark;
    private boolean mGeofencingSupported;

    /**
     * Downloaded config entries keyed by their lowercased name attribute; each read*Field helper
     * checks this map before falling back to the resource. It stays empty until loadWebConfig runs
     * readConfigValues, so every read made during construction comes from resources.
     */
    final HashMap<String, String> mOnlineConfig = new HashMap<String, String>();
    private boolean mShowExitButton;
    private boolean mUserChannelEnabled;
    private boolean mForceWakeLock;
    /**
     * Volatile, so a text set by setExitButtonText on one thread is seen by readers on another.
     */
    private volatile String mExitButtonText;

    public AppConfiguration() {
        // Runs before anything else, while mOnlineConfig is still empty, so every value it sets
        // here comes from the resource ids.
        initOnlineParams();

        Context context = GApp.sInstance;

        // These resource-only values are read straight from resources; loadWebConfig never
        // recomputes them, so server entries do not affect them.
        mShowExitButton = context.getResources().getBoolean(R.bool.sdk_exit_button);
        mExitButtonText = context.getResources().getString(R.string.sdk_exit_button_text);
        mAppName = context.getString(R.string.app_name);
        mAppLabel = context.getString(R.string.app_label);
        mShowTrialAlert = context.getResources().getBoolean(R.bool.show_trial_alert);
        // Read through readBooleanField; the help flag and the view flags depend on it, so it must
        // be assigned before them.
        mIsOfflineMode = readBooleanField(context, R.string.offline_mode, "offline_mode");
        // Boolean.parseBoolean gives true only for "true" in any case, so any other resource text
        // disables help; offline mode disables it regardless.
        mHelpEnabled = !mIsOfflineMode && Boolean.parseBoolean(context.getString(R.string.help_enabled));
        // The view flags read mIsOfflineMode too.
        initOnlineViewEnabledFlags();

        // SDK values come only from resources here; the setters further down can change them at
        // runtime.
        mSdkMode = context.getResources().getBoolean(R.bool.sdk_mode);
        mSdkAllowAddAccount = context.getResources().getBoolean(R.bool.sdk_allow_add_account);
        mSdkDisableSuggestInstallPressReader = context.getResources().getBoolean(R.bool.sdk_disable_suggest_install_pressreader);

        mShowContentSizeWarningMessage = Boolean.parseBoolean(context.getString(R.string.show_content_size_warning));

        // TextUtils.split on "," keeps the given order, e.g. "a,b,c" becomes three entries in that
        // order; an empty resource gives an empty array.
        mCatalogHubSectionsOrder = TextUtils.split(context.getString(R.string.catalog_hub_sections_order), ",");
        mDefaultAppPanel = context.getResources().getInteger(R.integer.default_app_panel);

        mEnableSocialSignin = Boolean.parseBoolean(context.getResources().getString(R.string.enable_social_signin));
        
    }

    /**
     * Each value comes from mOnlineConfig when its key is present, otherwise from the matching
     * resource. loadWebConfig calls this again after loading the file, so these fields, unlike the
     * ones set directly in the constructor, pick up server values. It is protected, so a subclass
     * can extend the set of fields read.
     */
    protected void initOnlineParams() {
        Context context = GApp.sInstance;
        mFacebookAppId = readStringField(context, R.string.facebook_app_id, "facebook_app_id");
        mFacebookAppSecret = readStringField(context, R.string.facebook_app_secret, "facebook_app_secret");
        mTweeterAppId = readStringField(context, R.string.tweeter_app_id, "tweeter_app_id");
        mTweeterAppSecret = readStringField(context, R.string.tweeter_app_secret, "tweeter_app_secret");
        mInstapaperAppId = readStringField(context, R.string.instapaper_app_id, "instapaper_app_id");
        mInstapaperAppSecret = readStringField(context, R.string.instapaper_app_secret, "instapaper_app_secret");
        mEvernoteAppId = readStringField(context, R.string.evernote_app_id, "evernote_app_id");
        mEvernoteAppSecret = readStringField(context, R.string.evernote_app_secret, "evernote_app_secret");

        // readIntField passes -1 as the fallback to Extensions.tryParse for these three numbers.
        mMinArticleLength = readIntField(context, R.string.min_article_length, "min_article_length");
        myLibraryDefaultSortMode = readIntField(context, R.string.mylibrary_sort_mode, "mylibrary_sort_mode");
        mIssueBalanceAlert = readIntField(context, R.string.issue_balance_alert, "issue_balance_alert");
        mPrefFeedbackEmail = readStringField(context, R.string.pref_feedback_email, "pref_feedback_email");
        mAdvertisementDisplay = readBooleanField(context,  R.string.advertisement_display_support, "advertisement_display_support");
        mEnableGoogleAnalytics = readBooleanField(context,  R.string.enable_google_analytics, "enable_google_analytics");
        mGoogleAnalyticsWebId = readStringField(context,  R.string.enable_google_analytics_web_id, "enable_google_analytics_web_id");
        // Needs both the configured flag and a SUCCESS result from the Play services availability
        // check, so a device without a usable Play services install reports false even when config
        // enables it.
        mIsGooglePlayEnabled = readBooleanField(GApp.sInstance,  R.string.enable_google_play, "enable_google_play") && GooglePlayServicesUtil.isGooglePlayServicesAvailable(GApp.sInstance) == ConnectionResult.SUCCESS;

        mBeaconSupported= readBooleanField(context,  R.string.enable_beacon_support, "enable_beacon_support");
        mGeofencingSupported= readBooleanField(context,  R.string.enable_geofencing_support, "enable_geofencing_support");
        mAddWatermark = readBooleanField(context,  R.string.enable_watermarks, "enable_watermarks");

        mHideSharing = readBooleanField(context,  R.string.hide_sharing, "hide_sharing");
        mVoteEnabled = readBooleanField(context,  R.string.vote_enabled, "vote_enabled");
        mIsCommentsEnabled = readBooleanField(context,  R.string.comments_enabled, "comments_enabled");
    }

    public String getAppName() {
        return mAppName;
    }

    public String getAppLabel() {
        return mAppLabel;
    }

    public boolean isOfflineMode() {
        return mIsOfflineMode;
    }

    public String getFacebookAppId() {
        return mFacebookAppId;
    }

    public String getFacebookAppSecret() {
        return mFacebookAppSecret;
    }

    public String getTweeterAppId() {
        return mTweeterAppId;
    }

    public String getTweeterAppSecret() {
        return mTweeterAppSecret;
    }

    public String getInstapaperAppId() {
        return mInstapaperAppId;
    }

    public String getInstapaperAppSecret() {
        return mInstapaperAppSecret;
    }

    public String getEvernoteAppId() {
        return mEvernoteAppId;
    }

    public String getEvernoteAppSecret() {
        return mEvernoteAppSecret;
    }

    public boolean isCommentsEnabled() {
        // Comments count only while smart flow is on; e.g. comments_enabled true with
        // smart_flow_enabled false gives false.
        return isSmartFlowEnabled() && mIsCommentsEnabled;
    }

    public boolean isSmartFlowEnabled() {
        return mSmartFlowEnabled;
    }

    /**
     * Recomputes the view flags from resources only, never from mOnlineConfig, and from the
     * current offline flag. Every flag except smart flow is forced off in offline mode. Newsfeed
     * and monitors also need GlobalConfiguration.SCREEN_SIZE to be at least
     * SCREENLAYOUT_SIZE_LARGE, so a normal-size screen gets them off. The hotspot map and opinion
     * trends also need Play services to report SUCCESS.
     */
    public void initOnlineViewEnabledFlags() {
        mSmartFlowEnabled = Boolean.parseBoolean(GApp.sInstance.getString(R.string.smart_flow_enabled));
        mSmartSearchEnabled = Boolean.parseBoolean(GApp.sInstance.getString(R.string.smart_search_enabled)) && !isOfflineMode();
        mUserChannelEnabled = Boolean.parseBoolean(GApp.sInstance.getString(R.string.user_channel_enabled)) && !isOfflineMode();
        mNewsfeedEnabled = Boolean.parseBoolean(GApp.sInstance.getString(R.string.newsfeed_enabled)) && !isOfflineMode() && GlobalConfiguration.SCREEN_SIZE >=  Configuration.SCREENLAYOUT_SIZE_LARGE;
        mBookmarksEnabled = Boolean.parseBoolean(GApp.sInstance.getString(R.string.bookmarks_enabled)) && !isOfflineMode();
        mMonitorsEnabled = Boolean.parseBoolean(GApp.sInstance.getString(R.string.monitors_enabled)) && !isOfflineMode() && GlobalConfiguration.SCREEN_SIZE >=  Configuration.SCREENLAYOUT_SIZE_LARGE;
        mHotSpotMapEnabled = Boolean.parseBoolean(GApp.sInstance.getString(R.string.hotspothub_enabled)) && !isOfflineMode() && GooglePlayServicesUtil.isGooglePlayServicesAvailable(GApp.sInstance) == ConnectionResult.SUCCESS;
        // Opinion depends on mSmartFlowEnabled, so it must be assigned after it; trends need the
        // opinion resource as well as their own resource.
        mOpinionEnabled = mSmartFlowEnabled && GApp.sInstance.getResources().getBoolean(R.bool.opinion_enabled) && !isOfflineMode();
        mOpinionTrendsEnabled = mSmartFlowEnabled && GApp.sInstance.getResources().getBoolean(R.bool.opinion_enabled) && GApp.sInstance.getResources().getBoolean(R.bool.opinion_trends_enabled) && !isOfflineMode() && GooglePlayServicesUtil.isGooglePlayServicesAvailable(GApp.sInstance) == ConnectionResult.SUCCESS;
    }

    public int getMinArticleWidth() {
        return mMinArticleLength;
    }

    public boolean isSmartSearchEnabled() {
        return mSmartSearchEnabled;
    }

    public boolean isNewsfeedEnabled() {
        return mNewsfeedEnabled;
    }
    
    public boolean isHelpEnabled() {
        return mHelpEnabled;
    }

    public boolean isBookmarksEnabled() {
        return mBookmarksEnabled;
    }
    
    public boolean isMonitorsEnabled() {
        return mMonitorsEnabled;
    }

    public int getMyLibraryDefaultSortMode() {
        return myLibraryDefaultSortMode;
    }


    public int getIssueBalanceAlert() {
        return mIssueBalanceAlert;
    }

    public boolean isShowTrialAlert() {
        return mShowTrialAlert;
    }

    public boolean isHotSpotMapEnabled() {
        return mHotSpotMapEnabled;
    }

    public boolean isAdvertisementDisplayEnabled() {
        return mAdvertisementDisplay;
    }

    public boolean isSdkMode() {
        return mSdkMode;
    }

    public boolean isSdkAllowAddAccount() {
        // In offline mode adding an account is never allowed, and outside SDK mode it always is;
        // in SDK mode it follows mSdkAllowAddAccount. E.g. online with sdk mode true and allow
        // false gives false.
        return !isOfflineMode() && (!mSdkMode || mSdkAllowAddAccount);
    }

    public void setSdkAllowAddAccount(boolean sdkAllowAddAccount) {
        mSdkAllowAddAccount = sdkAllowAddAccount;
    }

    public boolean isSdkDisableSuggestInstallPressReader() {
        return mSdkDisableSuggestInstallPressReader;
    }

    public boolean isOpinionTrends() {
        return mOpinionTrendsEnabled;
    }

    public boolean isOpinionEnabled() {
        return mOpinionEnabled;
    }

    public boolean isHideSharing() {
        return mHideSharing;
    }

    public boolean isVoteEnabled() {
        return mVoteEnabled;
    }

    public boolean isEnableGoogleAnalytics() {
        return mEnableGoogleAnalytics;
    }

    public String getGoogleAnalyticsWebId() {
        return mGoogleAnalyticsWebId;
    }

    public String getPrefFeedbackEmail() {
        return mPrefFeedbackEmail;
    }

    /**
     * Fixed result with no resource or online lookup; being static, it cannot be replaced by
     * overriding, unlike the instance constants.
     */
    public static boolean isSignalRDisabled() {
        return true;
    }

    public boolean isHideRegister() {
        return false;
    }

    public String[] getCatalogHubSectionsOrder() {
        return mCatalogHubSectionsOrder;
    }
    
    public boolean isShowContentSizeWarningMessage() {
        return mShowContentSizeWarningMessage;
    }

    public int getDefaultAppPanel() {
        return mDefaultAppPanel;
    }

    public boolean isGooglePlayEnabled() {
        return mIsGooglePlayEnabled;
    }

    public void loadWebConfigAsync() {
        // Runs loadWebConfig on the app's thread pool, so the network request and the file write
        // stay off the calling thread; the tag only names the task.
        GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("RuntimeAppConfiguration load") {

            @Override
            public void run() {
                loadWebConfig();
            }

        });
    }

    public void loadWebConfig() {
        HttpRequestHelper request = new HttpRequestHelper("get-config");
        final StringBuilder body = new StringBuilder();
        // The holders let the anonymous listeners share mutable state with this method;
        // currentAttribute carries the name from the start callback to the text callback of the
        // same element.
        final NDWrapper<String> currentAttribute = new NDWrapper<String>();
        final NDWrapper<Integer> newConfigVersion = new NDWrapper<Integer>();
        final NDWrapper<Boolean> isMandatoryUpdate = new NDWrapper<Boolean>();
        request.getResponseElement().getChild("string").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String newValue) {
                // Rebuilds each string element with its text XML-encoded, so readConfigValues can
                // parse the saved file again; every element is kept, including config_version.
                body.append(String.format("<string name=\"%1$s\">%2$s</string>", currentAttribute.value, XmlHelper.XmlEncode(newValue)));
                if ("config_version".equals(currentAttribute.value)) {
                    // 0 is passed as the default to Extensions.tryParse for the version text.
                    newConfigVersion.value = Extensions.tryParse(newValue, 0);
                } else if ("IsMandatoryUpdate".equals(currentAttribute.value)) {
                    isMandatoryUpdate.value = Extensions.tryParse(newValue, false);
                }
            }
        });
        request.getResponseElement().getChild("string").setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // The start callback fires before the element's end-text callback, so the name is
                // in place when end reads it.
                currentAttribute.value = attributes.getValue("name");
            }
        });

        try {
            // Reset before sending because the listeners only assign when the response contains
            // the matching element; with no config_version in the response, the value stays -1.
            newConfigVersion.value = -1;
            isMandatoryUpdate.value = false;
            request.sendRequest(ServiceManager.getPrimaryService());
            // Rewrites when the local file is missing, the server marks the update mandatory, or
            // its version is greater than the stored one. E.g. stored 3 and server 4 writes the
            // file, while server 3 keeps the old one. With the file deleted, getConfigVersion
            // gives -1, so any version of 0 or more counts as newer.
            boolean needToUpdateConfig = !getConfigFile().exists() || isMandatoryUpdate.value || newConfigVersion.value > getConfigVersion();
            Timber.d("App Config", "need to update mOnlineConfig : " + needToUpdateConfig);
            if (needToUpdateConfig) {
                FileWriter writer = null;
                try {
                    writer = new FileWriter(getConfigFile());
                    writer.write(String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><resources>%s</resources>", body.toString()));
                    // The version is saved only after write returns; if writing throws, the catch
                    // skips this line, and the next run still compares against the old version.
                    GApp.sInstance.getUserSettings().getCustom().edit().putInt(CURRENT_CONFIG_VERSION, newConfigVersion.value).commit();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (writer != null)
                        writer.close();
                }
            }

            // Runs whether or not a rewrite happened, so an existing file is loaded even when the
            // server copy is not newer. initOnlineParams then reapplies its fields; the
            // constructor-only fields and the view flags are not recomputed.
            readConfigValues();
            initOnlineParams();

        } catch (Exception exc) {
            // If the request itself throws, the file, mOnlineConfig and all fields keep their
            // earlier values, because the reads above are skipped.
            exc.printStackTrace();
        }
    }

    private void readConfigValues() {
        File file = getConfigFile();
        // An absent or zero-length file is skipped, leaving mOnlineConfig as it was; entries are
        // only added or replaced, never cleared, so keys from an earlier load stay.
        if (file.exists() && file.length() > 0) {
            try {
                XmlNode parser = new XmlNode(file);
                for (XmlNode item : parser.getChildren()) {
                    // Names are lowercased so lookups with lowercase keys match whatever case the
                    // server used; e.g. IsMandatoryUpdate is stored as ismandatoryupdate.
                    mOnlineConfig.put(item.getAttribute("name").toLowerCase(), item.getValue());
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }

    public static File getConfigFile() {
        // Builds a new File object on each call; nothing is created on disk here.
        return new File(DataStorageHelper.getDataDir(true), "app_config.xml");
    }

    public int getConfigVersion() {
        // Reports -1 when the file is absent even if a version is stored, so deleting the file
        // alone makes loadWebConfig rewrite it.
        return getConfigFile().exists() ? GApp.sInstance.getUserSettings().getCustom().getInt(
                CURRENT_CONFIG_VERSION, -1) : -1;
    }

    public String readStringField(Context context, int id, String key) {
        // The check uses containsKey, so any key present in mOnlineConfig wins over the resource;
        // only an absent key falls back to it.
        return mOnlineConfig.containsKey(key) ? mOnlineConfig.get(key) : context.getString(id);
    }

    protected boolean readBooleanField(Context context, int id, String key) {
        // Online and resource text are parsed the same way, so any value other than "true" in any
        // case, such as "1" or "yes", reads as false.
        return Boolean.parseBoolean(mOnlineConfig.containsKey(key) ? mOnlineConfig.get(key) : context.getString(
                id));
    }

    public int readIntField(Context context, int id, String key) {
        // Uses the same lookup order as readStringField, then passes -1 as the fallback to
        // Extensions.tryParse.
        return Extensions.tryParse(mOnlineConfig.containsKey(key) ? mOnlineConfig.get(key) : context.getString(id), -1);
    }

    public boolean isSmartEdition() {
        // Fixed answers from here down to isUserIdPackageAppend; nothing in this class changes
        // them, but a subclass can override these instance methods.
        return false;
    }

    public boolean isRadioSupported() {
        return true;
    }

    public boolean isEnablePrintSubscriptions() {
        return false;
    }

    public boolean isSampleIssue(String issueId) {
        return false;
    }

    public boolean isSocialSigninEnabled() {
        return mEnableSocialSignin;
    }

    public boolean isUserIdPackageAppend() {
        return false;
    }

    public boolean isBeaconSupported() {
        return mBeaconSupported;
    }

    public boolean isAddWatermark() {
        return mAddWatermark;
    }

    public boolean isGeofencingSupported() {
        return mGeofencingSupported;
    }

    public void setSdkMode(boolean sdkMode) {
        mSdkMode = sdkMode;
    }

    public void setHideSharing(boolean hideSharing) {
        mHideSharing = hideSharing;
    }

    public void setVoteEnabled(boolean voteEnabled) {
        mVoteEnabled = voteEnabled;
    }

    public void setCommentsEnabled(boolean commentsEnabled) {
        mIsCommentsEnabled = commentsEnabled;
    }

    public void setBookmarksEnabled(boolean bookmarksEnabled) {
        mBookmarksEnabled = bookmarksEnabled;
    }
    
    public void setMonitorsEnabled(boolean bookmarksEnabled) {
        mMonitorsEnabled = bookmarksEnabled;
    }

    public void setExitButtonText(String text) {
        mExitButtonText = text;
        // Setting a text also forces the exit button on, whatever the sdk_exit_button resource
        // said.
        mShowExitButton = true;
    }

    public boolean isShowExitButton() {
        return mShowExitButton;
    }

    public String getExitButtonText() {
        return mExitButtonText;
    }

    public void setSdkDisableSuggestInstallPressReader(boolean sdkDisableSuggestInstallPressReader) {
        mSdkDisableSuggestInstallPressReader = sdkDisableSuggestInstallPressReader;
    }


    public boolean isUserChannelEnabled() {
        return mUserChannelEnabled;
    }

    public void setForceWakeLock(boolean isForceWaveLock) {
        mForceWakeLock = isForceWaveLock;
    }

    public boolean getForceWakeLock() {
        return mForceWakeLock;
    }

    public String getDatabaseName() {
        // Fixed name that is not read from resources or config; a subclass can override it.
        return "PressReader";
    }

}
