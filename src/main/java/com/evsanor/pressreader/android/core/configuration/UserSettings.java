/*
 * Keeps the user's app preferences in three private SharedPreferences stores: a main store named
 * after the app configuration's database name, a store for tip visibility, and a store for
 * per-catalog newspaper view state. The constructor reads several values once into fields, and
 * their getters return those cached copies; the matching setters update the field and write
 * through with apply(). Most other settings are read from the main store on every call. clear()
 * wipes all three stores and puts the cached fields back to their defaults, while init() adjusts
 * the rating state when the stored app version differs from the running one.
 */
package com.evsanor.pressreader.android.core.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.MyLibrary;
import com.evsanor.pressreader.android.Newsfeed;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.downloading.DownloadService;
import com.evsanor.pressreader.android.localstore.NewspapersBaseAdapter;
import com.evsanor.pressreader.android.opinion.OpinionController;

import java.io.File;
import java.util.List;

public class UserSettings {
    private static final String AUTO_DELIVERY = "auto_delivery";
    private static final String LOCAL_STORE_SORT = "localstore_sort";
    private static final String OPINIONS_SORT = "opinions_sort";
    private static final String CHECK_OLD_DATA_DIR = "check_old_data_dir";
    private static final String PUSH_ID = "push_id";

    private static final String SEND_CRASH_REPORT = "SEND_CRASH_REPORT";
    private static final String SEND_CRASH_REPORT_ASKED = "SEND_CRASH_REPORT_ASKED";
    private static final String PREF_SELECTED_DIR = "selected_dir";
    private static final String SHOW_ACCORDION_AUTO = "show_accordion_auto";
    private static final boolean SINGLE_TAP_ZOOM_DEFAULT = true;
    /**
     * Fixed once, when the class loads: the accordion opens automatically by default only on
     * screens whose size class is above SCREENLAYOUT_SIZE_LARGE.
     */
    private static final boolean SHOW_ACCORDION_DEFAULT = GlobalConfiguration.SCREEN_SIZE > Configuration.SCREENLAYOUT_SIZE_LARGE;
    public static final String DATA_ACCESS_WIFI = "data_access_wifi";
    /**
     * 60 * 1000 * 5 = 300000 ms, or 5 minutes. This equals the last entry of
     * POSTPONE_SLEEP_VALUES, so with the default getPostponeSleepIndex returns 5.
     */
    private static final long POSTPONE_SLEEP_DEFAULT = 60 * 1000 * 5;
    public static final String PREF_POSTPONE_SLEEP = "postpone_sleep";

    /**
     * Delays in milliseconds, where 0 means "use the system setting". getPostponeValues and
     * getPostponeSleepIndex both rely on this array order, so labels and indices stay aligned only
     * while the array is the single source.
     */
    public static final long[] POSTPONE_SLEEP_VALUES = {
            0,
            15 * 1000,// 15 sec
            30 * 1000,// 30 sec
            60 * 1000*1,// 1 min
            60 * 1000*2,// 2 min
            60 * 1000*5 //  5 min
    };

    public static final String MYLIBRARY_VIEW_MODE = "mylibrary_view_mode";
    public static final String LOCAL_STORE_VIEW_MODE = "local_store_view_mode";

    /**
     * Tip keys live in mprefTips, and a stored true hides the tip (see isShowTips).
     */
    public static final String TIP_ORDER_FAVORITES = "order_favorites_invisibility";
    public static final String TIP_SMARTFLOW_BOOKMARK = "smartflow_bookmark_invisibility";
    public static final String TIP_SMARTFLOW_EXPAND_GESTURES = "smartflow_expand_gestures_invisibility";
    public static final String TIP_SMARTFLOW_ACTION_MENU = "smartflow_action_menu_invisibility";
    public static final String TIP_SMARTFLOW_SWITCH_PAGE_VIEW = "smartflow_switch_pageview_invisibility";
    public static final String TIP_NATIVE_SMARTFLOW_SWITCH_PAGE_VIEW = "native_smartflow_switch_pageview_invisibility";
    public static final String TIP_ORDER_AUTODELIVERY = "order_autodelivery_invisibility";
    public static final String TIP_RADIO = "radio_popup_invisibility";
    public static final String TIP_NEWSPAPER_VIEW_HIGHLIGHT = "newspaper_view_highlight_invisibility";
    public static final String TIP_MY_LIBRARY_DETAILS_PURCHASE_ADVICE = "mylibrary_detailed_purchase_advice_invisibility";
    public static final String TIP_MY_LIBRARY_VIEW_MODES = "mylibrary_view_modes_invisibility";
    public static final String TIP_MY_LIBRARY_LEFT_PANEL = "mylibrary_left_panel_invisibility";
    public static final String TIP_LEFT_MENU_HOME_FEED = "left_menu_home_feed_invisibility";
    public static final String TIP_HOTSPOT_GENERAL = "hotspot_map_general";
    public static final String TIP_HOTSPOT_CURRENT_LOCATION = "hotspot_map_current_location";
    public static final String TIP_HOTSPOT_MAP_DISTANCE = "hotspot_map_distance";
    public static final String TIP_HOTSPOT_MAP_LIST_HEADER = "hotspot_map_list_header";
    //Local store tips
    public static final String TIP_LOCALSTORE_ACCORDION = "localstore_accordion_tools_invisibility";
    public static final String TIP_LOCALSTORE_BREADCRUMBS = "localstore_breadcrumbs";
    public static final String TIP_LOCALSTORE_FEATURED_DATE = "localstore_featured_date_tools_invisibility";
    public static final String TIP_LOCALSTORE_DETAILS = "localstore_tools_details_invisibility";
    public static final String TIP_LOCALSTORE_FREE = "localstore_free_tools_invisibility";

    public static final String NEWSFEED_DEFAULT_ASK = "user_start_activity_ask";
    public static final String PREF_RATE_ASK = "rate_ask";
    public static final String PREF_RATE_ASK_DATE = "rate_ask_date";
    public static final String PREF_PLAYBACK_RATE = "playback_rate";
    public static final String PREF_SHOW_HIGHLIGHT_FULL_SCREEN = "show_highlight_full_screen";
    /**
     * The three rating states are stored under PREF_RATE_ASK. When nothing is stored, readers
     * assume RATE_ASK_LATER.
     */
    public static final int RATE_DONE = 1;
    public static final int RATE_ASK_LATER = 2;
    public static final int RATE_DO_NO_ASK_ANYMORE = 3;

    /**
     * Main store, holding every setting that is not a tip or a per-catalog view flag.
     */
    protected final SharedPreferences mpref;
    protected final SharedPreferences mprefTips;
    /**
     * Keys here are "single_page_mode_cid" followed by a catalog id, and only true values are
     * kept.
     */
    protected final SharedPreferences mprefNewspaperView;
    private File mSelectedDir;
    /**
     * True when the app is built debuggable. It serves only as the default for isDebugMode and is
     * not reset by clear().
     */
    private boolean mDebug;
    private boolean mShowAccordionAutomatically;
    /**
     * Loaded lazily by getOpinionsSort. It stays null until that first call and goes back to null
     * after clear().
     */
    private OpinionController.SortType mOpinionsSortType;
    private boolean mShowHighlightFullScreen;
    private String mPushId;
    private long mPostponeSleep;
    private boolean mSingleTapZoom;

    public UserSettings() {
        // Bit test on the application flags: any build carrying FLAG_DEBUGGABLE yields true.
        mDebug = (GApp.sInstance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        mpref = GApp.sInstance.getSharedPreferences(GApp.sInstance.getAppConfiguration().getDatabaseName(), Context.MODE_PRIVATE);
        mprefTips = GApp.sInstance.getSharedPreferences("tips", Context.MODE_PRIVATE);
        mprefNewspaperView = GApp.sInstance.getSharedPreferences("newspaper_view", Context.MODE_PRIVATE);
        mShowHighlightFullScreen = mpref.getBoolean(PREF_SHOW_HIGHLIGHT_FULL_SCREEN, true);
        mPushId = mpref.getString(PUSH_ID, "");
        mPostponeSleep = mpref.getLong(PREF_POSTPONE_SLEEP, POSTPONE_SLEEP_DEFAULT);
        mSingleTapZoom = mpref.getBoolean("single_tap_zoom", SINGLE_TAP_ZOOM_DEFAULT);
        // A missing or empty path maps to a null directory, which mirrors setSelectedDir removing
        // the key when given null.
        String selectedDir = mpref.getString(PREF_SELECTED_DIR, "");
        mSelectedDir = TextUtils.isEmpty(selectedDir) ? null : new File(selectedDir);
        mShowAccordionAutomatically = mpref.getBoolean(SHOW_ACCORDION_AUTO, SHOW_ACCORDION_DEFAULT);
    }

    /**
     * If the stored "rate_version" differs from the running app version, the new version is
     * recorded. A user who had already rated (RATE_DONE) is then moved back to RATE_ASK_LATER so
     * the prompt can return for the new version. PREF_RATE_ASK_DATE is left alone, so
     * getNeedRateAsk still waits four days from the last setRateAsk.
     */
    public void init() {
        String app_version = GApp.sInstance.getGeneralInfo().getAppVersion();
        if (!app_version.equals(mpref.getString("rate_version", ""))){
            mpref.edit()
                    .putString("rate_version", app_version)
                    .apply();
            if (mpref.getInt(PREF_RATE_ASK, RATE_ASK_LATER) ==
                    RATE_DONE){
                mpref.edit()
                        .putInt(PREF_RATE_ASK, RATE_ASK_LATER)
                        .apply();
            }
        }
    }

    /**
     * Besides the main store, this also wipes the tips and newspaper-view stores. Each cached
     * field is then set to the same value the constructor would read from empty stores, so the
     * object stays consistent without being rebuilt.
     */
    public void clear(){
        mpref.edit()
                .clear()
                .apply();
        mprefTips.edit()
                .clear()
                .apply();
        mprefNewspaperView.edit()
                .clear()
                .apply();
        mShowHighlightFullScreen = true;
        mPostponeSleep = POSTPONE_SLEEP_DEFAULT;
        mSelectedDir = null;
        // With the cache null, the next getOpinionsSort rereads the now empty store and falls back
        // to TopGrowing.
        mOpinionsSortType = null;
        mPushId = "";
        mSingleTapZoom = SINGLE_TAP_ZOOM_DEFAULT;
        mShowAccordionAutomatically = SHOW_ACCORDION_DEFAULT;

    }

    /**
     * The sort order is resolved in three steps: the stored enum name, then the name in
     * R.string.local_store_sort_by, then Rate. For example, a stored "Foo" makes valueOf throw;
     * that is logged, and the resource value is tried next.
     */
    public NewspaperFilter.SortType getNewspaperSortType() {
        NewspaperFilter.SortType sortBy = null;
        if (mpref.contains(LOCAL_STORE_SORT)) {
            if (!TextUtils.isEmpty(mpref.getString(LOCAL_STORE_SORT, ""))) {
                try {
                    sortBy = NewspaperFilter.SortType.valueOf(mpref.getString(LOCAL_STORE_SORT, ""));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        if(sortBy == null) {
            try {
                sortBy = NewspaperFilter.SortType.valueOf(GApp.sInstance.getString(R.string.local_store_sort_by));
            }catch(Throwable e){
                e.printStackTrace();
            }
        }
        if(sortBy == null){
            sortBy = NewspaperFilter.SortType.Rate;
        }
        return sortBy;
    }

    /**
     * sortType must be non-null, because name() is called on it.
     */
    public void setNewspaperSortType(NewspaperFilter.SortType sortType) {
        mpref.edit()
                .putString(LOCAL_STORE_SORT, sortType.name())
                .apply();
    }

    /**
     * Hands out the main store itself. Writes made through it bypass the cached fields; a PUSH_ID
     * written here, for instance, is not seen by getPushId until a new UserSettings is built.
     */
    public SharedPreferences getCustom(){
        return mpref;
    }

    /**
     * Opens, or creates, any named private store through the application context.
     */
    public SharedPreferences getCustom(String name){
        return GApp.sInstance.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean isInternalStorageAvailable() {
        return mpref.getBoolean("PressReader.UseInternalMemory", false);
    }

    public void setInternalStorageAvailable(boolean internalStorageAvailable) {
        mpref.edit()
                .putBoolean("PressReader.UseInternalMemory", internalStorageAvailable)
                .apply();
    }

    /**
     * Defaults to true when nothing is stored. containsWifiOnly lets callers tell "unset" apart
     * from an explicit choice.
     */
    public boolean isWifiOnly() {
        return mpref.getBoolean(DATA_ACCESS_WIFI, true);
    }

    public void setWifiOnly(boolean wifiOnly) {
        mpref.edit()
                .putBoolean(DATA_ACCESS_WIFI, wifiOnly)
                .apply();
    }

    public boolean containsWifiOnly() {
        return mpref.contains(DATA_ACCESS_WIFI);
    }

    public boolean isSmartZoomEnabled() {
        return mpref.getBoolean("smart_zoom", true);
    }

    public void setSmartZoomEnabled(boolean enabled) {
        mpref.edit()
                .putBoolean("smart_zoom", enabled)
                .apply();
    }

    /**
     * Returns false whenever smart flow is disabled in the app configuration, whatever is stored.
     * Otherwise the stored value wins, and R.string.smart_flow_default is parsed with
     * Boolean.parseBoolean, which yields true only for "true" in any case.
     */
    public boolean isNewArticleView() {
        return GApp.sInstance.getAppConfiguration().isSmartFlowEnabled() && mpref.getBoolean("new_article_view", Boolean.parseBoolean(GApp.sInstance.getString(R.string.smart_flow_default)));
    }

    public void setNewArticleView(boolean value) {
        mpref.edit()
                .putBoolean("new_article_view", value)
                .apply();
    }
    public long getPostponeSleep(){
        return mPostponeSleep;
    }

    /**
     * Any long is accepted. A value not in POSTPONE_SLEEP_VALUES makes getPostponeSleepIndex
     * report index 0.
     */
    public void setPostponeSleep(long postponeSleep){
        mPostponeSleep = postponeSleep;
        // The literal "postpone_sleep" equals PREF_POSTPONE_SLEEP, so the constructor reads this
        // value back on the next launch.
        mpref.edit()
                .putLong("postpone_sleep", mPostponeSleep)
                .apply();

    }

    /**
     * Checks the raw key even when smart flow is off, so this can be true while isNewArticleView
     * returns false.
     */
    public boolean containsNewArticleView() {
        return mpref.contains("new_article_view");
    }

    public boolean isSingleTapToggleZoom() {
        return mSingleTapZoom;
    }

    public void setSingleTapToggleZoom(boolean isSingleTap) {
        mSingleTapZoom = isSingleTap;
        mpref.edit()
                .putBoolean("single_tap_zoom", mSingleTapZoom)
                .apply();
    }

    /**
     * Inverted storage: a stored true means the tip is hidden, and an absent key means it is
     * shown.
     */
    public boolean isShowTips(String name){
        return !mprefTips.getBoolean(name, false);
    }

    /**
     * Appends each tip in the array's order, skipping tips already in scheduledTips and tips
     * marked hidden. A null or empty array leaves the list unchanged. Visibility is checked on the
     * app-wide instance from GApp rather than on this object, and scheduledTips must be mutable.
     */
    public void loadTips(List<String> scheduledTips, String[] tips){
        if(tips != null && tips.length > 0){
            for(String tip : tips){
                if(!scheduledTips.contains(tip)){
                    if(GApp.sInstance.getUserSettings().isShowTips(tip)){
                        scheduledTips.add(tip);
                    }
                }
            }
        }
    }

    /**
     * The value is stored as given for each tip, so true hides them all. A null list does nothing.
     */
    public void setShowTips(List<String> tips, boolean value){
        if(tips != null){
            for(String tip : tips){
                setShowTips(tip, value);
            }
        }
    }

    /**
     * Passing true hides the tip. false is stored explicitly, and isShowTips treats it the same as
     * an absent key.
     */
    public void setShowTips(String tip, boolean value){
        mprefTips.edit()
                .putBoolean(tip, value)
                .apply();
    }

    /**
     * Removes every tip key at once, so all tips show again.
     */
    public void resetTips(){
        mprefTips.edit()
                .clear()
                .apply();
    }

    public boolean isAutoDelivery(){
        return mpref.getBoolean(AUTO_DELIVERY, false);
    }

    public boolean isShowAccordionAutomatically(){
        return mShowAccordionAutomatically;
    }

    public void setShowAccordionAutomatically(boolean showAutmatically){
        mShowAccordionAutomatically = showAutmatically;
        mpref.edit()
                .putBoolean(SHOW_ACCORDION_AUTO, mShowAccordionAutomatically)
                .apply();
    }

    /**
     * reset compares against the value stored before this call. A call that is not manual is
     * ignored once a value exists, unless that value was itself stored with the manual flag false.
     * For example, if the user manually turns delivery on, a later automatic false is dropped; on
     * a fresh install the first call is always written. Only a real change reschedules sync.
     */
    public void setAutoDelivery(boolean autoDelivery, boolean isManually) {
        boolean reset = isAutoDelivery() != autoDelivery;
        if (!isManually && (mpref.contains(AUTO_DELIVERY) && (!mpref.contains("auto_delivery_manually") || mpref.getBoolean("auto_delivery_manually", true)))) {
            return;
        }
        mpref.edit()
                .putBoolean("auto_delivery_manually", isManually)
                .putBoolean(AUTO_DELIVERY, autoDelivery)
                .apply();
        if (reset) {
            DownloadService.initScheduledSync(true);
        }
    }

    public boolean isHideMyLibraryBanner() {
        return mpref.getBoolean("mylib.banner.1", false);
    }

    public void setHideMyLibraryBanner(boolean value) {
        mpref.edit()
                .putBoolean("mylib.banner.1", value)
                .apply();
    }

    /**
     * -1 means auto clean-up was never configured.
     */
    public int getAutoCleanUp() {
        return mpref.getInt("auto_cleanup", -1);
    }

    /**
     * Writes and runs clean-up on the library catalog only when the count actually changes, so
     * repeating the same value does nothing.
     */
    public void setAutoCleanUp(int count) {
        if (count != getAutoCleanUp()) {
            mpref.edit()
                    .putInt("auto_cleanup", count)
                    .apply();
            GApp.sInstance.getMyLibraryCatalog().autoCleanUp();
        }
    }

    /**
     * The key is built by plain concatenation with the catalog id. An absent key reads as false.
     */
    public boolean isNewspaperViewSinglePageMode(String catalogId){
        return mprefNewspaperView.getBoolean("single_page_mode_cid" + catalogId, false);
    }

    public void setNewspaperViewSinglePageMode(String catalogId, boolean value){
        String key = "single_page_mode_cid" + catalogId;
        // false removes the key rather than storing false, so the store only grows with catalogs
        // in single-page mode.
        if(value){
            mprefNewspaperView.edit()
            .putBoolean(key, value)
            .apply();
        } else {
            mprefNewspaperView.edit()
                    .remove(key)
            .apply();
        }
    }

    /**
     * An explicitly stored value overrides the debuggable build flag.
     */
    public boolean isDebugMode(){
        return mpref.getBoolean("debug_mode", mDebug);
    }

    public void setDebugMode(boolean value){
        mpref.edit()
                .putBoolean("debug_mode", value)
                .apply();
    }

    public boolean isLocalTTsEngine(){
        return mpref.getBoolean("use_local_tts", true);
    }

    public void setLocalTtsEngine(boolean value){
        mpref.edit()
                .putBoolean("use_local_tts", value)
                .apply();
    }

    /**
     * Falls back to "Productive" when no server has been chosen.
     */
    public String getDebugServerName(){
        return mpref.getString("debug_mode.server_mode", "Productive");
    }

    public void setDebugServerName(String value){
        mpref.edit()
                .putString("debug_mode.server_mode", value)
                .apply();
    }

    /**
     * Defaults to 2 here, while the native text scale below defaults to 0.
     */
    public int getTextViewScale() {
        return mpref.getInt("text_view_scale", 2);
    }

    public void setTextViewScale(int value) {
        mpref.edit()
                .putInt("text_view_scale", value)
                .apply();
    }

    public int getTextViewScaleNative() {
        return mpref.getInt("text_view_scale_native", 0);
    }

    public void setTextViewScaleNative(int value) {
        mpref.edit()
                .putInt("text_view_scale_native", value)
                .apply();
    }

    public boolean isCheckOldDataDir() {
        return mpref.getBoolean(CHECK_OLD_DATA_DIR, true);
    }

    public void setCheckOldDataDir(boolean value) {
        mpref.edit()
                .putBoolean(CHECK_OLD_DATA_DIR, value)
                .apply();
    }

    public boolean isSendCrashReport(){
        return mpref.getBoolean(SEND_CRASH_REPORT, true);
    }

    public void setSendCrashReport(boolean send){
        mpref.edit()
                .putBoolean(SEND_CRASH_REPORT, send)
                .apply();
    }

    public boolean isSendCrashReportAsked(){
        return mpref.getBoolean(SEND_CRASH_REPORT_ASKED, false);
    }

    public void setSendCrashReportAsked(boolean asked){
        mpref.edit()
                .putBoolean(SEND_CRASH_REPORT_ASKED, asked)
                .apply();
    }

    /**
     * The caller supplies the key, so separate lists can each keep their own mode.
     */
    public void setNewspapersViewMode(NewspapersBaseAdapter.ViewMode viewMode, String key) {
        mpref.edit()
                .putString(key, viewMode.name())
                .apply();
    }

    /**
     * defaultValue must be non-null, since its name() is the fallback string. If a stored name no
     * longer matches any constant, valueOf throws. The catch then returns the default and deletes
     * the bad key, so later reads do not fail again.
     */
    public NewspapersBaseAdapter.ViewMode getNewspapersViewMode(String key, NewspapersBaseAdapter.ViewMode defaultValue) {
        NewspapersBaseAdapter.ViewMode result;
        try {
            result = NewspapersBaseAdapter.ViewMode.valueOf(mpref.getString(key, defaultValue.name()));
        } catch (Throwable e) {
            result = defaultValue;
            mpref.edit()
                    .remove(key)
                    .apply();
        }
        return result;
    }

    /**
     * When nothing is stored, the default is the Newsfeed class name if the configured default
     * panel is 0, and the MyLibrary class name otherwise.
     */
    public String getStartActivity(){
        String startActivity = mpref.getString("user_start_activity",
                (GApp.sInstance.getAppConfiguration().getDefaultAppPanel()==0 ?  Newsfeed.class : MyLibrary.class).getName());
        return startActivity;
    }

    public void setStartActivity(String className){
        setStartActivity(className, true);
    }

    /**
     * Sets the start screen and, when resetAsk is true, zeroes the ask counter in the same editor,
     * so both are applied together.
     */
    public void setStartActivity(String className, boolean resetAsk){
        SharedPreferences.Editor editor = mpref.edit();
        editor.putString("user_start_activity", className);
        if(resetAsk){
            editor.putInt(NEWSFEED_DEFAULT_ASK, 0);
        }
        editor.apply();
    }

    /**
     * -1 means the counter was never written, which is distinct from the 0 stored by
     * setStartActivity.
     */
    public int getStartActivityAsk(){
        return mpref.getInt(NEWSFEED_DEFAULT_ASK, -1);
    }

    public void setStartActivityAsk(int counter){
        mpref.edit()
                .putInt(NEWSFEED_DEFAULT_ASK, counter)
                .apply();
    }

    /**
     * Stores the chosen state together with the current time, which getNeedRateAsk uses for its
     * four-day wait.
     */
    public void setRateAsk(int value) {
        mpref.edit()
                .putInt(PREF_RATE_ASK, value)
                .putLong(PREF_RATE_ASK_DATE, System.currentTimeMillis())
                .apply();
    }

    /**
     * Defaults to 20 when no rate was saved.
     */
    public int getPlaybackRate() {
        return mpref.getInt(PREF_PLAYBACK_RATE, 20);
    }

    public void setPlaybackRate(int value) {
        mpref.edit()
                .putInt(PREF_PLAYBACK_RATE, value)
                .apply();
    }
    /**
     * 4 * 24 * 60 * 60 * 1000 = 345600000 ms, or four days, which fits in an int. A date of 0
     * means the user was never asked, so the state is checked at once. Math.abs also counts a
     * clock moved backwards. For example, after setRateAsk(RATE_ASK_LATER) at time T, this returns
     * false at T plus 3 days and true at T plus 4 days.
     */
    public boolean getNeedRateAsk() {
        long rateAskDate = mpref.getLong(PREF_RATE_ASK_DATE, 0);
        if (rateAskDate == 0 || Math.abs(rateAskDate - System.currentTimeMillis()) >= 4 * 24 * 60 * 60 * 1000) {
            switch (mpref.getInt(PREF_RATE_ASK, RATE_ASK_LATER)) {
                case RATE_DONE:
                    return false;
                case RATE_DO_NO_ASK_ANYMORE:
                    return false;
                case RATE_ASK_LATER:
                    return true;
            }
        }
        // Reached while the four days are still running, and for any stored state that is not one
        // of the three constants.
        return false;
    }

    public boolean getShowHighlightFullScreen() {
        return mShowHighlightFullScreen;
    }

    public void setShowHighlightFullScreen(boolean showHighlightFullScreen) {
        mShowHighlightFullScreen = showHighlightFullScreen;
        mpref.edit()
                .putBoolean(PREF_SHOW_HIGHLIGHT_FULL_SCREEN, mShowHighlightFullScreen)
                .apply();
    }

    /**
     * Builds labels in the same order as POSTPONE_SLEEP_VALUES. For example, 15000 gives 15
     * seconds and the seconds string. 60000 gives 60 seconds, which is 1 minute, so minutes_one is
     * used. 300000 gives 5, passed to the minutes string.
     */
    public CharSequence[] getPostponeValues() {
        CharSequence[] values = new CharSequence[POSTPONE_SLEEP_VALUES.length];
        for (int i = 0; i < POSTPONE_SLEEP_VALUES.length; i++) {
            if(POSTPONE_SLEEP_VALUES[i] == 0){
                values[i] = GApp.sInstance.getString(R.string.postpone_sleep_system);
            } else {
                long seconds = POSTPONE_SLEEP_VALUES[i] / 1000;
                if (seconds < 60) {
                    values[i] = GApp.sInstance.getString(R.string.seconds, seconds);
                } else {
                    int minutes = (int) (seconds / 60L);
                    if(minutes == 1){
                        values[i] = GApp.sInstance.getString(R.string.minutes_one);
                    } else {
                        values[i] = GApp.sInstance.getString(R.string.minutes, minutes);
                    }
                }
            }
        }
        return values;
    }
    /**
     * Compares against the postpone value of the app-wide settings instance from GApp, not this
     * object. When nothing matches, it returns 0, the index of the system-setting label.
     */
    public int getPostponeSleepIndex(){
        for (int i = 0; i < POSTPONE_SLEEP_VALUES.length; i++) {
            if(POSTPONE_SLEEP_VALUES[i] == GApp.sInstance.getUserSettings().getPostponeSleep()){
                return i;
            }
        }
        return 0;
    }

    public File getSelectedDir() {
        return mSelectedDir;
    }

    /**
     * A non-null directory is stored by absolute path. null removes the key, so the next
     * constructor run restores null.
     */
    public void setSelectedDir(File selectedDir) {
        mSelectedDir = selectedDir;
        if (mSelectedDir != null) {
            mpref.edit()
                    .putString(PREF_SELECTED_DIR, mSelectedDir.getAbsolutePath())
                    .apply();
        } else {
            mpref.edit()
                    .remove(PREF_SELECTED_DIR)
                    .apply();
        }
    }

    /**
     * After the first call the cached value is returned, so later edits made straight to the store
     * are not seen. A missing, empty or unknown stored name falls back to TopGrowing, and that
     * result is cached as well.
     */
    public OpinionController.SortType getOpinionsSort() {
        if (mOpinionsSortType != null) {
            return mOpinionsSortType;
        }
        OpinionController.SortType sortBy = null;
        if (mpref.contains(OPINIONS_SORT)) {
            if (!TextUtils.isEmpty(mpref.getString(OPINIONS_SORT, ""))) {
                try {
                    sortBy = OpinionController.SortType.valueOf(mpref.getString(OPINIONS_SORT, ""));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        if(sortBy == null){
            sortBy = OpinionController.SortType.TopGrowing;
        }
        mOpinionsSortType = sortBy;
        return mOpinionsSortType;
    }

    /**
     * sortType must be non-null, because name() is called on it. The cache is updated first, so
     * getOpinionsSort returns the new value at once.
     */
    public void setOpinionsSortType(OpinionController.SortType sortType) {
        mOpinionsSortType = sortType;
        mpref.edit()
                .putString(OPINIONS_SORT, mOpinionsSortType.name())
                .apply();
    }

    public String getPushId(){
        return mPushId;
    }

    /**
     * The cache and the store are updated together, and the id is stored exactly as given.
     */
    public void setPushId(String deviceId) {
        mPushId = deviceId;
        mpref.edit()
                .putString(PUSH_ID, deviceId)
                .apply();
    }

}
