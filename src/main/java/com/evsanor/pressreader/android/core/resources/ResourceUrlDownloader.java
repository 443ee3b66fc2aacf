/*
 * Keeps the bundles described by ResourceUrl current. For each registered service whose installed
 * version is older than the online one, or whose files are missing, it fetches a zip over HTTP or
 * reads it from app assets. It then unpacks the zip into the service folder and records the new
 * version in shared preferences. The work is an RxJava Observable on the io scheduler. One
 * Observable per mode (important-only or complete) is cached in a static field until a run of it
 * finishes, and runs are serialized on the lock of the SERVICES map. It also loads a JSON settings
 * config, from a cached file or the network, and stores a last-checked time that resets when the
 * app version changes.
 */
package com.evsanor.pressreader.android.core.resources;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.net.JsonRequestHelper;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.core.utils.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ResourceUrlDownloader {
    public static final String SETTINGS_RESOURCES_URL_DOWNLOADER = "resource_url_downloader_settings";
    private static final String LAST_TIME_CHECKED = "LAST_TIME_CHECKED";
    private static final String LAST_TIME_CHECKED_VERSION = "LAST_TIME_CHECKED_VERSION";
    /**
     * Cached Observable for complete runs. The run's finally block clears it, so the next download
     * call builds a new one.
     */
    private volatile static Observable sIsDownloadingCompleted = null;
    /**
     * Same as above, for runs limited to mandatory bundles.
     */
    private volatile static Observable sIsDownloadingImportant = null;
    /**
     * Set by extractLocalResources and not cleared afterwards on this instance. It is passed to
     * getResourceUrl and stops download from loading the settings config.
     */
    private boolean mLocalResource;
    /**
     * The "config" member of the settings JSON; null until a load returns one.
     */
    private JsonElement mSettingsConfigJson;
    /**
     * Lets download skip its own config load while getSettingsConfigAsync is loading.
     */
    private volatile boolean mIsSettingsConfigDownloading = false;

    public ResourceUrlDownloader() {
        resetTimeOnVersionChanged();
    }

    /**
     * Resets the last-checked time to 0 and stores the current full version whenever the stored
     * one differs. On a first run nothing is stored, so the comparison is against an empty string.
     */
    private void resetTimeOnVersionChanged() {
        final String fullVersion = GApp.sInstance.getGeneralInfo().getFullVersion();
        final SharedPreferences settings = GApp.sInstance
                .getSharedPreferences(SETTINGS_RESOURCES_URL_DOWNLOADER, Context.MODE_PRIVATE);

        if (!settings.getString(LAST_TIME_CHECKED_VERSION, "").equals(fullVersion)) {
            setLastTimeChecked(0);
            settings.edit().putString(LAST_TIME_CHECKED_VERSION, fullVersion).apply();
        }
    }

    /**
     * Removes every stored version, the stored app version and the timestamp, then writes the
     * timestamp as 0. ResourceUrl instances already built keep their in-memory versions.
     */
    public static void resetAll() {
        GApp.sInstance
            .getSharedPreferences(SETTINGS_RESOURCES_URL_DOWNLOADER, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply();
        setLastTimeChecked(0);
    }

    /**
     * With isRequired true, only mandatory services must be present; with false, every service
     * that needDownload accepts must be present. Services that need no download never count
     * against the result. For example, with isRequired true a missing PDF-fonts folder does not
     * matter, because that entry is not mandatory.
     */
    public boolean isDownloadedAll(boolean isRequired) {
        for (ResourceUrl service : ResourceUrl.SERVICES.values()) {
            if (!service.needDownload()) {
                continue;
            }
            if (!isRequired || service.isMandatory) {
                if (!service.isDownloaded()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A complete run always proceeds. An important run proceeds only when some mandatory bundle is
     * missing.
     */
    private boolean needDownload(boolean isRequired) {
        return !isRequired || !isDownloadedAll(isRequired);
    }

    /**
     * Marks this instance as local and then starts a complete run.
     */
    public Observable<Progress> extractLocalResources() {
        mLocalResource = true;
        return download(false);
    }

    /**
     * Progress is ignored and errors are only printed.
     */
    public void downloadAsync(boolean important) {
        download(important)
                .subscribe(new Action1<Progress>() {
                    @Override
                    public void call(Progress progress) {
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }

    /**
     * Returns the cached Observable for the mode, or creates and caches one. The Observable is
     * cold, so each subscription runs the body again, serialized by the lock below.
     */
    public Observable<Progress> download(final boolean important) {
        if (important ? sIsDownloadingImportant == null : sIsDownloadingCompleted == null) {
            Observable o = Observable.create(new Observable.OnSubscribe<Progress>() {
                @Override
                public void call(Subscriber<? super Progress> subscriber) {
                    // Holding the SERVICES lock keeps important runs, complete runs and repeated
                    // subscriptions from unpacking into the same folders at once.
                    synchronized (ResourceUrl.SERVICES) {
                        if (!needDownload(important)) {
                            subscriber.onCompleted();
                            return;
                        }
                        try {
                            boolean onlineConfig = false;
                            try {
                                // The returned flag picks HTTP or app assets as the source for
                                // every bundle in this run. A thrown error is printed and leaves
                                // it false, so assets are used.
                                onlineConfig = PRRequests.getResourceUrl(mLocalResource);
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }

                            // Loads the config at most once per instance while it stays non-null,
                            // and only when no async load is running and the run is not local.
                            if (mSettingsConfigJson == null && !mIsSettingsConfigDownloading && !mLocalResource) {
                                mIsSettingsConfigDownloading = true;
                                mSettingsConfigJson = loadSettingsConfig();
                                mIsSettingsConfigDownloading = false;
                            }

                            try {
                                // Fetches thumbnail URLs for the primary service in the same run.
                                // A failure is printed and does not stop the resource loop.
                                PRRequests.getThumbnailUrls(ServiceManager.getPrimaryService());
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }

                            final SharedPreferences settings = GApp.sInstance
                                    .getSharedPreferences(SETTINGS_RESOURCES_URL_DOWNLOADER, Context.MODE_PRIVATE);
                            Progress progress = new Progress();
                            // Total starts as the number of services. The first HTTP connection
                            // replaces it with the content length, which is -1 when unknown, and
                            // resets current to 0. After that the per-service increment below adds
                            // to a byte count.
                            progress.total = ResourceUrl.SERVICES.size();
                            for (ResourceUrl service : ResourceUrl.SERVICES.values()) {
                                ++progress.current;

                                if ((!important || service.isMandatory) && service.needDownload()) {
                                    // A bundle is fetched when its installed version is older or
                                    // its files are missing. For example, installed "0" against
                                    // online "3" gives -1.
                                    if (ResourceUrl.compareVersions(service.version, service.onlineVersion) < 0 || !service.isDownloaded()) {
                                        // URLs are tried in order. The first one that yields data
                                        // is unpacked and ends the loop with break; a URL that
                                        // yields nothing moves on to the next.
                                        for (String serviceUrl : service.url) {
                                            if (TextUtils.isEmpty(serviceUrl)) {
                                                continue;
                                            }
                                            InputStream is = null;
                                            HttpURLConnection urlConnection = null;
                                            int responseCode = 0;
                                            // Reads the status code first. A non-200 response is
                                            // disconnected, and the check below then skips this
                                            // URL.
                                            if (onlineConfig) {
                                                final URL url = new URL(serviceUrl);
                                                urlConnection = (HttpURLConnection) url.openConnection();
                                                responseCode = urlConnection.getResponseCode();

                                                progress.total = urlConnection.getContentLength();
                                                progress.current = 0;
                                                if (responseCode != HttpURLConnection.HTTP_OK) {
                                                    urlConnection.disconnect();
                                                }
                                            } else {
                                                // Takes the file name from the URL path and opens it
                                                // under resources/ in the app assets. Any failure
                                                // leaves is null, so this URL is skipped.
                                                try {
                                                    final URL url = new URL(serviceUrl);
                                                    String name = new File(url.getFile()).getName();
                                                    final AssetManager assets = GApp.sInstance.getAssets();
                                                    is = assets.open("resources/" + name);
                                                } catch (Throwable t) {
                                                    is = null;
                                                }
                                            }
                                            // Emitted before any data is read, including for URLs
                                            // that are then skipped.
                                            subscriber.onNext(progress);
                                            if (responseCode == HttpURLConnection.HTTP_OK || is != null) {
                                                // The zip is staged in the temp cache folder and
                                                // deleted in the finally block whether unpacking
                                                // succeeds or not.
                                                File temp = File.createTempFile(service.service, "zip", DataStorageHelper.getCacheDir("temp"));
                                                try {
                                                    if (urlConnection != null) {
                                                        final BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(temp), 20 * 1024);
                                                        try {
                                                            final byte[] buffer = new byte[2048];
                                                            int count;
                                                            final InputStream input = urlConnection.getInputStream();
                                                            // Each chunk advances current and emits progress, so
                                                            // subscribers see bytes read against the content
                                                            // length.
                                                            while ((count = input.read(buffer)) >= 0) {
                                                                out.write(buffer, 0, count);
                                                                progress.current += count;
                                                                subscriber.onNext(progress);
                                                            }
                                                        } finally {
                                                            FileUtil.closeStream(out);
                                                            urlConnection.disconnect();
                                                        }
                                                    } else {
                                                        FileUtil.streamToFile(is, temp.getAbsolutePath());
                                                    }
                                                    // Unpacks into the service's folder; for fonts that
                                                    // is the shared article HTML folder.
                                                    FileUtil.unzip(temp, service.getDirectory(), false);
                                                } catch (IOException e) {
                                                    // An I/O failure ends the run with onError. The
                                                    // no-space message is reported when the zip came
                                                    // from assets, or when free space is below the
                                                    // content length of an HTTP download. Any other
                                                    // failure reports the original exception.
                                                    final long availableSpace = DataStorageHelper.getAvailableSpaceBytes(DataStorageHelper.getDataDir(true));
                                                    if (is != null || urlConnection != null && availableSpace < urlConnection.getContentLength()) {
                                                        subscriber.onError(new IOException(GApp.sInstance.getString(R.string.dlg_no_space_on_device)));
                                                    } else {
                                                        subscriber.onError(e);
                                                    }
                                                    return;
                                                } finally {
                                                    FileUtil.closeStream(is);
                                                    temp.delete();
                                                }
                                                // Runs only after a successful unpack. It advances
                                                // the in-memory version and persists it under the
                                                // service key, which the ResourceUrl constructor
                                                // reads on the next launch.
                                                service.done();
                                                service.version = service.onlineVersion;
                                                settings.edit().putString(service.service, service.version).apply();
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // Reached only when no error returned earlier.
                            setLastTimeChecked(System.currentTimeMillis());
                        } catch (Exception e) {
                            subscriber.onError(e);
                            return;
                        } finally {
                            // Clearing the cache after success or failure lets the next download
                            // call build a fresh Observable.
                            if (important) {
                                sIsDownloadingImportant = null;
                            } else {
                                sIsDownloadingCompleted = null;
                            }
                        }
                        subscriber.onCompleted();
                    }
                }
            }).subscribeOn(Schedulers.io());
            if (important) {
                sIsDownloadingImportant = o;
            } else {
                sIsDownloadingCompleted = o;
            }
        }

        return important ? sIsDownloadingImportant : sIsDownloadingCompleted;
    }

    public JsonElement getSettingsConfigJson() {
        return mSettingsConfigJson;
    }

    /**
     * Loads the config, stores it in the map step and emits null. No scheduler is set here, so the
     * load runs on the subscribing thread unless the caller adds one. The flag is raised during
     * the load so download skips its own load.
     */
    public Observable<Void> getSettingsConfigAsync() {
        return Observable.create(new Observable.OnSubscribe<JsonElement>() {
            @Override
            public void call(Subscriber<? super JsonElement> subscriber) {
                mIsSettingsConfigDownloading = true;
                try {
                    subscriber.onNext(loadSettingsConfig());
                    subscriber.onCompleted();
                } catch (RuntimeException e) {
                    subscriber.onError(e);
                } finally {
                    mIsSettingsConfigDownloading = false;
                }
            }
        }).map(new Func1<JsonElement, Void>() {
            @Override
            public Void call(JsonElement jsonObject) {
                mSettingsConfigJson = jsonObject;
                mIsSettingsConfigDownloading = false;
                return null;
            }
        });
    }

    /**
     * A readable cached onlineconfig.json is returned without contacting the network. If the file
     * is missing or unreadable and the network is up, config is requested from the primary
     * service. The whole response is written to the cache, and its "config" member is returned.
     * Returns null when no usable cache exists and the network is down, or when the request
     * returns null.
     */
    private static JsonElement loadSettingsConfig() {
        JsonElement config = null;
        final File cached = new File(DataStorageHelper.getCacheDir("common"), "onlineconfig.json");
        if (cached.exists()) {
            FileReader fileReader = null;
            try {
                fileReader = new FileReader(cached);
                JsonParser parser = new JsonParser();
                JsonObject src = parser.parse(fileReader).getAsJsonObject();
                return src.get("config");
            } catch (IOException ignored) {
            } catch (RuntimeException ignored) {
            } finally {
                FileUtil.closeStream(fileReader);
            }
        }
        if (NetworkConnectionManager.isNetworkAvailable()) {
            config = new JsonRequestHelper(ServiceManager.getPrimaryService(), "config")
                    .sendRequest();
            if (config != null) {
                FileUtil.writeToFile(config.toString(), cached);
            }
        }
        return config != null ? config.getAsJsonObject().get("config") : null;
    }

    private static long getLastTimeChecked() {
        final SharedPreferences settings = GApp.sInstance
                .getSharedPreferences(SETTINGS_RESOURCES_URL_DOWNLOADER, Context.MODE_PRIVATE);
        // Milliseconds since the epoch; 0 when never set or after a reset.
        return settings.getLong(LAST_TIME_CHECKED, 0);
    }

    private static void setLastTimeChecked(long timeChecked) {
        final SharedPreferences settings = GApp.sInstance.getSharedPreferences(SETTINGS_RESOURCES_URL_DOWNLOADER, Context.MODE_PRIVATE);
        settings.edit().putLong(LAST_TIME_CHECKED, timeChecked).apply();
    }

    /**
     * The download loop emits the same instance each time and updates it in place, so a subscriber
     * holding it sees later values.
     */
    public static class Progress {
        public long current;
        public long total;
    }
}
