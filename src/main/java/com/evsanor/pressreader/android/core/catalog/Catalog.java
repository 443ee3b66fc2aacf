package com.evsanor.pressreader.android.core.catalog;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.sax.StartElementListener;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.trx.BundleDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.CategoryDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.CountryDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.LatestDatesDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspaperGroup;
import com.evsanor.pressreader.android.core.catalog.trx.NewspaperGroupDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspaperSupplementDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspapersToBundlesDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.RecentItemsDbAdapter;
import com.evsanor.pressreader.android.core.net.HttpRequestHelper;
import com.evsanor.pressreader.android.core.utils.XmlNode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;

import org.xml.sax.Attributes;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public class Catalog {
    /**
     * 2 * 60 * 1000 = 120,000 ms (2 minutes) between catalog updates for offline services.
     */
    public static final long CATALOG_UPDATE_INTERVAL_OFFLINE = 2 * 60 * 1000;
    private static final String CATALOG_UPDATE_DATE = "CatalogUpdateDate";
    private static final String ITEMS_UPDATE_DATE = "ItemsUpdateDate";
    private static final String ITEMS_UPDATE_DATE_LANGUAGE = "ITEMS_UPDATE_DATE_LANGUAGE";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) between catalog updates for online services.
     */
    private static final long CATALOG_UPDATE_INTERVAL = 24 * 60 * 60 * 1000;
    /**
     * 3600 * 1000 = 3,600,000 ms (one hour) between latest-issue info refreshes.
     */
    private static final long ITEMS_UPDATE_INTERVAL = 3600 * 1000;
    /**
     * 60,000 ms delay before retrying an update that had no network or failed.
     */
    private static final int CHECK_NETWORK_CONNECTION_INTERVAL = 60 * 1000;
    /**
     * One catalog per service id. Entries are removed only by delete().
     */
    private static final HashMap<Long, Catalog> mCatalogs = new HashMap<>();
    private static final int CATALOG_MAX_ITEMS_FOR_LOAD_DATES = 5;
    /**
     * Used as a set keyed by listener. Entries are weakly held, so a listener referenced only here
     * can be collected and stop receiving callbacks.
     */
    private final WeakHashMap<CatalogListener, CatalogListener> mListenerList = new WeakHashMap<>();
    private final Service mService;
    private CountDownLatch mCatalogLatch;
    private volatile boolean mIsUpdating;
    private volatile boolean mIsItemsUpdating;
    private volatile boolean mIsDeletePending;
    /**
     * null means not yet known and is read lazily by isEmpty(). It is reset to null after a
     * successful update and set to true after a successful delete.
     */
    private Boolean mIsEmpty;
    private boolean mIsDeleted;

    /**
     * Creates and caches the catalog if absent, which may start an update. removeListener never
     * creates one.
     */
    public static void addListener(Service service, CatalogListener catalogListener) {
        Catalog catalog = getCatalog(service);
        if (catalog != null) {
            catalog.addListener(catalogListener);
        }
    }

    public static void removeListener(Service service, CatalogListener catalogListener) {
        if (service == null) {
            return;
        }
        Catalog catalog = mCatalogs.get(service.getId());
        if (catalog != null) {
            catalog.removeListener(catalogListener);
        }
    }

    public boolean isEmpty() {
        if (mIsEmpty == null) {
            mIsEmpty = GApp.sInstance.getNewspaperProvider().isEmpty(mService.getId());
        }

        return mIsEmpty;
    }

    /**
     * Construction already checks expiry and may start network work.
     */
    private Catalog(Service service) {
        mService = service;

        updateIfExpired(false);
    }

    public void addListener(CatalogListener catalogListener) {
        synchronized (mListenerList) {
            if (!mListenerList.containsKey(catalogListener)) {
                mListenerList.put(catalogListener, catalogListener);
            }
        }
    }

    public void removeListener(CatalogListener catalogListener) {
        synchronized (mListenerList) {
            mListenerList.remove(catalogListener);
        }
    }

    /**
     * The latch is counted down once for each latest-dates notification that reaches the
     * listeners.
     */
    public void setCountDownLatch(CountDownLatch countDownLatch) {
        mCatalogLatch = countDownLatch;
    }

    private void updateIfExpired(boolean force) {
        SharedPreferences sp = GApp.sInstance.getUserSettings().getCustom();
        String keyCatalogUpdate = CATALOG_UPDATE_DATE + '_' + mService.getId();
        String keyItemsUpdate = ITEMS_UPDATE_DATE + '_' + mService.getId();
        String keyItemsUpdateLanguage = ITEMS_UPDATE_DATE_LANGUAGE + '_' + mService.getId();

        // A missing stored language reads as empty and differs from any non-empty current
        // language, so a first run or a locale change forces a full refresh.
        String languageCurrent = Locale.getDefault().getISO3Language();
        String languageProfile = sp.getString(keyItemsUpdateLanguage, "");

        if (!languageCurrent.equals(languageProfile)) {
            force = true;
        }

        if (force) {
            // Dropping both dates makes the catalog date read as 0 below, so update() runs. The
            // language is stored at once, so later calls in the same language are not forced again
            // even if this update fails.
            sp.edit().remove(keyCatalogUpdate).remove(keyItemsUpdate).remove(keyItemsUpdateLanguage).apply();
            String currentLanguage = Locale.getDefault().getISO3Language();
            GApp.sInstance.getUserSettings().getCustom().edit().putString(ITEMS_UPDATE_DATE_LANGUAGE + '_' + mService.getId(), currentLanguage).apply();
        }

        long updateDate = sp.getLong(keyCatalogUpdate, 0L);
        long updateInterval = mService.isOffline() ? CATALOG_UPDATE_INTERVAL_OFFLINE : CATALOG_UPDATE_INTERVAL;
        // abs makes a stored date in the future count like one in the past, so a clock moved back
        // by more than an interval also triggers an update.
        boolean isUpdateInterval = Math.abs(System.currentTimeMillis() - updateDate) < updateInterval;
        // Update when the catalog date is stale, or when an online service still has an empty
        // catalog even inside the interval. Otherwise only latest-issue info is refreshed, at most
        // once per ITEMS_UPDATE_INTERVAL.
        boolean isEnoughTime = isUpdateInterval && (mService.isOffline() || !isEmpty());
        if (!isUpdateInterval || !isEnoughTime) {
            update();
        } else {
            long latestDatesUpdate = sp.getLong(keyItemsUpdate, 0);
            if (Math.abs(System.currentTimeMillis() - latestDatesUpdate) >= ITEMS_UPDATE_INTERVAL) {
                // onError releases mIsItemsUpdating so a later check can retry. On success the
                // flag is released by updateItemsFinished.
                updateItems().observeOn(Schedulers.computation()).subscribe(new Subscriber<List<Newspaper>>() {
                    @Override
                    public void onCompleted() {
                        unsubscribe();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        mIsItemsUpdating = false;
                    }

                    @Override
                    public void onNext(List<Newspaper> newspapers) {
                        updateItemsFinished(newspapers);
                    }
                });
            }
        }
    }

    public static Catalog getCatalog(Service service) {
        return getCatalog(service, false);
    }

    public static Catalog getCatalog(Service service, boolean force) {
        return getCatalog(service, force, false, true);
    }

    /**
     * delete clears the service's tables inside a transaction. setTransactionSuccessful sits in
     * finally, so whatever clear() removed before an exception is still committed. delete has no
     * effect when no catalog is cached yet. With createNew false, an uncached service returns
     * null. Synchronized, so threads that ask at once share one catalog and its listeners.
     */
    public static synchronized Catalog getCatalog(Service service, boolean force, boolean delete, boolean createNew) {
        if (service == null) {
            return null;
        }

        if (mCatalogs.containsKey(service.getId())) {
            Catalog catalog = mCatalogs.get(service.getId());
            if (delete) {
                SQLiteDatabase db = DatabaseHelper.getDatabase();
                db.beginTransaction();
                try {
                    catalog.clear(db);
                } finally {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
            }

            catalog.updateIfExpired(force);

            return catalog;
        }

        if (!createNew) {
            return null;
        }

        // The constructor runs its own expiry check with force false, so the force argument has no
        // effect on a newly created catalog. The language check can still force an update.
        Catalog catalog = new Catalog(service);
        mCatalogs.put(service.getId(), catalog);

        return catalog;
    }

    public boolean isUpdating() {
        return mIsUpdating;
    }

    /**
     * Only one update runs at a time. Without a network, it retries after
     * CHECK_NETWORK_CONNECTION_INTERVAL. mIsUpdating is cleared only in onNext or onError.
     */
    public void update() {
        if (mIsUpdating) {
            return;
        }

        if (NetworkConnectionManager.isNetworkAvailable()) {
            mIsUpdating = true;
            Observable<List<Newspaper>> observable = load().observeOn(Schedulers.computation());

            if (mService.isOffline()) {
                observable = observable.flatMap(new Func1<List<Newspaper>, Observable<List<Newspaper>>>() {
                    @Override
                    public Observable<List<Newspaper>> call(List<Newspaper> newspapers) {
                        // Offline services ask for latest-issue info on exactly the titles just
                        // loaded.
                        return Observable.just(newspapers).zipWith(updateLatestIssueInfo(newspapers), new Func2<List<Newspaper>, List<Newspaper>, List<Newspaper>>() {
                            @Override
                            public List<Newspaper> call(List<Newspaper> newspapers, List<Newspaper> updatedNewspapers) {
                                updateItemsFinished(updatedNewspapers);
                                return newspapers;
                            }
                        });
                    }
                });
            } else {
                // Online services run the items update alongside the load; their results are
                // applied before the catalog is reported ready.
                final List<Newspaper> noItems = new ArrayList<>();
                observable = observable.zipWith(updateItems().defaultIfEmpty(noItems), new Func2<List<Newspaper>, List<Newspaper>, List<Newspaper>>() {
                    @Override
                    public List<Newspaper> call(List<Newspaper> newspapers, List<Newspaper> updatedNewspapers) {
                        if (updatedNewspapers != noItems) {
                            updateItemsFinished(updatedNewspapers);
                        }
                        return newspapers;
                    }
                });
            }

            observable.subscribe(new Subscriber<List<Newspaper>>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    // Errors schedule a retry and release both flags, so the next attempt is not
                    // blocked.
                    updateLater();
                    mIsUpdating = false;
                    mIsItemsUpdating = false;
                }

                @Override
                public void onNext(List<Newspaper> newspapers) {
                    mIsUpdating = false;
                    // mIsUpdating is cleared first so that delete() runs now instead of deferring
                    // itself again.
                    if (mIsDeletePending) {
                        delete();
                    } else {
                        mIsEmpty = null;
                        String currentLanguage = Locale.getDefault().getISO3Language();
                        GApp.sInstance.getUserSettings().getCustom().edit().putLong(CATALOG_UPDATE_DATE + '_' + mService.getId(), (new Date()).getTime()).putString(ITEMS_UPDATE_DATE_LANGUAGE + '_' + mService.getId(), currentLanguage).apply();
                        notifyCatalogReady(newspapers);
                    }
                }
            });
        } else {
            updateLater();
        }
    }

    /**
     * An empty list means nothing changed. The items date is then not stored, so the next expiry
     * check tries again.
     */
    private void updateItemsFinished(List<Newspaper> updatedNewspapers) {
        mIsItemsUpdating = false;

        if (!updatedNewspapers.isEmpty()) {
            GApp.sInstance.getUserSettings().getCustom().edit().putLong(ITEMS_UPDATE_DATE + '_' + mService.getId(), (new Date()).getTime()).apply();
            GApp.sInstance.getNewspaperProvider().updateLatestIssueInfo(mService.getId(), updatedNewspapers);
            notifyLatestDatesLoaded(updatedNewspapers, true);
        }
    }

    /**
     * No retries after delete(). update() itself ignores the call if an update is already running.
     */
    private void updateLater() {
        if (mIsDeleted) {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                update();
            }
        };
        HandlerHolder.getHandler().postDelayed(runnable, CHECK_NETWORK_CONNECTION_INTERVAL);
    }

    /**
     * Returns an empty observable while an items update is in progress, so callers receive no
     * onNext. The flag is cleared in updateItemsFinished or in the subscriber's onError.
     */
    private Observable<List<Newspaper>> updateItems() {
        if (mIsItemsUpdating) {
            return Observable.empty();
        }

        mIsItemsUpdating = true;

        Observable<List<Newspaper>> itemsObservable;

        if (mService.isOffline()) {
            itemsObservable = updateLatestIssueInfoOfflineBackwardCompat();
        } else {
            List<Newspaper> itemsList = new LinkedList<>();
            itemsObservable = updateLatestIssueInfo(itemsList);
        }

        return itemsObservable;
    }

    /**
     * With isLatestDates false, an empty list notifies nobody and does not count down the latch.
     * Listeners are copied under the lock and called outside it, so a listener may add or remove
     * listeners while being called. One listener's exception does not stop the others.
     */
    private void notifyLatestDatesLoaded(List<Newspaper> updatedItems, boolean isLatestDates) {
        if (!isLatestDates && updatedItems.isEmpty()) {
            return;
        }

        Collection<CatalogListener> catalogListeners;
        synchronized (mListenerList) {
            catalogListeners = (new WeakHashMap<>(mListenerList)).values();
        }

        for (CatalogListener listener : catalogListeners) {
            try {
                listener.onCatalogLoaded(this, isLatestDates, updatedItems);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        CountDownLatch catalogLatch = mCatalogLatch;
        if (catalogLatch != null) {
            try {
                catalogLatch.countDown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyCatalogReady(List<Newspaper> changed) {
        Collection<CatalogListener> catalogListeners;
        synchronized (mListenerList) {
            catalogListeners = (new WeakHashMap<>(mListenerList)).values();
        }

        for (CatalogListener listener : catalogListeners) {
            try {
                listener.onCatalogReady(this, changed);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The list is fetched on the io scheduler and parsed on computation. The service's tables are
     * then replaced in one transaction before the list is emitted.
     */
    private Observable<List<Newspaper>> load() {
        final List<Newspaper> allNewspapers = new LinkedList<>();
        final HashMap<String, Country> allCountries = new HashMap<>();
        final HashMap<String, Category> allCategories = new HashMap<>();
        final HashMap<String, Category> allRegions = new HashMap<>();
        final HashMap<String, Integer> featuredCids = new HashMap<>(20);
        final List<NewspaperGroup> groups = new ArrayList<>();

        return Observable.create(new Observable.OnSubscribe<XmlNode>() {
            @Override
            public void call(Subscriber<? super XmlNode> subscriber) {
                HttpRequestHelper httpRequestHelper = new HttpRequestHelper("get-titles", false, true);
                try {
                    httpRequestHelper.sendRequest(mService);
                    subscriber.onNext(httpRequestHelper.getResponseNode());
                } catch (Exception e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }

                subscriber.onCompleted();
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(Schedulers.computation())
        .flatMap(new Func1<XmlNode, Observable<List<Newspaper>>>() {
            @Override
            public Observable call(final XmlNode responseNode) {
                return Observable.create(new Observable.OnSubscribe<List<Newspaper>>() {
                    @Override
                    public void call(Subscriber<? super List<Newspaper>> subscriber) {
                        // With a null response every list stays empty, yet the steps below still
                        // clear the service's tables and emit an empty list.
                        if (responseNode != null) {
                            for (XmlNode node : responseNode.getChildren()) {
                                switch (node.getName()) {
                                    case "groups": {
                                        parseGroup(groups, node, null);
                                        break;
                                    }
                                    // Regions attach only to countries already collected from
                                    // newspaper nodes earlier in the response; a country first met
                                    // after this node gets no regions.
                                    case "basecontent-countries": {
                                        for (XmlNode item : node.getChildren()) {
                                            Country lang = allCountries.get(item.getAttribute("iso"));
                                            if (lang != null) {
                                                // A root category built from the country's ISO code
                                                // becomes the parent of that country's regions.
                                                Category baseRegion = new Category(lang.getISOCode(), lang.getISOCode(), 0);
                                                parseCategories(allRegions, item, baseRegion);
                                            }
                                        }
                                        break;
                                    }
                                    case "basecontent-categories": {
                                        parseCategories(allCategories, node, null);
                                        break;
                                    }
                                    case "FeaturedTitles": {
                                        String titlesCidList = node.getValue();
                                        if (!TextUtils.isEmpty(titlesCidList)) {
                                            String[] cidList = titlesCidList.split(",");
                                            // Starts at -1 so the first cid gets order 0. For
                                            // example, "a,b,c" maps a=0, b=1, c=2, and a repeated
                                            // cid keeps its last position.
                                            int orderId = -1;
                                            for (String cid : cidList) {
                                                featuredCids.put(cid, ++orderId);
                                            }
                                        }
                                        break;
                                    }
                                    case "newspaper": {
                                        Newspaper newspaper = Newspaper.create(mService.getId(), node);
                                        allNewspapers.add(newspaper);

                                        for (XmlNode xmlChild : node.getChildren()) {
                                            switch (xmlChild.getName()) {
                                                case "countries": {
                                                    for (XmlNode language : xmlChild.getChildren()) {
                                                        String isoCode = language.getAttribute("ISOCode");
                                                        // Countries are deduplicated by ISO code, so
                                                        // newspapers share one instance and the first node
                                                        // seen for a code supplies its data.
                                                        Country country = allCountries.containsKey(isoCode) ? allCountries.get(isoCode) : Country.create(mService.getId(), language);
                                                        if (!allCountries.containsKey(isoCode)) {
                                                            allCountries.put(isoCode, country);
                                                        }

                                                        if (newspaper.countries == null) {
                                                            newspaper.countries = new ArrayList<>();
                                                        }
                                                        newspaper.countries.add(country);

                                                        for (XmlNode region : language.getChildren()) {
                                                            if (region.getName().equals("region")) {
                                                                if (newspaper.regions == null) {
                                                                    newspaper.regions = new ArrayList<>();
                                                                }

                                                                String name = region.getAttribute("name");
                                                                // Regions are keyed by name alone, so the same
                                                                // region name under two countries becomes one shared
                                                                // category.
                                                                Category category = allRegions.containsKey(name) ? allRegions.get(name) : Category.create(mService.getId(), region);
                                                                if (!allRegions.containsKey(name)) {
                                                                    allRegions.put(name, category);
                                                                }
                                                                newspaper.regions.add(category);
                                                            }
                                                        }
                                                    }
                                                    break;
                                                }
                                                case "basecontent-categories": {
                                                    for (XmlNode category : xmlChild.getChildren()) {
                                                        if (newspaper.categories == null) {
                                                            newspaper.categories = new ArrayList<>();
                                                        }

                                                        String categoryName = category.getAttribute("name");
                                                        Category cat = allCategories.containsKey(categoryName) ? allCategories.get(categoryName) : Category.create(mService.getId(), category);
                                                        if (!allCategories.containsKey(categoryName)) {
                                                            allCategories.put(categoryName, cat);
                                                        }
                                                        newspaper.categories.add(cat);
                                                    }
                                                    break;
                                                }
                                                case "parents": {
                                                    for (XmlNode parent : xmlChild.getChildren()) {
                                                        String cid = parent.getAttribute("cid");
                                                        if (!TextUtils.isEmpty(cid)) {
                                                            if (newspaper.parentCidList == null) {
                                                                newspaper.parentCidList = new ArrayList<>();
                                                            }
                                                            newspaper.parentCidList.add(cid);
                                                        }
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                }
                            }

                            // Frees the parsed tree once its contents have been copied out.
                            responseNode.clear();
                        }

                        // Runs before clear() below, so the service's previous rows are still in
                        // the database when the new list is read against them.
                        GApp.sInstance.getNewspaperProvider().readDates(mService.getId(), allNewspapers);

                        SQLiteDatabase db = DatabaseHelper.getDatabase();
                        if (db != null) {
                            try {
                                db.beginTransaction();
                                clear(db);

                                // Without a featured list, the featured fields keep whatever
                                // Newspaper.create set.
                                if (!featuredCids.isEmpty()) {
                                    for (Newspaper newspaper : allNewspapers) {
                                        newspaper.setIsFeatured(featuredCids.containsKey(newspaper.getCid()));
                                        newspaper.setFeaturedOrder(featuredCids.get(newspaper.getCid()));
                                    }
                                }
                                CountryDbAdapter.insertCountries(db, allCountries.values());
                                CategoryDbAdapter.insertCategories(db, allCategories.values());
                                CategoryDbAdapter.insertCategories(db, allRegions.values());
                                GApp.sInstance.getNewspaperProvider().insertNewspapers(db, allNewspapers);
                                for (Newspaper item : allNewspapers) {
                                    // A title's own parent cid is merged into parentCidList unless
                                    // it points to itself, and only if not already listed.
                                    if (!TextUtils.isEmpty(item.getParentCid()) && !item.getCid().equals(item.getParentCid())) {
                                        if (item.parentCidList == null) {
                                            item.parentCidList = new ArrayList<>();
                                        }
                                        if (!item.parentCidList.contains(item.getParentCid())) {
                                            item.parentCidList.add(item.getParentCid());
                                        }
                                    }
                                    if (item.parentCidList != null && !item.parentCidList.isEmpty()) {
                                        NewspaperSupplementDbAdapter.insertItems(db, item.getCid(), mService.getId(), item.parentCidList);
                                    }
                                }
                                for (NewspaperGroup group : groups) {
                                    GApp.sInstance.getNewspaperGroupDbAdapter().insert(group);
                                }

                                // Any exception in the block rolls back the whole replace and
                                // keeps the previous catalog. The error is passed on instead of
                                // the list, so update() schedules a retry.
                                db.setTransactionSuccessful();
                            } catch (Exception e) {
                                e.printStackTrace();
                                subscriber.onError(e);
                                return;
                            } finally {
                                db.endTransaction();
                            }
                        }

                        subscriber.onNext(allNewspapers);
                        subscriber.onCompleted();
                    }
                }).observeOn(Schedulers.computation());
            }
        })
        .flatMap(new Func1<List<Newspaper>, Observable<List<Newspaper>>>() {
            @Override
            public Observable<List<Newspaper>> call(List<Newspaper> newspapers) {
                // Issue dates are fetched only for catalogs of 1 to 4 titles. For example, 3
                // titles trigger the fetch, while 0 or 5 do not.
                if (newspapers.size() > 0 && newspapers.size() < CATALOG_MAX_ITEMS_FOR_LOAD_DATES) {
                    // zip holds back the list until the dates fetch emits. The dates are stored
                    // and broadcast inside getIssuesDatesForCatalog, so its result is discarded
                    // here.
                    return Observable.just(newspapers).zipWith(getIssuesDatesForCatalog(newspapers), new Func2<List<Newspaper>, List<Newspaper>, List<Newspaper>>() {
                        @Override
                        public List<Newspaper> call(List<Newspaper> newspapers, List<Newspaper> newspapers2) {
                            return newspapers;
                        }
                    });
                }
                return Observable.just(newspapers);
            }
        });
    }

    /**
     * Walks the tree recursively, keyed by name across all levels. A name met again is updated
     * with its new parent instead of being added twice.
     */
    private void parseCategories(HashMap<String, Category> allCategories, XmlNode parant, Category parantCategory) {
        for (XmlNode categoryNode : parant.getChildren()) {
            String categoryName = categoryNode.getAttribute("name");
            Category category;
            if (allCategories.containsKey(categoryName)) {
                category = allCategories.get(categoryName);
                category.update(categoryNode, parantCategory);
            } else {
                category = Category.create(mService.getId(), categoryNode, parantCategory);
                allCategories.put(categoryName, category);
            }
            parseCategories(allCategories, categoryNode, category);
        }
    }

    /**
     * min-items is read from the enclosing node, so every group gets the same value. A missing or
     * non-numeric attribute throws NumberFormatException. Groups without cids are dropped.
     */
    private void parseGroup(List<NewspaperGroup> groupList, XmlNode parant, Category parantCategory) {
        for (XmlNode groupItem : parant.getChildren()) {
            NewspaperGroup newspaperGroup = new NewspaperGroup();
            newspaperGroup.serviceId = mService.getId();
            newspaperGroup.minItems = Integer.parseInt(parant.getAttribute("min-items"));
            newspaperGroup.name = groupItem.getAttribute("name");
            for (XmlNode groupCid : groupItem.getChildren()) {
                newspaperGroup.cids.add(groupCid.getAttribute("cid"));
            }
            if (!newspaperGroup.cids.isEmpty()) {
                groupList.add(newspaperGroup);
            }
        }
    }

    /**
     * Empties the service's tables before a reload. Unlike delete(), it leaves the bundle tables
     * in place.
     */
    private void clear(SQLiteDatabase db) {
        GApp.sInstance.getNewspapersToCountriesDbAdapter().deleteAll(db, mService.getId());
        GApp.sInstance.getNewspapersToCategoriesDbAdapter().deleteAll(db, mService.getId());
        GApp.sInstance.getNewspaperProvider().deleteAll(db, mService.getId());
        NewspaperGroupDbAdapter.deleteAll(db, mService.getId());
        CountryDbAdapter.deleteAll(db, mService.getId());
        NewspaperSupplementDbAdapter.deleteAll(db, mService.getId());
        CategoryDbAdapter.deleteAll(db, mService.getId());
        LatestDatesDbAdapter.deleteAll(db, mService.getId());
        RecentItemsDbAdapter.deleteAll(db, mService.getId());
    }

    /**
     * While an update runs, deletion is only flagged and is carried out in update()'s onNext.
     * mIsDeleted stops further delayed retries. Only the catalog date key is removed, so a catalog
     * created later for the same service reads it as 0 and updates.
     */
    public void delete() {
        if (mIsUpdating) {
            mIsDeletePending = true;
            return;
        }

        mIsDeleted = true;
        mIsDeletePending = false;

        SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db != null) {
            try {
                db.beginTransaction();

                GApp.sInstance.getNewspaperProvider().deleteAll(db, mService.getId());
                GApp.sInstance.getNewspapersToCountriesDbAdapter().deleteAll(db, mService.getId());
                CountryDbAdapter.deleteAll(db, mService.getId());
                NewspaperSupplementDbAdapter.deleteAll(db, mService.getId());
                CategoryDbAdapter.deleteAll(db, mService.getId());
                BundleDbAdapter.deleteAll(db, mService.getId());
                NewspapersToBundlesDbAdapter.deleteAll(db, mService.getId());
                NewspaperGroupDbAdapter.deleteAll(db, mService.getId());
                GApp.sInstance.getNewspapersToCategoriesDbAdapter().deleteAll(db, mService.getId());
                LatestDatesDbAdapter.deleteAll(db, mService.getId());
                RecentItemsDbAdapter.deleteAll(db, mService.getId());

                db.setTransactionSuccessful();
                // Set only after the transaction is marked successful.
                mIsEmpty = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }

        // Listeners are cleared so the removed instance no longer calls them.
        Catalog catalog;
        synchronized (Catalog.class) {
            catalog = mCatalogs.remove(mService.getId());
        }
        if (catalog != null) {
            catalog.cleanUp();
        }

        GApp.sInstance.getUserSettings().getCustom().edit().remove(CATALOG_UPDATE_DATE + "_" + mService.getId()).apply();
    }

    private void cleanUp() {
        synchronized (mListenerList) {
            mListenerList.clear();
        }
    }

    /**
     * Offline services send the cids of the titles already stored, reading only the listed
     * columns.
     */
    private Observable<List<Newspaper>> updateLatestIssueInfoOfflineBackwardCompat() {
        Observable<List<Newspaper>> observable = Observable.create(new Observable.OnSubscribe<List<Newspaper>>() {
            @Override
            public void call(Subscriber<? super List<Newspaper>> subscriber) {
                NewspaperFilter filter = new NewspaperFilter();
                filter.setService(mService);
                filter.columns = new String[] { "cid", "date_activated", "date_latest", "expunge_version", "layout_version", "radio_disabled", "issue_version" };
                subscriber.onNext(GApp.sInstance.getNewspaperProvider().filter(filter));
                subscriber.onCompleted();
            }
        })
        .subscribeOn(Schedulers.computation())
        .observeOn(Schedulers.computation())
        .flatMap(new Func1<List<Newspaper>, Observable<? extends List<Newspaper>>>() {
            @Override
            public Observable<? extends List<Newspaper>> call(List<Newspaper> newspapers) {
                return updateLatestIssueInfo(newspapers);
            }
        });

        return observable;
    }

    /**
     * Requests latest-issue info for the given cids, one <cid> element each; an empty list sends
     * an empty body. The result is emitted only once RecentItem.syncItemList has also emitted, and
     * its Boolean is ignored.
     */
    private Observable<List<Newspaper>> updateLatestIssueInfo(final List<Newspaper> newspapers) {
        Observable<List<Newspaper>> observable = Observable.create(new Observable.OnSubscribe<XmlNode>() {
                    @Override
                    public void call(Subscriber<? super XmlNode> subscriber) {
                        HttpRequestHelper httpRequestHelper = new HttpRequestHelper("get-latest-issue-info", false, true);
                        StringBuilder requestBody = new StringBuilder();
                        for (Newspaper newspaper : newspapers) {
                            requestBody.append("<cid>");
                            requestBody.append(newspaper.getCid());
                            requestBody.append("</cid>");
                        }
                        httpRequestHelper.setRequestBody(requestBody.toString());
                        List<Newspaper> updatedItems = new ArrayList<>();
                        try {
                            httpRequestHelper.sendRequest(mService);
                            subscriber.onNext(httpRequestHelper.getResponseNode());
                        } catch (Exception e) {
                            e.printStackTrace();
                            subscriber.onError(e);
                        }

                        subscriber.onCompleted();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .flatMap(new Func1<XmlNode, Observable<List<Newspaper>>>() {
                    @Override
                    public Observable<List<Newspaper>> call(final XmlNode responseNode) {
                        return Observable.create(new Observable.OnSubscribe<List<Newspaper>>() {
                            @Override
                            public void call(Subscriber<? super List<Newspaper>> subscriber) {
                                List<Newspaper> updatedItems = new ArrayList<>();
                                // SimpleDateFormat instances are not thread-safe and are created
                                // per subscription. Locale.US keeps parsing independent of the
                                // device locale.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                                SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                if (responseNode != null) {
                                    for (XmlNode newspaperNode : responseNode.getChild("cids").getChildren()) {
                                        Newspaper newspaper = new Newspaper();
                                        newspaper.setCid(newspaperNode.getAttribute("cid"));
                                        boolean updated = false;
                                        try {
                                            Date latestIssueDate;
                                            String latestIssueDateString = newspaperNode.getAttribute("date");
                                            // Entries with a missing or unparseable date are
                                            // skipped and never reported as updated.
                                            if (!TextUtils.isEmpty(latestIssueDateString)) {
                                                latestIssueDate = dateFormat.parse(latestIssueDateString);
                                            } else {
                                                continue;
                                            }
                                            if (!latestIssueDate.equals(newspaper.latestIssueDate)) {
                                                newspaper.latestIssueDate = latestIssueDate;
                                                updated = true;
                                            }
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                            continue;
                                        }

                                        Date latestIssueActivationDate;
                                        try {
                                            String latestIssueActivationDateString = newspaperNode.getAttribute("activated");
                                            // A missing or unparseable activation time falls back
                                            // to the current time.
                                            if (TextUtils.isEmpty(latestIssueActivationDateString)) {
                                                latestIssueActivationDate = new Date();
                                            } else {
                                                latestIssueActivationDate = dateTimeFormat.parse(latestIssueActivationDateString);
                                            }
                                        } catch (ParseException e) {
                                            latestIssueActivationDate = new Date();
                                            e.printStackTrace();
                                        }
                                        if (!latestIssueActivationDate.equals(newspaper.latestIssueActivationDate)) {
                                            newspaper.latestIssueActivationDate = latestIssueActivationDate;
                                            updated = true;
                                        }

                                        // Optional attributes; when present, a non-numeric value
                                        // throws NumberFormatException.
                                        if (newspaperNode.getAttribute("layout-version") != null) {
                                            int layoutVersion = Integer.parseInt(newspaperNode.getAttribute("layout-version"));
                                            updated = updated || newspaper.mLayoutVersion != layoutVersion;
                                            newspaper.mLayoutVersion = layoutVersion;
                                        }

                                        if (newspaperNode.getAttribute("sound-disabled") != null) {
                                            int radioDisabled = Integer.parseInt(newspaperNode.getAttribute("sound-disabled"));
                                            updated = updated || newspaper.mRadioDisabled != radioDisabled;
                                            newspaper.mRadioDisabled = radioDisabled;
                                        }

                                        // expunge-id takes precedence over expunge-version when
                                        // both are present.
                                        if (newspaperNode.getAttribute("expunge-id") != null) {
                                            String expungeVersion = newspaperNode.getAttribute("expunge-id");
                                            updated = updated || !expungeVersion.equals(newspaper.mExpungeVersion);
                                            newspaper.mExpungeVersion = expungeVersion;
                                        } else if (newspaperNode.getAttribute("expunge-version") != null) {
                                            String expungeVersion = newspaperNode.getAttribute("expunge-version");
                                            updated = updated || !expungeVersion.equals(newspaper.mExpungeVersion);
                                            newspaper.mExpungeVersion = expungeVersion;
                                        }

                                        if (newspaperNode.getAttribute("issue-version") != null) {
                                            int issueVersion = Integer.parseInt(newspaperNode.getAttribute("issue-version"));
                                            updated = updated || newspaper.mIssueVersion != issueVersion;
                                            newspaper.mIssueVersion = issueVersion;
                                        }
                                        if (updated) {
                                            updatedItems.add(newspaper);
                                        }
                                    }
                                    responseNode.clear();
                                }

                                subscriber.onNext(updatedItems);
                                subscriber.onCompleted();
                            }
                        });
                    }
                });

        return observable.zipWith(RecentItem.syncItemList(mService), new Func2<List<Newspaper>, Boolean, List<Newspaper>>() {
            @Override
            public List<Newspaper> call(List<Newspaper> newspapers, Boolean isLatestDatesChanged) {
                return newspapers;
            }
        });
    }

    /**
     * Never errors. A failed request is printed and an empty or partial list is emitted. Items
     * whose date cannot be parsed are skipped.
     */
    private Observable<List<Newspaper>> getIssuesDatesForCatalog(List<Newspaper> newspapers) {
        return Observable.create(new Observable.OnSubscribe<List<Newspaper>>() {
            @Override
            public void call(Subscriber<? super List<Newspaper>> subscriber) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                HttpRequestHelper helper = new HttpRequestHelper("get-issues-dates-for-catalog");
                final List<Newspaper> items = new LinkedList<>();
                helper.getResponseElement().getChild("item").setStartElementListener(new StartElementListener() {
                    @Override
                    public void start(Attributes attributes) {
                        Newspaper item = new Newspaper();
                        item.setServiceId(mService.getId());
                        item.setCid(attributes.getValue("cid"));
                        try {
                            item.latestIssueDate = dateFormat.parse(attributes.getValue("date"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }

                        if (attributes.getIndex("layout-version") != -1) {
                            item.mLayoutVersion = Integer.parseInt(attributes.getValue("layout-version"));
                        }

                        if (attributes.getIndex("expunge-id") != -1) {
                            item.mExpungeVersion = attributes.getValue("expunge-id");
                        } else if (attributes.getIndex("expunge-version") != -1) {
                            item.mExpungeVersion = attributes.getValue("expunge-version");
                        }

                        if (attributes.getIndex("issue-version") != -1) {
                            item.mIssueVersion = Integer.parseInt(attributes.getValue("issue-version"));
                        }

                        items.add(item);
                    }
                });

                // Only a single-title catalog sends the back-days body.
                if (newspapers.size() == 1)
                    helper.setRequestBody("<back-days>4</back-days>");

                try {
                    helper.sendRequest(mService);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // While a delete is pending, fetched dates are neither stored nor broadcast.
                if (!mIsDeletePending) {
                    LatestDatesDbAdapter.insert(items, mService.getId());
                    notifyLatestDatesLoaded(items, false);
                }

                subscriber.onNext(items);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io());
    }

    public Service getService() {
        return mService;
    }

    /**
     * Callbacks may arrive on background threads. onCatalogLoaded carries latest-issue changes,
     * with isLatestDatesLoaded false when they come from the small-catalog dates fetch.
     * onCatalogReady follows a completed full load.
     */
    public interface CatalogListener {
        void onCatalogLoaded(Catalog catalog, boolean isLatestDatesLoaded, List<Newspaper> newspaperList);

        void onCatalogReady(Catalog catalog, List<Newspaper> newspaperList);
    }
}
