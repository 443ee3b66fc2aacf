/*
 * Describes each resource bundle the app keeps under its data directory: a service key, candidate
 * download URLs, the installed and online versions, and the folder and main document that show
 * whether the bundle is present. One instance per service is built statically and registered in
 * SERVICES, which ResourceUrlDownloader walks to decide what to fetch. Each constructor reads the
 * installed version from the same preferences file the downloader writes after each unpack.
 * Subclasses change how presence is judged and whether a bundle is fetched at all. Some also build
 * online-view, token, service and help-center URLs from the first configured URL or from a
 * fallback.
 */
package com.evsanor.pressreader.android.core.resources;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Language;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceUrl {
    private static final String SERVICE_MAP_FILES = "pdf-fonts-files";
    private static final String SERVICE_ONLINE_VIEW_FILES = "online-view-files";
    private static final String SERVICE_ONLINE_SERVICES = "online-view";
    private static final String SERVICE_HELP_CENTER = "help-center";
    private static final String SERVICE_COMMON_HELP_CENTER = "common-help-center";
    private static final String SERVICE_ONLINE_VIEW_FONTS = "online-view-fonts";
    private static final String SERVICE_DIALOGS = "dialogs";
    private static final String SERVICE_STRINGS = "translation-res";

    public static final ResourceUrl ARTICLE_HTML = new ResourceUrl(SERVICE_ONLINE_VIEW_FILES);
    public static final ResourceUrl ARTICLE_FONTS = new ResourceUrl(SERVICE_ONLINE_VIEW_FONTS);
    public static final DialogResourceUrl DIALOGS = new DialogResourceUrl();
    public static final PDFFontsResourceUrl PDF_FONTS = new PDFFontsResourceUrl();
    public static final OnlineServices ONLINE_SERVICES = new OnlineServices();
    public static final HelpCenterUrl HELP_CENTER = new HelpCenterUrl();
    public static final CommonHelpCenterUrl COMMON_HELP_CENTER = new CommonHelpCenterUrl();

    /**
     * Lookup and iteration set for the downloader. StringResourceUrl is not registered here, so
     * isDownloadedAll and download never consider it.
     */
    public static final ConcurrentHashMap<String, ResourceUrl> SERVICES = new ConcurrentHashMap<>(6);

    static {
        SERVICES.put(SERVICE_ONLINE_VIEW_FILES, ARTICLE_HTML);
        SERVICES.put(SERVICE_ONLINE_VIEW_FONTS, ARTICLE_FONTS);
        SERVICES.put(SERVICE_DIALOGS, DIALOGS);
        SERVICES.put(SERVICE_MAP_FILES, PDF_FONTS);
        SERVICES.put(SERVICE_ONLINE_SERVICES, ONLINE_SERVICES);
        SERVICES.put(SERVICE_HELP_CENTER, HELP_CENTER);
        SERVICES.put(SERVICE_COMMON_HELP_CENTER, COMMON_HELP_CENTER);
    }

    public final String service;
    /**
     * Candidate download URLs, which the downloader tries in order until one yields data.
     * HelpCenterUrl seeds one URL from the app's string resources.
     */
    public final List<String> url = new ArrayList<>();
    /**
     * Version of the installed bundle. It is loaded from preferences in the constructor and
     * replaced with onlineVersion after a successful unpack.
     */
    public String version = "";
    /**
     * When the installed version compares lower than this, the bundle is fetched again even if its
     * files exist. The empty default compares equal to "0", because compareVersions reads an empty
     * component as 0.
     */
    public String onlineVersion = "";
    public boolean isMandatory = false; // downloaded even when only important resources are requested
    public String documentName; // main document in the folder
    public String folderName;
    protected boolean isDownloadable = true; // downloadable from Internet or loadable as local resource

    public ResourceUrl(String service) {
        this.service = service;
        this.folderName = service;
        // Nothing stored yields "0", so a fresh install compares as older than any online version
        // with a positive component.
        final SharedPreferences settings = GApp.sInstance
                .getSharedPreferences(ResourceUrlDownloader.SETTINGS_RESOURCES_URL_DOWNLOADER, Context.MODE_PRIVATE);
        this.version = settings.getString(service, "0");

        // Fonts unpack into the article HTML folder and count as present once a "fonts" entry
        // exists there.
        if (SERVICE_ONLINE_VIEW_FONTS.equalsIgnoreCase(this.service)) {
            this.folderName = SERVICE_ONLINE_VIEW_FILES;
            this.documentName = "fonts";
        } else if (SERVICE_ONLINE_VIEW_FILES.equalsIgnoreCase(this.service)) {
            this.documentName = "ftvhtmlmain.html";
            this.isMandatory = true;
        }
    }

    /**
     * Compares dotted versions component by component as integers, padding the shorter one with
     * zeros, and returns 1, -1 or 0. For example, "2.10" against "2.9" splits into [2,10] and
     * [2,9]; the first parts match and 10 > 9 gives 1. "1.0" against "1" gives 0. A null argument
     * throws.
     */
    public static int compareVersions(String first, String second) {
        if (first.equalsIgnoreCase(second)) {
            return 0;
        }
        final String[] firstSplitted = first.split("\\.");
        final String[] secondSplitted = second.split("\\.");

        final int valuesCount = Math.max(firstSplitted.length, secondSplitted.length);
        for (int i = 0; i < valuesCount; ++i) {
            final int firstValue = getVersionIntValue(i, firstSplitted);
            final int secondValue = getVersionIntValue(i, secondSplitted);
            if (firstValue != secondValue) {
                return firstValue > secondValue ? 1 : -1;
            }
        }
        return 0;
    }

    /**
     * Returns the component at position, or 0 when it is past the end, empty, or not a parseable
     * int. For example, "1.beta" compares like "1.0".
     */
    private static int getVersionIntValue(int position, String[] splittedVersion) {
        int value = 0;
        if (position < splittedVersion.length && !TextUtils.isEmpty(splittedVersion[position])) {
            try {
                value = Integer.parseInt(splittedVersion[position]);
            } catch (NumberFormatException ignored) {
            }
        }
        return value;
    }

    public File getDirectory() {
        // Bundles unpack into resources/<folderName> under the data directory, so fonts resolve to
        // the online-view-files folder.
        return new File(DataStorageHelper.getDataDir(true), "resources/" + this.folderName);
    }

    /**
     * With a documentName set, presence means that file exists. Otherwise an existing directory is
     * enough, even an empty one.
     */
    public boolean isDownloaded() {
        if (!TextUtils.isEmpty(documentName)) {
            return new File(getDirectory(), documentName).exists();
        }
        return getDirectory().exists();
    }

    /**
     * Article HTML and fonts are always fetched regardless of isDownloadable. Every other service
     * follows the flag, which OnlineServices and HelpCenterUrl clear.
     */
    public boolean needDownload() {
        if (this.service.equals(SERVICE_ONLINE_VIEW_FILES) || this.service.equals(SERVICE_ONLINE_VIEW_FONTS)) {
            return true;
        }
        return isDownloadable;
    }

    /**
     * The downloader calls this after a bundle unpacks. For article HTML and dialogs it clears the
     * WebView cache, including disk files. The WebView is created on the HandlerHolder handler
     * rather than on the download's io thread.
     */
    public void done() {
        if (this.service.equals(SERVICE_ONLINE_VIEW_FILES) || this.service.equals(SERVICE_DIALOGS)) {
            HandlerHolder.getHandler().post(new Runnable() {
                @SuppressWarnings("deprecation")
                @Override
                public void run() {
                    new WebView(GApp.sInstance).clearCache(true);
                }
            });
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public static class DialogResourceUrl extends ResourceUrl {
        public DialogResourceUrl() {
            super(SERVICE_DIALOGS);
            documentName = "alert3.html";
            isMandatory = true;
        }

        /**
         * A bundle may unpack flat or nested in dialogs_new. The folder holding platformAdapter.js
         * wins, checking the top level first. The top folder is returned when neither level has
         * the file.
         */
        @Override
        public File getDirectory() {
            File dir = super.getDirectory();
            if (new File(dir, "platformAdapter.js").exists()) {
                return dir;
            } else if (new File(dir, "dialogs_new/platformAdapter.js").exists()) {
                return new File(dir, "dialogs_new");
            }
            return dir;
        }

        public File getStartDocumentOffline() {
            return new File(getDirectory(), "alert3.html");
        }

        public File getRegistrationConfirmation() {
            return new File(getDirectory(), "alert_reg_confirmation.html");
        }

        public File getLearnMoreOffine() {
            return new File(getDirectory(), "alert_learn_more.html");
        }

        /**
         * Presence is judged by alert3.html inside the resolved directory, so a nested layout
         * counts too.
         */
        @Override
        public boolean isDownloaded() {
            return getStartDocumentOffline().exists();
        }
    }

    public static class PDFFontsResourceUrl extends ResourceUrl {
        public PDFFontsResourceUrl() {
            super(SERVICE_MAP_FILES);
        }

        @Override
        public boolean needDownload() {
            return GApp.sInstance.isPDFSupported();
        }

        /**
         * Counts as present only when the folder holds at least one entry. list() returns null for
         * a missing folder, and the null check covers that case.
         */
        @Override
        public boolean isDownloaded() {
            final File dir = getDirectory();
            String[] files = dir.list();
            return dir.exists() && files != null && files.length > 0;
        }
    }


    public static class OnlineServices extends ResourceUrl {

        public OnlineServices() {
            super(SERVICE_ONLINE_SERVICES);
            // Never fetched; this entry only supplies the fallback online-view base URL through
            // its url list.
            isDownloadable = false;
        }

        /**
         * Resolves the base URL in order: the service's own online view URL, then the first
         * configured URL, then the online_services string resource. A null service starts at the
         * second step. An offline service without its own URL yields null, which both URL builders
         * below pass on.
         */
        public String getOnlineViewUrl(Service service) {
            // offline services without their own online view url have no online view
            if (service != null && service.isOffline() && TextUtils.isEmpty(service.getOnlineViewUrl())) {
                return null;
            }
            String onlineUrl = service != null ? service.getOnlineViewUrl() : null;

            if (!TextUtils.isEmpty(onlineUrl)) {
                return onlineUrl;
            } else if (!url.isEmpty()) {
                return url.get(0);
            } else {
                return GApp.sInstance.getResources().getString(R.string.online_services);
            }
        }

        public String getTokenUrl(Service service, String ticket) {
            final String url = getOnlineViewUrl(service);
            if (TextUtils.isEmpty(url)) {
                return null;
            }
            // The path is appended directly to the base URL, so any separating slash must come
            // from the base. The ticket goes in as given. The language is the default locale's,
            // converted by Language.convertIsoJava2Net.
            return url + String.format("auth/?ticket=%s&lng=%s", ticket, Language.convertIsoJava2Net(Locale.getDefault().getLanguage()));
        }

        public String getServiceUrl(Service service, String token, String serviceName) {
            final String url = getOnlineViewUrl(service);
            if (TextUtils.isEmpty(url)) {
                return null;
            }
            // Only the token is URL-encoded; serviceName becomes a path segment as given.
            return url + String.format("%s/?accessToken=%s", serviceName, Uri.encode(token));
        }
    }

    public static class CommonHelpCenterUrl extends HelpCenterUrl {
        public CommonHelpCenterUrl() {
            // The inherited constructor added the help-center string resource. Clearing it leaves
            // this entry falling back to HELP_CENTER until its url list is filled.
            url.clear();
        }

        @Override
        public String getHelpCenterUrl(String account) {
            if (!url.isEmpty() && NetworkConnectionManager.isNetworkAvailable()) {
                return url.get(0);
            } else {
                return HELP_CENTER.getHelpCenterUrl(account);
            }
        }
    }

    public static class HelpCenterUrl extends ResourceUrl {
        public static final String HOTSPOT_HUB = "HotSpotMap";
        public static final String OPINIONS_HUB = "OpinionsHub";

        public HelpCenterUrl() {
            super(SERVICE_HELP_CENTER);
            isDownloadable = false;
            documentName = "help.html";
            url.add(GApp.sInstance.getResources().getString(R.string.online_help_center));
        }

        public String getHelpCenterUrl(String helpHubType) {
            String url = null;
            if (!this.url.isEmpty() && NetworkConnectionManager.isNetworkAvailable()) {
                url = this.url.get(0);
            } else {
                final File document = new File(ResourceUrl.ARTICLE_HTML.getDirectory(), this.documentName);
                if (document.exists()) {
                    final String absolutePath = document.getAbsolutePath();
                    url = "file://" + (absolutePath.startsWith("/") ? "" : "/") + absolutePath;
                }
            }
            if (TextUtils.isEmpty(url)) {
                return null;
            }

            return TextUtils.isEmpty(helpHubType) ?
                    String.format("%s?uiLanguage=%s&systemName=%s&osVersion=%s&appVersion=%s", url, Locale.getDefault().getLanguage(), "Android", Build.VERSION.RELEASE, GApp.sInstance.getGeneralInfo().getAppVersion()) :
                    String.format("%s/%s?uiLanguage=%s&systemName=%s&osVersion=%s&appVersion=%s", url, helpHubType, Locale.getDefault().getLanguage(), "Android", Build.VERSION.RELEASE, GApp.sInstance.getGeneralInfo().getAppVersion());
        }
    }

    /**
     * Strings bundle, present when strings.xml exists. It is not mandatory and is not registered
     * in SERVICES.
     */
    public static class StringResourceUrl extends ResourceUrl {
        public StringResourceUrl() {
            super(SERVICE_STRINGS);

            isMandatory = false;
            documentName = "strings.xml";
        }
    }
}
