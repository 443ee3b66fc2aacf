/*
 * Runs text searches for the search screen and opens store screens from their results. searchData
 * builds one SearchFilterData per subscription, made of word suggestions, matching history entries
 * and matching newspapers, while searchArticles and searchStatistics read article hits from the
 * app's SearchDbAdapter. Each read loop pulls one row per call from the adapter and closes that
 * cursor in a finally block. The suggestion and history reads hold a static lock, so no two
 * subscriptions in any controller run them at once. searchArticle records history and then hands
 * the params to the listener, while openSource and searchSource navigate through
 * SearchControllerHandler with request code CODE_SEARCH_NEWSPAPER.
 */
package com.evsanor.pressreader.android.search;

import android.app.Activity;
import android.content.Intent;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.IssueLayout;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.search.SearchDbAdapter.Columns;
import com.evsanor.pressreader.android.search.SearchDbAdapter.SearchParams;
import com.evsanor.pressreader.android.search.SearchDbAdapter.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import rx.Observable;
import rx.Subscriber;

public class SearchController {

    /**
     * Static, so it is shared by every controller instance and serializes the suggestion and
     * history reads in searchData across all of them.
     */
    private static final Object LOCK = new Object();
    private final Activity mActivity;
    private final SearchControllerHandler mSearchControllerHandler = new SearchControllerHandler();

    public Activity getActivity() {
        return mActivity;
    }

    public interface SearchListener {
        public boolean searchText(SearchParams searchParams);
    }

    /**
     * Null until setListener is called; searchArticle then only records history.
     */
    private SearchListener listener;

    public SearchController(Activity activity) {
        this.mActivity = activity;
    }

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    /**
     * The query text is stored in history before the listener runs, so it is kept even with no
     * listener; the listener's boolean result is ignored.
     */
    public void searchArticle(SearchParams searchParams) {
        GApp.sInstance.getSearchDbAdapter().insertHistory(searchParams.getText());
        if (listener != null)
            listener.searchText(searchParams);
    }

    /**
     * Maps each hit to an Article through the library catalog, reading rows until getItem returns
     * null. A hit is dropped when its issue is not in the library, when the issue layout cannot be
     * loaded, or when the layout has no article with that id. A malformed article id makes
     * UUID.fromString throw, but the finally block still closes the cursor.
     */
    public static List<Article> searchArticles(SearchParams searchParams) {
        List<Article> actualItems = new ArrayList<Article>();
        try {
            HashMap<String, String> searchResult;
            while ((searchResult = GApp.sInstance.getSearchDbAdapter().getItem(searchParams)) != null) {
                String articleId = searchResult.get(Columns.ARTICLE_ID);
                String issueId = searchResult.get(Columns.ISSUE_ID);
                MyLibraryItem myLibraryItem = GApp.sInstance.getMyLibraryCatalog().findItem(issueId);
                if (myLibraryItem != null) {
                    // The layout is loaded lazily and cached on the library item, so later hits in
                    // the same issue reuse it; if load returns null, the next hit for that issue
                    // tries again.
                    if (myLibraryItem.getLayout() == null) {
                        myLibraryItem.setLayout(IssueLayout.load(myLibraryItem));
                    }
                    if (myLibraryItem.getLayout() != null) {
                        Article article = myLibraryItem.getLayout().getArticle(UUID.fromString(articleId));
                        if (article != null)
                            actualItems.add(article);
                    }
                }
            }
        } finally {
            GApp.sInstance.getSearchDbAdapter().closeItems();
        }

        return actualItems;
    }

    /**
     * total counts every hit. issue counts hits in the given item's issue. cid counts those hits
     * whose issue id starts with the item's four-character cid. So issue <= cid <= total, and a
     * null item leaves issue and cid at 0.
     */
    public static SearchStatistics searchStatistics(SearchParams searchParams, MyLibraryItem myLibraryItem) {
        SearchStatistics res = new SearchStatistics();
        try {
            HashMap<String, String> searchResult;
            while ((searchResult = GApp.sInstance.getSearchDbAdapter().getItem(searchParams)) != null) {
                res.total++;
                if (myLibraryItem != null) {
                    String issueId = searchResult.get(Columns.ISSUE_ID);

                    // Written as getIssueId().equals(issueId), so a null issue id in a row counts
                    // as no match instead of throwing.
                    if (myLibraryItem.getIssueId().equals(issueId)) {
                        res.issue++;
                    }

                    // The null check is needed because startsWith would be called on a null row
                    // value.
                    if (issueId != null && issueId.startsWith(myLibraryItem.getCid()))
                        res.cid++;
                }
            }
        } finally {
            GApp.sInstance.getSearchDbAdapter().closeItems();
        }

        return res;
    }

    /**
     * Keeps the list ordered by descending count by inserting before the first item with a
     * strictly smaller count, so ties go after existing equal counts. Example: counts [9,5,5,2]
     * with a new 5 gives [9,5,5,5,2]. An empty list, or no smaller count, appends at the end.
     */
    private void insertSuggestionItem(List<SearchResult> adapter, SearchResult newItem) {
        int count = adapter.size();
        for (int i = 0; i < count; ++i) {
            SearchResult item = adapter.get(i);
            if (item.getCount() < newItem.getCount()) {
                adapter.add(i, newItem);
                return;
            }
        }
        adapter.add(newItem);
    }

    public void clearHistory() {
        GApp.sInstance.getSearchDbAdapter().clearHistory();
    }

    /**
     * The returned Observable does its work in call, on the subscribing thread, once per
     * subscription. It emits at most one SearchFilterData and returns without emitting as soon as
     * it sees the subscriber has unsubscribed.
     */
    public Observable<SearchFilterData> searchData(final String searchText) {
        return Observable.create(new Observable.OnSubscribe<SearchFilterData>() {
            @Override
            public void call(Subscriber<? super SearchFilterData> subscriber) {
                ArrayList<SearchResult> suggestionItems = new ArrayList<SearchResult>();
                List<SearchResult> historyItems = new ArrayList<SearchResult>();
                List<SearchResult> issueItems = new ArrayList<SearchResult>();
                synchronized (LOCK) {
                    // Suggestions need more than two characters: "ne" skips them and "new" queries
                    // them. History is read for any length.
                    if (searchText.length() > 2) {
                        try {
                            HashMap<String, String> searchIndexRes;
                            while (true) {
                                if (subscriber.isUnsubscribed())
                                    return;
                                // Each call passes a fresh SearchParams with the same text and
                                // gets the adapter's next row; an empty or null row ends the loop.
                                searchIndexRes = GApp.sInstance.getSearchDbAdapter().getSuggestion(new SearchParams(searchText));
                                if (searchIndexRes == null || searchIndexRes.isEmpty())
                                    break;
                                // Both values of a row are offered; insertSuggestion drops empty
                                // text, duplicates and terms with no matching articles.
                                insertSuggestion(suggestionItems, searchIndexRes.get("psuggestion"));
                                insertSuggestion(suggestionItems, searchIndexRes.get("suggestion"));
                            }
                        } finally {
                            // Also runs when the loop returns early on unsubscribe, because a
                            // return inside try still executes finally.
                            GApp.sInstance.getSearchDbAdapter().closeIndexItems();
                        }
                    }
                    try {
                        HashMap<String, String> history;
                        while (true) {
                            if (subscriber.isUnsubscribed())
                                return;
                            history = GApp.sInstance.getSearchDbAdapter().getHistoryItem(new SearchParams(searchText));
                            if (history == null || history.isEmpty())
                                break;
                            historyItems.add(new SearchResult(history.get(SearchDbAdapter.Columns.HISTORY_TEXT)));
                        }
                    } finally {
                        GApp.sInstance.getSearchDbAdapter().closeHistoryItems();
                    }
                }

                // Stays null when the newspaper lookup is skipped, which makes issuesFounded 0.
                List<Newspaper> actualItems = null;
                List<Service> lastOnlineServices = GApp.sInstance.getServiceReachability().getOnlineServices(true);

                // Newspaper lookup needs more than two characters and at least one online service.
                if (searchText.length() > 2 && !lastOnlineServices.isEmpty()) {
                    //detect issues
                    NewspaperFilter f = new NewspaperFilter(NewspaperFilter.Mode.All);
                    f.filterKeyword = searchText.toLowerCase();
                    f.setServices(lastOnlineServices);
                    actualItems = GApp.sInstance.getNewspaperProvider().filter(f);
                    List<Newspaper> sortedNewspapers = new LinkedList<Newspaper>();

                    for (Newspaper item : actualItems) {
                        if (subscriber.isUnsubscribed())
                            return;

                        // Non-supplements always pass; supplements must match a search word by
                        // name.
                        if (isNewspaperMatched(searchText, item))
                            sortedNewspapers.add(item);
                    }
                    // The comparator resolves the library items once, for the filtered list only;
                    // the same lookup then supplies each result's date.
                    NewspaperViewComparator c = new NewspaperViewComparator(sortedNewspapers);
                    Collections.sort(sortedNewspapers, c);
                    for (Newspaper item : sortedNewspapers) {
                        MyLibraryItem myLibraryItem = c.findMyLibrary(item);
                        // The result id is the newspaper cid; the date is the issue date of its
                        // most recently downloaded library copy, or null if it has none.
                        issueItems.add(new SearchResult(item.getCid(), item.getTitle(), myLibraryItem == null ? null : myLibraryItem.getIssueDate()));
                    }
                }

                if (subscriber.isUnsubscribed())
                    return;

                // issuesFounded counts the provider's matches before supplement filtering, so it
                // can exceed issueItems: 5 filtered newspapers with 2 unmatched supplements give
                // issuesFounded 5 and 3 issue items.
                subscriber.onNext(new SearchFilterData(searchText, new SearchResultItems(actualItems == null ? 0 : actualItems.size(), issueItems, historyItems, suggestionItems)));
            }
        });
    }

    /**
     * Payload of one searchData emission; the constructor replaces all three initialized lists
     * with the lists it is given.
     */
    public static class SearchResultItems {
        public int issuesFounded;
        public List<SearchResult> issueItems = new ArrayList<SearchResult>();
        public List<SearchResult> historyItems = new ArrayList<SearchResult>();
        public List<SearchResult> suggestionItems = new ArrayList<SearchResult>();

        public SearchResultItems(int issuesFounded, List<SearchResult> issueItems, List<SearchResult> historyItems, List<SearchResult> suggestionItems) {
            this.issuesFounded = issuesFounded;
            this.issueItems = issueItems;
            this.historyItems = historyItems;
            this.suggestionItems = suggestionItems;
        }
    }

    public static class SearchFilterData extends SearchFilterDataBase<SearchResultItems> {
        public SearchFilterData(String searchText, SearchResultItems data) {
            this.data = data;
            this.searchText = searchText;
        }
    }

    /**
     * Both items compared here are built with an empty id, so contains, which uses
     * SearchResult.equals, dedups by text alone. The article count is queried only for new text,
     * and terms with zero matches are dropped.
     */
    private void insertSuggestion(List<SearchResult> items, String searchText) {
        if (searchText == null || searchText.length() == 0)
            return;

        SearchResult item = new SearchResult(searchText);
        if (!items.contains(item)) {
            item.setCount(GApp.sInstance.getSearchDbAdapter().getArticlesCount(new SearchParams(searchText)));
            if (item.getCount() > 0)
                insertSuggestionItem(items, item);
        }
    }

    /**
     * Request code passed to startActivityForResult by each SearchControllerHandler method.
     */
    public final static int CODE_SEARCH_NEWSPAPER = 0x1ff;

    /**
     * Hyphens become spaces, so "times-sport" gives the words "times" and "sport". A supplement
     * named "Sports Weekly" matches because its lowercased name starts with "sport". Blank words
     * from repeated spaces are skipped.
     */
    private boolean isNewspaperMatched(String searchText, Newspaper item) {
        if (!item.isSupplement())
            return true;

        String[] searchWords = searchText.replace("-", " ").split(" ");
        for (String searchWord : searchWords) {
            searchWord = searchWord.trim();
            if (searchWord.length() == 0)
                continue;
            if (item.getSupplementName().toLowerCase().startsWith(searchWord.toLowerCase()))
                return true;
        }
        return false;
    }

    /**
     * Looks up the provider's copy by cid and does nothing if it is unknown. A title with
     * supplements opens the store filtered by title and cid; any other opens the new-order screen
     * for that cid.
     */
    public void openSource(Newspaper item) {
        Newspaper originalItem = GApp.sInstance.getNewspaperProvider().getNewspaper(item.getCid());
        if (originalItem == null)
            return;

        if (originalItem.getSupplementsCount() > 0)
            mSearchControllerHandler.openLocalStoreItemWithSupplements(mActivity, item);
        else
            mSearchControllerHandler.openNewOrder(mActivity, item, originalItem);
    }

    public void searchSource(String searchText) {
        mSearchControllerHandler.openLocalStore(mActivity, searchText);
    }

    /**
     * Sorts newspapers that have a library copy first, with newer downloads first and dated copies
     * ahead of undated ones. Ties fall to favorites first, then higher rate, then title in reverse
     * case-insensitive order (Z before A). Each rule compares rhs against lhs, which gives the
     * descending order.
     */
    private static class NewspaperViewComparator implements Comparator<Newspaper> {

        /**
         * Holds entries only for newspapers that have a library copy; Hashtable rejects null
         * values, hence the null check before put.
         */
        private final Hashtable<Newspaper, MyLibraryItem> mHash;
        private final List<MyLibraryItem> mMyLibraryItems;

        public NewspaperViewComparator(List<Newspaper> items) {
            // Snapshot of the library taken at construction; later catalog changes do not affect
            // this sort.
            mMyLibraryItems = GApp.sInstance.getMyLibraryCatalog().getItems();
            mHash = new Hashtable<Newspaper, MyLibraryItem>();
            for (Newspaper item : items) {
                MyLibraryItem myItem = getMyLibrary(item);
                if (myItem != null)
                    mHash.put(item, myItem);
            }
        }

        public MyLibraryItem findMyLibrary(Newspaper item) {
            return mHash.get(item);
        }

        @Override
        public int compare(Newspaper lhs, Newspaper rhs) {
            MyLibraryItem rMy = findMyLibrary(rhs);
            MyLibraryItem lMy = findMyLibrary(lhs);

            if (rMy != null && lMy != null && rMy.getDownloadDate() != null && lMy.getDownloadDate() != null)
                return rMy.getDownloadDate().compareTo(lMy.getDownloadDate());
            // Reached when exactly one of the two copies has a download date; the dated one sorts
            // first.
            if (rMy != null && lMy != null && (rMy.getDownloadDate() == null) != (lMy.getDownloadDate() == null))
                return rMy.getDownloadDate() != null ? 1 : -1;
            if (rMy != null && lMy == null)
                return 1;
            if (lMy != null && rMy == null)
                return -1;
            if (rhs.isFavorite() != lhs.isFavorite())
                return rhs.isFavorite() ? 1 : -1;
            if (rhs.getRate() != lhs.getRate())
                return rhs.getRate() > lhs.getRate() ? 1 : -1;
            return rhs.getTitle().compareToIgnoreCase(lhs.getTitle());
        }

        // Picks the most recently downloaded library item for the newspaper
        private MyLibraryItem getMyLibrary(Newspaper item) {
            MyLibraryItem myItem = null;
            for (MyLibraryItem myLibraryItem : mMyLibraryItems) {
                if (myLibraryItem.getCid().equals(item.getCid())) {
                    // The first copy with a matching cid is kept when no copy has a download date;
                    // ties in date keep the earlier copy.
                    if (myItem == null)
                        myItem = myLibraryItem;
                    if (myLibraryItem.getDownloadDate() != null && (myItem.getDownloadDate() == null || myItem.getDownloadDate().before(myLibraryItem.getDownloadDate())))
                        myItem = myLibraryItem;
                }
            }

            return myItem;
        }
    }

    /**
     * Hit counts filled by searchStatistics; all are zero until it runs.
     */
    public static class SearchStatistics {
        public int total;
        public int issue;
        public int cid;
    }

    /**
     * Holds no state; each method builds its intent from the page controller and starts it on the
     * given activity.
     */
    public static class SearchControllerHandler {

        public void openLocalStoreItemWithSupplements(Activity activity, Newspaper item) {
            Intent intent = GApp.sInstance.getPageController().getLocalStore();
            // setFlags replaces any flags already on the intent; single-top reuses the screen if
            // it is already on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("search_text", item.getTitle());
            intent.putExtra("issue_cid", item.getCid());
            activity.startActivityForResult(intent, SearchController.CODE_SEARCH_NEWSPAPER);
            // Only this path closes the calling activity after launching.
            activity.finish();
        }

        public void openNewOrder(Activity activity, Newspaper item, Newspaper originalItem) {
            Intent intent = GApp.sInstance.getPageController().getNewOrder(originalItem.getCid());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivityForResult(intent, SearchController.CODE_SEARCH_NEWSPAPER);
        }

        public void openLocalStore(Activity activity, String text) {
            Intent intent = GApp.sInstance.getPageController().getLocalStore();
            // Unlike the other two paths, no single-top flag is set here.
            intent.putExtra("search_text", text);
            activity.startActivityForResult(intent, SearchController.CODE_SEARCH_NEWSPAPER);
        }
    }
}
