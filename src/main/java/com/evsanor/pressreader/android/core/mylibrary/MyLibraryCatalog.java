/*
 * Keeps the in-memory list of library issues, which is loaded lazily from the item database,
 * merged with messages fetched from each online service, and pruned by cleanup rules. getMessages
 * builds a request that also carries unreported issue-open records. It registers SAX listeners
 * that fill MyLibraryItem objects from each message element, then inserts, replaces or
 * license-updates items and posts bus events. getItemsList loads the list on first use and
 * schedules autoCleanUp on the thread pool. A static read-write lock guards the list, and getItems
 * and the filtered getters hand out copies so callers can iterate without holding it.
 */
package com.evsanor.pressreader.android.core.mylibrary;

import android.database.Cursor;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.advertisement.AdvertisementPlasticBag;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.RecentItem;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.layout.LayoutRect;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryStatsDbAdapter;
import com.evsanor.pressreader.android.core.net.HttpRequestHelper;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.mylibrary.MyLibrarySorter;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.xml.sax.Attributes;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public final class MyLibraryCatalog {
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000. Because the constant is a long, multiplying an int day
     * count by it is done in long arithmetic, so a 14-day period gives 1,209,600,000 ms without
     * int overflow.
     */
    private static final long MILLISECONDS_IN_DAY = 1000 * 60 * 60 * 24;

    /**
     * Static, so every instance shares it. It is set before an async refresh starts and cleared on
     * completion or error, so a second getMessagesAsync call returns at once while one is running.
     */
    private static volatile boolean sIsUpdatingItemsList = false;

    /**
     * Calls delete on items in three passes and removes them from the given list; callers pass a
     * copy, so these removals touch only that copy and not mItemsList. Pass one drops expired
     * advices. Pass two drops advices whose cid also has a real (non-advice, non-virtual) item.
     * Pass three keeps at most the user's limit of real items per cid. Items flagged to prevent
     * cleanup survive all three passes.
     */
    private static void autoCleanUp(List<MyLibraryItem> itemsSnapshot) {
        if (itemsSnapshot == null || itemsSnapshot.isEmpty())
            return;

        long currentTime = System.currentTimeMillis();

        // The expiration period in days comes from a string resource; tryParse falls back to 14
        // when it does not parse.
        int purchAdviceExpirationPeriod = Extensions.tryParse(GApp.sInstance.getString(R.string.purchase_advice_expiration_period), 14);
        // Iterating a copy lets the loop remove from itemsSnapshot without a
        // ConcurrentModificationException.
        List<MyLibraryItem> tempList = new ArrayList<MyLibraryItem>(itemsSnapshot);

        // Remove expired purchase advices
        for (MyLibraryItem item : tempList) {
            if (!item.isPreventCleanup() && item.isAdvice()) {
                // An explicit expiration date in the past expires the advice outright; a null date
                // leaves the decision to the period check below.
                boolean expired = item.getExpirationDate() != null && item.getExpirationDate().getTime() < currentTime;

                // The period check is reached only when the advice is not already expired and has
                // a download date. With a 14-day period, an issue date more than 1,209,600,000 ms
                // before now counts as expired.
                if (!expired && item.getDownloadDate() != null)
                    expired = item.getIssueDate().getTime() + (purchAdviceExpirationPeriod * MILLISECONDS_IN_DAY) < currentTime;

                if (expired) {
                    item.delete();
                    itemsSnapshot.remove(item);
                }
            }
        }

        // Collects the cids that already have a real issue, so the next pass can drop advices for
        // titles already held.
        HashSet<String> cidSet = new HashSet<String>();

        for (MyLibraryItem item : new ArrayList<MyLibraryItem>(itemsSnapshot)) {
            if (!item.isAdvice() && !item.isVirtual()) {
                cidSet.add(item.getCid());
            }
        }

        // Example: a real issue and an advice with the same cid keep the real one and delete the
        // advice, unless the advice is marked to prevent cleanup.
        for (MyLibraryItem item : new ArrayList<MyLibraryItem>(itemsSnapshot)) {
            if (!item.isPreventCleanup() && item.isAdvice() && cidSet.contains(item.getCid())) {
                item.delete();
                itemsSnapshot.remove(item);
            }
        }

        // With nothing left, the limit pass has no work to do.
        if (itemsSnapshot.isEmpty())
            return;


        // Remove in excess of limit titles
        int limit = GApp.sInstance.getUserSettings().getAutoCleanUp();
        // A limit of zero or below turns the per-title limit off.
        if (limit > 0) {
            Hashtable<String, ArrayList<MyLibraryItem>> itemsByCID = new Hashtable<String, ArrayList<MyLibraryItem>>();
            ArrayList<MyLibraryItem> sortedItems = new ArrayList<MyLibraryItem>(itemsSnapshot);
            // Sorting by MessageIdComparator fixes which items count first toward the limit, so
            // that comparator's order decides which issues are kept.
            Collections.sort(sortedItems, new MyLibrarySorter.MessageIdComparator());
            for (MyLibraryItem item : sortedItems) {
                if (!item.isPreventCleanup() && !item.isAdvice() && !item.isVirtual()) {
                    ArrayList<MyLibraryItem> previousItemsList = itemsByCID.get(item.getCid());
                    if (previousItemsList == null) {
                        previousItemsList = new ArrayList<MyLibraryItem>();
                        itemsByCID.put(item.getCid(), previousItemsList);
                    }

                    // Example with limit 2 and three real items of one cid in sorted order: the
                    // first two go into the bucket, and the third finds it full and is deleted.
                    if (previousItemsList.size() < limit) {
                        previousItemsList.add(item);
                    } else {
                        item.delete();
                        itemsSnapshot.remove(item);
                    }
                }
            }
        }
    }

    /**
     * Posted only when a fetch carried newspaper-update messages, in addition to MyLibraryEvent.
     */
    public static class MylibraryUpdateEvent {}

    /**
     * Posted on the bus when getMessages adds or changes items and whenever remove is called.
     */
    public static class MyLibraryEvent {}

    /**
     * Static, so all instances share one lock: the read lock is taken for scans and the write lock
     * for list edits. getItemsList and resetLoaded also synchronize on this object's monitor,
     * which is independent of its read and write locks.
     */
    private static final ReentrantReadWriteLock sItemsListLock = new ReentrantReadWriteLock();

    /**
     * Builds an unsaved virtual advice for the newest issue of the first newspaper matching the
     * filter. It returns null when nothing matches, the match is null, it has no latest issue
     * date, or its service id resolves to no service. The issue id is the parent's cid followed by
     * the eight-digit yyyyMMdd of that latest date, and the message id is that date's epoch
     * milliseconds, so message-id order follows issue date.
     */
    public static MyLibraryItem createVirtualParentLastDateItem(NewspaperFilter filter) {

        List<Newspaper> parents = GApp.sInstance.getNewspaperProvider().filter(filter);
        if (parents.isEmpty())
            return null;
        Newspaper parent = parents.get(0);
        if (parent == null)
            return null;

        Newspaper latestNewspaper = parent.getNewspaperMaxIssueDate();
        if (latestNewspaper == null || latestNewspaper.latestIssueDate == null)
            return null;

        Service service = ServiceManager.getById(latestNewspaper.getServiceId());
        if (service == null)
            return null;

        MyLibraryItem item = new MyLibraryItem();
        item.setVirtual(true);
        item.mTitle = parent.getTitle();
        item.mIsAdvice = true;
        item.mMessageId = latestNewspaper.latestIssueDate.getTime();
        item.mServiceName = service.getName();
        // A new SimpleDateFormat per call avoids sharing a formatter across threads; Locale.US
        // keeps the digits ASCII.
        item.mIssueId = parent.getCid() + new SimpleDateFormat("yyyyMMdd", Locale.US).format(latestNewspaper.latestIssueDate);
        item.mParentCid = item.getCid();
        item.setWidth(parent.getPreviewWidth());
        item.setHeight(parent.getPreviewHeight());

        return item;
    }

    /**
     * Loaded lazily by getItemsList and set back to null by resetLoaded to force a reload. It is
     * volatile so that the double-checked load publishes the new list to other threads. It stays
     * null if the item cursor could not be opened.
     */
    private volatile List<MyLibraryItem> mItemsList;
    /**
     * Uses the default time zone and Locale.US, so the digits are ASCII. SimpleDateFormat is not
     * thread-safe, so findItem(cid, day) synchronizes on it.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);

    /**
     * Fetches messages from every online service in parallel and returns immediately. Each service
     * runs getMessages on the io scheduler, zipped with RecentItem.syncItemList, so a service's
     * value is emitted only when both finish. Because getMessages is synchronized, the fetches
     * still run one at a time on this instance. Emitted values are ignored; only completion and
     * error matter, and both clear the busy flag on the main thread.
     */
    public void getMessagesAsync() {
        if (sIsUpdatingItemsList)
            return;

        sIsUpdatingItemsList = true;

        Observable.from(GApp.sInstance.getServiceReachability().getOnlineServices(true))
                .flatMap(new Func1<Service, Observable<Service>>() {
                    @Override
                    public Observable<Service> call(final Service service) {
                        return Observable.create(new Observable.OnSubscribe<Service>() {
                            @Override
                            public void call(Subscriber<? super Service> subscriber) {
                                // The boolean result of getMessages is dropped here, so a failed
                                // fetch still emits the service and does not end the stream with
                                // an error.
                                getMessages(service);
                                subscriber.onNext(service);
                                subscriber.onCompleted();
                            }
                        })
                                .subscribeOn(Schedulers.io())
                                .zipWith(RecentItem.syncItemList(service), new Func2<Service, Boolean, Service>() {
                                    @Override
                                    public Service call(Service service, Boolean aBoolean) {
                                        return service;
                                    }
                                });
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Service>() {
                    @Override
                    public void onCompleted() {
                        // Clearing the flag lets the next getMessagesAsync call start a new round.
                        sIsUpdatingItemsList = false;
                        unsubscribe();
                    }

                    @Override
                    public void onError(Throwable e) {
                        sIsUpdatingItemsList = false;
                    }

                    @Override
                    public void onNext(Service service) {
                    }
                });

    }

    /**
     * Supplies fresh lists, so both new and updated messages are collected and applied. Returns
     * true when sending the request and deleting the messages threw nothing.
     */
    public synchronized boolean getMessages(Service service) {
        return getMessages(service, new ArrayList<MyLibraryItem>(), new ArrayList<MyLibraryItem>());
    }

    /**
     * Runs one full exchange with a service: it sends open reports, parses messages into items,
     * and deletes those messages on the server. It then merges the items into the list, refreshes
     * advertisement bags, and cleans up and notifies if anything changed. Passing null for
     * newItems or updatedItems parses messages of that kind into nothing and leaves their ids out
     * of the deletion, so the server keeps them. The result is true unless sending or deleting
     * threw.
     */
    protected synchronized boolean getMessages(final Service service, final List<MyLibraryItem> newItems, final List<MyLibraryItem> updatedItems) {
        // Mutable holder shared by the SAX listeners. The message start listener sets it to the
        // item being filled, or to null so that the child listeners ignore that message.
        final NDWrapper<MyLibraryItem> currentMessage = new NDWrapper<MyLibraryItem>();
        // Ids of the messages to delete on the server once the request succeeds.
        final List<Long> messageIds = new ArrayList<Long>();
        boolean hasErrors = false;
        boolean itemsAddedOrChanged = false;

        // Maps the random guid sent with each open report back to its issue id, so the statuses in
        // the response can be matched.
        final Map<UUID, String> openIssues = new HashMap<UUID, String>();

        HttpRequestHelper request = new HttpRequestHelper("get-messages");
        {
            StringBuilder openReport = new StringBuilder();
            Cursor statsCursor = MyLibraryStatsDbAdapter.getUnreportedItems();
            if (statsCursor != null) {
                try {
                    // Without unreported opens, the print-reports block is left out and the body
                    // carries only the thumbnail width.
                    if (statsCursor.getCount() > 0) {
                        openReport.append("<print-reports>");

                        int issueIdCol = statsCursor.getColumnIndex("issue_id");
                        int openTimeCol = statsCursor.getColumnIndex("open_time");

                        while (statsCursor.moveToNext()) {
                            String issueId = statsCursor.getString(issueIdCol);
                            String openTime = statsCursor.getString(openTimeCol);

                            // A fresh random UUID per report ties each open record to its entry in
                            // the server response.
                            final UUID syncId = UUID.randomUUID();
                            openIssues.put(syncId, issueId);
                            openReport.append(String.format("<open guid=\"%s\" issueid=\"%s\" datetime=\"%s\" />", syncId, issueId, openTime));
                        }

                        openReport.append("</print-reports>");
                    }
                } finally {
                    if (statsCursor != null) {
                        statsCursor.close();
                    }
                }
            }
            // The thumbnail-width element is always appended after any print-reports block.
            request.setRequestBody(openReport.append("<thumbnail-width>").append(GlobalConfiguration.PAGE_PREVIEW_WIDTH).append("</thumbnail-width>").toString());
        }

        // For each open element in the response, status "1" marks the report with that guid as
        // sent. Other statuses leave it unreported, so it is sent again on the next fetch. Unknown
        // guids and missing attributes are ignored.
        request.getResponseElement().getChild("open-reports-result").getChild("open").setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes args) {
                String status = args.getValue("status");
                String guid = args.getValue("guid");
                UUID syncId = guid != null ? UUID.fromString(guid) : null;

                if (status != null && syncId != null) {
                    // Mark open as reported
                    if (status.equals("1")) {
                        String issueId = openIssues.get(syncId);
                        if (issueId != null) {
                            MyLibraryStatsDbAdapter.markReported(issueId);

                            // update date
                            MyLibraryItem libraryItem = findItem(issueId);
                            if (libraryItem != null) {
                                libraryItem.mIssueOpenDate = MyLibraryStatsDbAdapter.getItemOpenDate(issueId);
                            }
                        }
                    }
                }
            }
        });

        // Starts at the current time and is increased by one before each message is read. The
        // first parsed item gets now plus 1 ms, the second now plus 2 ms, so one response yields
        // distinct message dates in response order.
        final NDWrapper<Long> messageDate = new NDWrapper<Long>();
        messageDate.value = System.currentTimeMillis();
        // Uses the default locale and time zone, so the parsed sent time is read as device-local
        // time.
        final SimpleDateFormat sentDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        Element messageNode = request.getResponseElement().getChild("message");
        messageNode.setStartElementListener(new StartElementListener() {
            public void start(Attributes attrs) {
                // Incremented for every message element, including types that are not turned into
                // items.
                messageDate.value++;
                String type = attrs.getValue("type");
                long id = Long.parseLong(attrs.getValue("id"));

                // Both newspaper and newspaper-purchase-advise messages become new items; the
                // advise type only sets the advice flag.
                if (type.equalsIgnoreCase("newspaper") || type.equalsIgnoreCase("newspaper-purchase-advise")) {
                    if (newItems == null) {
                        currentMessage.value = null;
                    } else {
                        currentMessage.value = new MyLibraryItem();
                        currentMessage.value.mIsAdvice = type.equalsIgnoreCase("newspaper-purchase-advise");
                        newItems.add(currentMessage.value);
                        messageIds.add(id);
                    }
                } else if (type.equalsIgnoreCase("newspaper-update")) {
                    if (updatedItems == null) {
                        currentMessage.value = null;
                    } else {
                        currentMessage.value = new MyLibraryItem();
                        updatedItems.add(currentMessage.value);
                        messageIds.add(id);
                    }
                } else {
                    // Messages of any other type are not turned into items, but their ids are
                    // still collected, so they are deleted from the server as well.
                    currentMessage.value = null;
                    messageIds.add(id);
                }

                if (currentMessage.value != null) {
                    currentMessage.value.mMessageId = id;

                    try {
                        // A sent time that does not match dd/MM/yyyy HH:mm:ss is logged and leaves
                        // mSentTime unset.
                        currentMessage.value.mSentTime = sentDateFormat.parse(attrs.getValue("sent-time")).getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    currentMessage.value.mServiceName = service.getName();
                    currentMessage.value.mMessageDate = messageDate.value;
                }
            }
        });
        // Every child listener below skips its work when the current message was not turned into
        // an item. A child element ends after its parent starts, so the holder is already set for
        // that message.
        messageNode.getChild("issue-id").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (currentMessage.value != null) {

                    currentMessage.value.mIssueId = body;
                    // The open date is read from the stats database by issue id, so a message for
                    // an issue opened before keeps that recorded open time.
                    currentMessage.value.mIssueOpenDate = MyLibraryStatsDbAdapter.getItemOpenDate(body);
                }
            }
        });
        messageNode.getChild("title").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (currentMessage.value != null) {
                    currentMessage.value.mTitle = body;
                }
            }
        });
        messageNode.getChild("pages").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (currentMessage.value != null) {
                    currentMessage.value.mPagesCount = Integer.parseInt(body);
                }
            }
        });
        messageNode.getChild("enable-smart").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (currentMessage.value != null) {
                    currentMessage.value.mEnableSmart = Boolean.parseBoolean(body);
                }
            }
        });
        messageNode.getChild("parent-name").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (currentMessage.value != null) {
                    currentMessage.value.mParentName = body;
                }
            }
        });
        messageNode.getChild("supplement-name").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (currentMessage.value != null) {
                    currentMessage.value.mSupplementName = body;
                }
            }
        });
        messageNode.getChild("parent-cid").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (currentMessage.value != null) {
                    currentMessage.value.mParentCid = body;
                }
            }
        });
        messageNode.getChild("country").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (currentMessage.value != null) {
                    // All whitespace is stripped, including inside the value, before the country
                    // and language codes are stored.
                    currentMessage.value.mCountry = body.replaceAll("\\s", "");
                }
            }
        });
        messageNode.getChild("language").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (currentMessage.value != null) {
                    currentMessage.value.mLanguage = body.replaceAll("\\s", "");
                }
            }
        });
        messageNode.getChild("sound-disabled").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (currentMessage.value != null) {
                    // Whitespace is removed before parsing; a non-numeric value makes
                    // Integer.parseInt throw NumberFormatException out of the listener.
                    currentMessage.value.mSoundDisabled = Integer.parseInt((body.replaceAll("\\s", "")));
                }
            }
        });
        messageNode.getChild("smartflow-disabled").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (currentMessage.value != null) {
                    // This flag and the ones after it are true only for the exact text "1"; any
                    // other text, including "true" or "1" with whitespace around it, gives false.
                    currentMessage.value.mSmartFlowDisabled = "1".equals(body);
                }
            }
        });
        messageNode.getChild("bookmarks-restricted").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (currentMessage.value != null) {
                    currentMessage.value.mBookmarksRestricted = "1".equals(body);
                }
            }
        });
        messageNode.getChild("page-printing-disabled").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (currentMessage.value != null) {
                    currentMessage.value.mPagePrintingDisabled = "1".equals(body);
                }
            }
        });
        messageNode.getChild("article-printing-disabled").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (currentMessage.value != null) {
                    currentMessage.value.mArticlePrintingDisabled = "1".equals(body);
                }
            }
        });
        messageNode.getChild("comments-disabled").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (currentMessage.value != null) {
                    currentMessage.value.mCommentsDisabled = "1".equals(body);
                }
            }
        });
        messageNode.getChild("article-email-sharing-disabled").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (currentMessage.value != null) {
                    currentMessage.value.mArticleEmailSharingDisabled = "1".equals(body);
                }
            }
        });
        messageNode.getChild("diggit-disabled").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (currentMessage.value != null) {
                    currentMessage.value.mDiggitDisabled = "1".equals(body);
                }
            }
        });
        messageNode.getChild("delicious-disabled").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (currentMessage.value != null) {
                    currentMessage.value.mDeliciousDisabled = "1".equals(body);
                }
            }
        });
        messageNode.getChild("facebook-disabled").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (currentMessage.value != null) {
                    currentMessage.value.mFacebookDisabled = "1".equals(body);
                }
            }
        });
        messageNode.getChild("twitter-disabled").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (currentMessage.value != null) {
                    currentMessage.value.mTwitterDisabled = "1".equals(body);
                }
            }
        });
        messageNode.getChild("livejournal-disabled").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (currentMessage.value != null) {
                    currentMessage.value.mLivejournalDisabled = "1".equals(body);
                }
            }
        });
        messageNode.getChild("wordpress-disabled").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (currentMessage.value != null) {
                    currentMessage.value.mWordpressDisabled = "1".equals(body);
                }
            }
        });
        messageNode.getChild("evernote-disabled").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (currentMessage.value != null) {
                    currentMessage.value.mEvernoteDisabled = "1".equals(body);
                }
            }
        });
        messageNode.getChild("instapaper-disabled").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (currentMessage.value != null) {
                    currentMessage.value.mInstapaperDisabled = "1".equals(body);
                }
            }
        });
        messageNode.getChild("onenote-disabled").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (currentMessage.value != null) {
                    currentMessage.value.mOneNoteSharingDisabled = "1".equals(body);
                }
            }
        });
        messageNode.getChild("translation-disabled").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (currentMessage.value != null) {
                    currentMessage.value.mTranslationDisabled = "1".equals(body);
                }
            }
        });
        messageNode.getChild("copy-article-disabled").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (currentMessage.value != null) {
                    currentMessage.value.mCopyArticleDisabled = "1".equals(body);
                }
            }
        });
        // The vote element sets the vote-disabled flag by the same "1" rule.
        messageNode.getChild("vote").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (currentMessage.value != null) {
                    currentMessage.value.mVoteDisabled = "1".equals(body);
                }
            }
        });
        // Each license URL in a message is extended with query parameters: app version, the
        // service's activation number, client number, preview width, and an image size.
        // findNearestByHeight picks that size from the slider item image height divided by
        // GlobalConfiguration.DPI. A message may carry several URLs, and each is appended to
        // mLicenseUrls in order.
        messageNode.getChild("get-license-url3").setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                if (currentMessage.value != null) {
                    body = String.format(Locale.US,
                            "%s&clientVer=%s" +
                                    "&activationNumber=%s" +
                                    "&ClientNumber=%d" +
                                    "&ClientAddress=00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00" +
                                    "&thumbnailWidth=%d" +
                                    "&optionalParameters=true||%s|1" +
                                    "&statistics=",
                            body,
                            GApp.sInstance.getGeneralInfo().getAppVersion(),
                            service.getActivationNumber(),
                            GApp.sInstance.getGeneralInfo().getClientNumber(),
                            GlobalConfiguration.PAGE_PREVIEW_WIDTH,
                            ImageLoaderManager.ImageSizeResolver.findNearestByHeight((int) (GApp.sInstance.getResources().getDimensionPixelOffset(R.dimen.slider_item_image_height) / GlobalConfiguration.DPI)));

                    currentMessage.value.mLicenseUrls.add(body);
                }
            }
        });
        messageNode.getChild("expiration-date").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (currentMessage.value == null) {
                    return;
                }
                try {
                    // Parsed as yyyy-MM-dd with Locale.US in the default time zone; a mismatch is
                    // logged and leaves the expiration date unset.
                    currentMessage.value.mExpirationDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(body);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        // Message deletion runs only if sendRequest returns normally, so messages from a failed
        // request stay on the server to be fetched again. Any Throwable from either call marks the
        // result as failed, including one thrown by a listener, but items already parsed are still
        // merged below.
        try {
            request.sendRequest(service);
            PRRequests.deleteMessages(service, messageIds);
            hasErrors = false;
        } catch (Throwable e) {
            e.printStackTrace();
            hasErrors = true;
        }

        // The ids are not needed after the delete call.
        messageIds.clear();

        if (newItems != null && !newItems.isEmpty()) {
            // Processing in message-id order decides which of several messages for the same key is
            // merged first.
            Collections.sort(newItems, new MyLibrarySorter.MessageIdComparator());

            for (int i = 0; i < newItems.size(); ++i) {
                MyLibraryItem item = newItems.get(i);

                // Type, schedule, language support and background color come from the newspaper
                // catalog when it knows this service and cid; a background color of zero or below
                // is stored as 0.
                Newspaper newspaper = GApp.sInstance.getNewspaperProvider().getNewspaper(service.getId(), item.getCid());
                if (newspaper != null) {
                    item.setType(newspaper.getType());
                    item.setSchedule(newspaper.getSchedule());
                    item.mIsLanguageSupported = newspaper.isLanguageSupported() ? 1 : 0;
                    item.mBackgroundColor = newspaper.getBackgroundColor() > 0 ? newspaper.getBackgroundColor() : 0;
                }

                // The first 12 characters of the issue id are the key, matched as a prefix against
                // existing items. An existing advice is replaced by the new item, which inherits
                // its row id, message id, and non-zero message date and sent time. An existing
                // real item makes the new message be skipped. No match inserts a new row.
                MyLibraryItem oldItem = findItemByKey(item.mIssueId.substring(0, 12));
                if (oldItem != null) {
                    if (oldItem.isAdvice()) {
                        item.mId = oldItem.mId;
                        item.mMessageId = oldItem.mMessageId;

                        if (oldItem.mMessageDate > 0)
                            item.mMessageDate = oldItem.mMessageDate;
                        if (oldItem.mSentTime > 0)
                            item.mSentTime = oldItem.mSentTime;

                        // The database row is updated first; the in-memory swap then happens under
                        // the write lock, so a reader sees either the old item or the new one.
                        MyLibraryItemDbAdapter.update(item);
                        item.cleanUpStorage();
                        sItemsListLock.writeLock().lock();
                        getItemsList().remove(oldItem);
                        getItemsList().add(item);
                        sItemsListLock.writeLock().unlock();
                    }
                } else {
                    // With no match, the item gets its base directory set before the insert call,
                    // takes the returned row id, and is appended under the write lock.
                    item.setCurrentBaseDir();

                    item.mId = MyLibraryItemDbAdapter.insert(item);
                    item.cleanUpStorage();
                    sItemsListLock.writeLock().lock();
                    getItemsList().add(item);
                    sItemsListLock.writeLock().unlock();
                }
            }

            // Set whenever any new message arrived, even if each one was skipped because a real
            // item already held its key.
            itemsAddedOrChanged = true;
        }

        if (updatedItems != null && !updatedItems.isEmpty()) {
            Collections.sort(updatedItems, new MyLibrarySorter.MessageIdComparator());

            for (int i = 0; i < updatedItems.size(); ++i) {
                MyLibraryItem item = updatedItems.get(i);

                // Updates use the same 12-character prefix key; an update whose key matches no
                // item is dropped and does not count as a change.
                MyLibraryItem oldItem = findItemByKey(item.mIssueId.substring(0, 12));
                if (oldItem != null) {
                    // The same full issue id means only the license changed. A different one means
                    // the issue was replaced: delete is called on the old item and the new one is
                    // inserted, keeping the old message date and sent time when they are set.
                    if (oldItem.getIssueId().equals(item.getIssueId())) {
                        oldItem.licenseUpdate();
                    } else {

                        if (oldItem.mMessageDate > 0)
                            item.mMessageDate = oldItem.mMessageDate;
                        if (oldItem.mSentTime > 0)
                            item.mSentTime = oldItem.mSentTime;

                        sItemsListLock.writeLock().lock();

                        oldItem.delete();
                        item.mId = MyLibraryItemDbAdapter.insert(item);

                        getItemsList().add(item);

                        sItemsListLock.writeLock().unlock();
                    }

                    itemsAddedOrChanged = true;
                }
            }

        }

        // Advertisement bags are fetched from the primary service for the whole list and assigned
        // to each item under the write lock, so the list cannot change meanwhile. A failure is
        // logged and does not affect the method's result.
        if (GApp.sInstance.getAppConfiguration().isAdvertisementDisplayEnabled()) {
            // request Advertisement Plastic Bags
            sItemsListLock.writeLock().lock();
            try {
                List<AdvertisementPlasticBag> bags = PRRequests.getAdvertisementPlasticBags(ServiceManager.getPrimaryService(), getItemsList());
                for (MyLibraryItem item : getItemsList()) {
                    AdvertisementPlasticBag.setAdvertisementPlasticBag(bags, item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            sItemsListLock.writeLock().unlock();
        }

        // Cleanup runs on a copy of the list; then listeners are notified and downloading is
        // started.
        if (itemsAddedOrChanged) {
            autoCleanUp(new ArrayList<MyLibraryItem>(getItemsList()));

            if (updatedItems != null && !updatedItems.isEmpty()) {
                GApp.sInstance.getBus().postEvent(new MylibraryUpdateEvent());
            }
            GApp.sInstance.getBus().postEvent(new MyLibraryEvent());
            GApp.sInstance.getDownloadServiceHelper().startDownloading(-1);
        }

        // Only request and deletion errors affect the result; the merge, advertisement and cleanup
        // steps do not.
        return !hasErrors;
    }

    /**
     * Returns the first item, in list order, whose issue id starts with the key, or null.
     * getMessages calls it with the 12-character prefix of an incoming issue id.
     */
    private MyLibraryItem findItemByKey(String key) {
        sItemsListLock.readLock().lock();
        try {
            for (MyLibraryItem item : getItemsList()) {
                if (item.getIssueId().startsWith(key)) {
                    return item;
                }
            }
        } finally {
            sItemsListLock.readLock().unlock();
        }

        return null;
    }

    /**
     * Returns a copy taken under the read lock, or an empty list when loading produced no list, so
     * callers can iterate or modify it without affecting the catalog.
     */
    public List<MyLibraryItem> getItems() {
        sItemsListLock.readLock().lock();
        try {
            List<MyLibraryItem> itemsList = getItemsList();
            if (itemsList == null) {
                itemsList = new ArrayList<MyLibraryItem>(0);
            }
            return new ArrayList<MyLibraryItem>(itemsList);
        } finally {
            sItemsListLock.readLock().unlock();
        }
    }

    /**
     * Copies only real items, those that are neither virtual nor advice, under the read lock.
     */
    public List<MyLibraryItem> getRealItems() {
        sItemsListLock.readLock().lock();
        try {
            ArrayList<MyLibraryItem> list = new ArrayList<MyLibraryItem>();
            List<MyLibraryItem> itemsList = getItemsList();
            if (itemsList == null) {
                // ignore
            } else {
                for (MyLibraryItem item : itemsList) {
                    if (item.isVirtual() || item.isAdvice()) {
                        // skip
                    } else {
                        list.add(item);
                    }
                }
            }

            return list;
        } finally {
            sItemsListLock.readLock().unlock();
        }
    }

    /**
     * Copies only advices that are not virtual, under the read lock.
     */
    public List<MyLibraryItem> getPurchaseAdvices() {
        sItemsListLock.readLock().lock();
        try {
            ArrayList<MyLibraryItem> list = new ArrayList<MyLibraryItem>();
            List<MyLibraryItem> itemsList = getItemsList();
            if (itemsList == null) {
                // ignore
            } else {
                for (MyLibraryItem item : itemsList) {
                    if (item.isVirtual()) {
                        // skip
                    } else if (!item.isAdvice()) {
                        // skip
                    } else {
                        list.add(item);
                    }
                }
            }

            return list;
        } finally {
            sItemsListLock.readLock().unlock();
        }

    }

    /**
     * Counts over a copy from getItems. With countAdvices false, advices are left out, while
     * virtual items that are not advices are always counted. Example: two real items and one
     * advice give 3 with true and 2 with false.
     */
    public int getItemsCount(boolean countAdvices) {
        int number = 0;
        for (MyLibraryItem item : getItems()) {
            if (!countAdvices && item.isAdvice()) {
                continue;
            }
            ++number;
        }
        return number;
    }

    /**
     * Double-checked lazy load: the volatile field is tested without locking, then again inside
     * the lock object's monitor, so only one thread loads. After loading, it schedules autoCleanUp
     * on the thread pool, so the first caller can get the list before cleanup has run.
     */
    private List<MyLibraryItem> getItemsList() {
        if (mItemsList == null) {
            synchronized (sItemsListLock) {
                if (mItemsList == null) {
                    loadItemsList();
                    autoCleanUp();
                }
            }
        }
        return mItemsList;
    }

    /**
     * Dropping the list makes the next getItemsList call reload from the database and schedule
     * another cleanup.
     */
    public void resetLoaded() {
        synchronized (sItemsListLock) {
            mItemsList = null;
        }
    }

    /**
     * Runs cleanup on a thread pool rather than on the caller's thread, then removes reported
     * stats rows for issues no longer in the library.
     */
    public void autoCleanUp() {
        GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("MyLibraryCatalog getItemsList") {
            @Override
            public void run() {
                autoCleanUp(new ArrayList<MyLibraryItem>(getItemsList()));
                synchronizeStatsList();
            }
        });
    }

    /**
     * Scans a copy from getItems, so no lock is held during the search; returns null when no item
     * has the id.
     */
    public MyLibraryItem findItemById(long id) {
        for (MyLibraryItem item : getItems()) {
            if (item != null && item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Matches the full issue id ignoring case, under the read lock, and returns the first match or
     * null.
     */
    public MyLibraryItem findItem(String issueId) {
        sItemsListLock.readLock().lock();
        try {
            for (MyLibraryItem item : getItemsList()) {
                if (item.getIssueId().equalsIgnoreCase(issueId)) {
                    return item;
                }
            }
        } finally {
            sItemsListLock.readLock().unlock();
        }

        return null;
    }

    /**
     * An empty or null cid gives an empty list without touching the item list. Otherwise it
     * returns every item whose cid equals it exactly, in list order.
     */
    public List<MyLibraryItem> findItemsByCid(String cid) {
        List<MyLibraryItem> items = new ArrayList<MyLibraryItem>();
        if (TextUtils.isEmpty(cid))
            return items;

        sItemsListLock.readLock().lock();
        try {
            for (MyLibraryItem item : getItemsList()) {
                if (item.getCid().equals(cid)) {
                    items.add(item);
                }
            }
        } finally {
            sItemsListLock.readLock().unlock();
        }

        return items;
    }

    /**
     * Builds the expected prefix as the cid followed by the eight-digit yyyyMMdd of the given day.
     * The search returns the first item for that title and day, whatever follows the date in its
     * issue id.
     */
    public MyLibraryItem findItem(String cid, Date day) {
        if (TextUtils.isEmpty(cid) || day == null) {
            return null;
        }

        sItemsListLock.readLock().lock();
        try {
            String expectedId;

            synchronized (format) {
                expectedId = cid + format.format(day);
            }

            for (MyLibraryItem item : getItemsList()) {
                if (item.getIssueId().startsWith(expectedId)) {
                    return item;
                }
            }
        } finally {
            sItemsListLock.readLock().unlock();
        }

        return null;
    }

    /**
     * Reads every row of the item database into new MyLibraryItem objects; if the cursor cannot be
     * opened, mItemsList is left as it is. The list is published only after the cursor loop. Items
     * missing language support or background color are then filled in from the newspaper catalog.
     */
    private void loadItemsList() {
        Cursor cursor = MyLibraryItemDbAdapter.getItems();
        if (cursor == null) {
            return;
        }

        ArrayList<MyLibraryItem> list = new ArrayList<MyLibraryItem>();

        try {
            // Column indexes are looked up once before the loop. getColumnIndex returns -1 for a
            // missing column, and only width, height and type check for that.
            int idCol = cursor.getColumnIndex("rowid");
            int issueIdCol = cursor.getColumnIndex("issue_id");
            int titleCol = cursor.getColumnIndex("title");
            int pageCountCol = cursor.getColumnIndex("pages_count");
            int enableSmartCol = cursor.getColumnIndex("enable_smart");
            int parentNameCol = cursor.getColumnIndex("parent_name");
            int countryCol = cursor.getColumnIndex("country");
            int languageCol = cursor.getColumnIndex("language");
            int stateCol = cursor.getColumnIndex("state");
            int licenseUrlsCol = cursor.getColumnIndex("license_urls");
            int currentPageNumberCol = cursor.getColumnIndex("current_page_number");
            int certificateCol = cursor.getColumnIndex("certificate");
            int adviceCol = cursor.getColumnIndex("advice");
            int isRtlCol = cursor.getColumnIndex("is_right_to_left");
            int messageIdCol = cursor.getColumnIndex("message_id");
            int downloadDateCol = cursor.getColumnIndex("download_date");
            int expirationDateCol = cursor.getColumnIndex("expiration_date");
            int noCleanUp = cursor.getColumnIndex("prevent_cleanup");
            int serviceNameCol = cursor.getColumnIndex("service_name");
            int layoutVersionCol = cursor.getColumnIndex("layout_version");
            int languageSupportCol = cursor.getColumnIndex("language_support");
            int soundDisabledCol = cursor.getColumnIndex("sound_disabled");
            int isOpenedCol = cursor.getColumnIndex("is_opened");
            int smartflowDisabledCol = cursor.getColumnIndex("is_smartflow_disabled");
            int bookmarksRestrictedCol = cursor.getColumnIndex("is_bookmarks_restricted");
            int pagePrintingCol = cursor.getColumnIndex("is_page_printing_disabled");
            int articlePrintingCol = cursor.getColumnIndex("is_article_printing_disabled");
            int commentsCol = cursor.getColumnIndex("is_comments_disabled");
            int emailSharingCol = cursor.getColumnIndex("is_article_email_sharing_disabled");
            int digitDisabledCol = cursor.getColumnIndex("is_diggit_disabled");
            int deliciousDisabledCol = cursor.getColumnIndex("is_delicious_disabled");
            int facebookCol = cursor.getColumnIndex("is_facebook_disabled");
            int twitterCol = cursor.getColumnIndex("is_twitter_disabled");
            int livejournalCol = cursor.getColumnIndex("is_livejournal_disabled");
            int wordpressCol = cursor.getColumnIndex("is_wordpress_disabled");
            int evernoteCol = cursor.getColumnIndex("is_evernote_disabled");
            int instapaperCol = cursor.getColumnIndex("is_instapaper_disabled");
            int onenoteCol = cursor.getColumnIndex("is_onenote_disabled");
            int translationCol = cursor.getColumnIndex("is_translation_disabled");
            int copyArticleCol = cursor.getColumnIndex("is_copy_article_disabled");
            int voteCol = cursor.getColumnIndex("is_vote_disabled");
            int encTypeCol = cursor.getColumnIndex("enc_type");
            int supplementCol = cursor.getColumnIndex("supplement_name");
            int parentCidCol = cursor.getColumnIndex("parent_cid");
            int backgroundCol = cursor.getColumnIndex("background_color");
            int widthCol = cursor.getColumnIndex("width");
            int heightCol = cursor.getColumnIndex("height");
            int messageDateCol = cursor.getColumnIndex("message_date");
            int expungeVersionCol = cursor.getColumnIndex("expunge_version");
            int sentTimeCol = cursor.getColumnIndex("sent_time");
            int typeCol = cursor.getColumnIndex("mylibrary_type");
            int baseDirCol = cursor.getColumnIndex("base_dir");
            int scheduleCol = cursor.getColumnIndex("schedule");

            while (cursor.moveToNext()) {
                MyLibraryItem item = new MyLibraryItem();
                list.add(item);

                item.mId = cursor.getLong(idCol);
                item.mIssueId = cursor.getString(issueIdCol);
                item.mTitle = cursor.getString(titleCol);
                item.mPagesCount = cursor.getInt(pageCountCol);
                item.mEnableSmart = cursor.getInt(enableSmartCol) == 1;
                item.mParentName = cursor.getString(parentNameCol);
                item.mCountry = cursor.getString(countryCol);
                item.mLanguage = cursor.getString(languageCol);
                item.mState = new AtomicInteger(cursor.getInt(stateCol));

                // License URLs are stored as one newline-separated string; blank lines are
                // skipped.
                String licenseUrls = cursor.getString(licenseUrlsCol);
                if (!TextUtils.isEmpty(licenseUrls)) {
                    for (String url : licenseUrls.split("\n")) {
                        if (!TextUtils.isEmpty(url)) {
                            item.mLicenseUrls.add(url);
                        }
                    }
                }

                item.mCurrentPageNumber = cursor.getInt(currentPageNumberCol);
                item.mCertificateString = cursor.getString(certificateCol);
                item.mIssueOpenDate = MyLibraryStatsDbAdapter.getItemOpenDate(item.mIssueId);
                item.mIsAdvice = cursor.getInt(adviceCol) == 1;
                item.mIsRightToLeft = cursor.getInt(isRtlCol) == 1;
                item.mMessageId = cursor.getLong(messageIdCol);
                item.mSentTime = cursor.getLong(sentTimeCol);
                // A missing or unparseable download date leaves the field null; the outer try also
                // covers failures while reading the column.
                try {
                    String dateString = cursor.getString(downloadDateCol);
                    if (!TextUtils.isEmpty(dateString)) {
                        SimpleDateFormat format = MyLibraryItemDbAdapter.sFormat.get();
                        try {
                            item.mDownloadDate = format.parse(dateString);
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }
                try {
                    String dateString = cursor.getString(expirationDateCol);
                    if (!TextUtils.isEmpty(dateString)) {
                        SimpleDateFormat format = MyLibraryItemDbAdapter.sFormat.get();
                        try {
                            item.mExpirationDate = format.parse(dateString);
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }
                item.mPreventCleanUp = cursor.getInt(noCleanUp) == 1;
                item.mServiceName = cursor.getString(serviceNameCol);
                // These columns are parsed from strings; a null or non-numeric value makes
                // parseInt throw NumberFormatException and leaves the field at its prior value.
                // forceSyncItemState later treats -1 in language support or background color as
                // missing.
                try {
                    item.mSoundDisabled = Integer.parseInt(cursor.getString(soundDisabledCol));
                } catch (NumberFormatException e) {
                    // Intentionally blank
                }
                try {
                    item.mIsLanguageSupported = Integer.parseInt(cursor.getString(languageSupportCol));
                } catch (NumberFormatException e) {
                    // Intentionally blank
                }
                try {
                    item.mBackgroundColor = Integer.parseInt(cursor.getString(backgroundCol));
                } catch (NumberFormatException e) {
                    // Intentionally blank
                }
                // When the layout version is absent or not a number, items with smart layout
                // enabled fall back to version 1.
                try {
                    item.mLayoutVersion = Integer.parseInt(cursor.getString(layoutVersionCol));
                } catch (NumberFormatException e) {
                    if (item.mEnableSmart) {
                        item.mLayoutVersion = 1;
                    }
                }

                item.mExpungeVersion = cursor.getString(expungeVersionCol);
                // An empty or null expunge version is normalised to "0".
                if (TextUtils.isEmpty(item.mExpungeVersion)) {
                    item.mExpungeVersion = "0";
                }
                item.mIsOpened = cursor.getInt(isOpenedCol) == 1;
                item.mSmartFlowDisabled = cursor.getInt(smartflowDisabledCol) == 1;
                item.mBookmarksRestricted = cursor.getInt(bookmarksRestrictedCol) == 1;
                item.mPagePrintingDisabled = cursor.getInt(pagePrintingCol) == 1;
                item.mArticlePrintingDisabled = cursor.getInt(articlePrintingCol) == 1;
                item.mCommentsDisabled = cursor.getInt(commentsCol) == 1;
                item.mArticleEmailSharingDisabled = cursor.getInt(emailSharingCol) == 1;
                item.mDiggitDisabled = cursor.getInt(digitDisabledCol) == 1;
                item.mDeliciousDisabled = cursor.getInt(deliciousDisabledCol) == 1;
                item.mFacebookDisabled = cursor.getInt(facebookCol) == 1;
                item.mTwitterDisabled = cursor.getInt(twitterCol) == 1;
                item.mLivejournalDisabled = cursor.getInt(livejournalCol) == 1;
                item.mWordpressDisabled = cursor.getInt(wordpressCol) == 1;
                item.mEvernoteDisabled = cursor.getInt(evernoteCol) == 1;
                item.mInstapaperDisabled = cursor.getInt(instapaperCol) == 1;
                item.mOneNoteSharingDisabled = cursor.getInt(onenoteCol) == 1;
                item.mTranslationDisabled = cursor.getInt(translationCol) == 1;
                item.mCopyArticleDisabled = cursor.getInt(copyArticleCol) == 1;
                item.mVoteDisabled = cursor.getInt(voteCol) == 1;
                item.EncryptionType = cursor.getInt(encTypeCol);
                item.mSupplementName = cursor.getString(supplementCol);
                item.mParentCid = cursor.getString(parentCidCol);
                if (widthCol >= 0) {
                    item.setWidth(cursor.getInt(widthCol));
                }
                if (heightCol >= 0) {
                    item.setHeight(cursor.getInt(heightCol));
                }
                item.mMessageDate = cursor.getLong(messageDateCol);

                // The stored type is an ordinal index into NewspaperType.values(), so reordering
                // that enum changes how stored rows are read.
                if (typeCol >= 0 && !cursor.isNull(typeCol)) {
                    item.setType(Newspaper.NewspaperType.values()[cursor.getInt(typeCol)]);
                }

                // An empty base_dir yields a null base directory.
                String path = cursor.getString(baseDirCol);
                File baseDir = TextUtils.isEmpty(path) ? null : new File(path);
                item.setBaseDir(baseDir);
                item.updateDownloadProgress(0, false);
                item.setSchedule(cursor.getString(scheduleCol));

                // When no positive size is stored, it is taken from the first page rect and
                // written back, so later loads read it from the database.
                if (item.getWidth() <= 0 || item.getHeight() <= 0) {
                    final LayoutRect layoutRect = Page.getFirstPageRect(item);

                    if (layoutRect != null) {
                        item.setWidth(layoutRect.width);
                        item.setHeight(layoutRect.height);

                        MyLibraryItemDbAdapter.updateSize(item);
                    }
                }
            }
        } finally {
            cursor.close();
        }

        // Assigned before the loop below, so other threads can see the list while catalog values
        // are still being filled in.
        mItemsList = list;

        // Fill in missing language support and background color from the newspaper catalog
        for (MyLibraryItem item : list) {
            forceSyncItemState(item);
        }
    }

    /**
     * Only items with -1 in either field are touched. Both fields are then overwritten from the
     * catalog newspaper found by cid, and the row is updated. Items whose newspaper is not found
     * keep -1.
     */
    private void forceSyncItemState(MyLibraryItem item) {
        if (item.mIsLanguageSupported == -1 || item.mBackgroundColor == -1) {
            Newspaper newspaper = GApp.sInstance.getNewspaperProvider().getNewspaper(item.getCid());
            if (newspaper != null) {
                item.mIsLanguageSupported = newspaper.isLanguageSupported() ? 1 : 0;
                item.mBackgroundColor = newspaper.getBackgroundColor() > 0 ? newspaper.getBackgroundColor() : 0;
                MyLibraryItemDbAdapter.update(item);
            }
        }
    }

    /**
     * Deletes reported stats rows whose issue id is not among the current items. A read error
     * while collecting rows is logged, and the rows read before it are still checked.
     */
    private void synchronizeStatsList() {

        HashSet<String> set = new HashSet<String>();
        for (MyLibraryItem item : getItems()) {
            set.add(item.getIssueId());
        }

        List<String> statsItems = new ArrayList<String>();
        Cursor statsCursor = MyLibraryStatsDbAdapter.getReportedItems();
        if (statsCursor == null)
            return;

        try {
            int issueIdCol = statsCursor.getColumnIndex("issue_id");
            while (statsCursor.moveToNext()) {
                statsItems.add(statsCursor.getString(issueIdCol));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            statsCursor.close();
        }

        for (String issueId : statsItems) {
            if (!set.contains(issueId)) {
                MyLibraryStatsDbAdapter.deleteReported(issueId);
            }
        }
    }

    /**
     * Picks semi-ready items for the widget: real items when at least one exists, otherwise
     * advices. Advices are collected until the first semi-ready real item clears them, and after
     * that only real items are added. Example: advice A, advice B, real C, advice D and real E,
     * all semi-ready, give C and E.
     */
    public List<MyLibraryItem> getForWidgetItems() {
        List<MyLibraryItem> forWidgetItems = new ArrayList<MyLibraryItem>();
        boolean hasReadyItem = false;
        for (MyLibraryItem item : getItems()) {
            if (!item.isSemiReady()) {
                continue;
            }

            if (!item.isAdvice()) {
                if (!hasReadyItem) {
                    forWidgetItems.clear();
                }

                hasReadyItem = true;
                forWidgetItems.add(item);
            } else if (!hasReadyItem) {
                forWidgetItems.add(item);
            }
        }

        return forWidgetItems;
    }

    /**
     * Removes the item from the in-memory list under the write lock, skipping the step when the
     * list is not loaded, then posts MyLibraryEvent. It reads mItemsList directly rather than
     * through getItemsList, so it never triggers a load.
     */
    public void remove(MyLibraryItem item) {
        sItemsListLock.writeLock().lock();
        try {
            if (mItemsList != null)
                mItemsList.remove(item);
        } finally {
            sItemsListLock.writeLock().unlock();
        }
        GApp.sInstance.getBus().postEvent(new MyLibraryEvent());
    }
}
