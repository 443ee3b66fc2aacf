/*
 * Feeds the search box's drop-down of suggestions. For each query text, the filter first checks
 * that online services can be used. With empty text it fetches only search history; otherwise it
 * combines six lookups with zip into one result, and each lookup falls back to an empty value on
 * error. displayData then rebuilds the flat mItems list in section order, each section a header
 * row followed by item rows, and appends action rows; getCount, getItemViewType and getView all
 * read that list, and each row binds its own view and click handlers. Both the bus subscription
 * made in the constructor and the clear-history request must be released through onDestroy.
 */
package com.evsanor.pressreader.android.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.net.FTSHistoryService;
import com.evsanor.pressreader.android.core.net.OpinionService;
import com.evsanor.pressreader.android.core.net.SocialService;
import com.evsanor.pressreader.android.core.net.SourcesService;
import com.evsanor.pressreader.android.hotspot.HotSpotInfoMarker;
import com.evsanor.pressreader.android.hotspot.HotSpotInfoMarkerList;
import com.evsanor.pressreader.android.opinion.Leader;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.opinion.OpinionController;
import com.evsanor.pressreader.android.opinion.OpinionHolder;
import com.evsanor.pressreader.android.opinion.Trend;
import com.evsanor.pressreader.android.opinion.TrendsSuggestionItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func6;
import rx.subscriptions.CompositeSubscription;

/**
 * A list adapter whose rows all come from mItems. The public and protected hooks (getDataEnum, the
 * lookup methods, getArea, showTrend, onHotSpotInfoMarkerClick) let a subclass change which data
 * is fetched and how taps are handled without touching row building.
 */
public class SearchViewSuggestionAdapter extends SearchAdapter {
    /**
     * Section kinds of the drop-down. displayData walks them in declaration order through
     * getDataEnum, so this order is the on-screen order: Sources first, then Opinions, Channels,
     * HotSpots, History, Trends and Recommendations last.
     */
    public enum Enum {
        Sources,
        Opinions,
        Channels,
        HotSpots,
        History,
        Trends,
        Recommendations
    }

    private final SearchView mSearchView;
    private final SearchController mSearchController;
    /**
     * Pending clear-history request. It is cancelled and replaced on every clear tap and cancelled
     * again in onDestroy, so at most one such request is live at a time.
     */
    private Subscription mClearSubscription;

    /**
     * Rows currently shown, in display order. displayData clears and refills it, and
     * updateOpinionSuggestionItem patches a payload in place; every adapter query reads it by
     * position.
     */
    private List<SearchItem> mItems = new ArrayList<>();

    /**
     * Holds the bus subscription from the constructor. After onDestroy unsubscribes it, the
     * composite stays unsubscribed, so RxJava unsubscribes anything added to it later straight
     * away.
     */
    private CompositeSubscription mSubscriptions = new CompositeSubscription();

    /**
     * The controller is read from the view once here. Source taps use this captured instance,
     * while opinion rows ask the view for its opinion controller on each bind.
     */
    public SearchViewSuggestionAdapter(SearchView searchView) {
        mSearchView = searchView;
        mSearchController = mSearchView.getController();
        // When an opinion's follow state changes elsewhere, the matching opinion row gets the new
        // object. Events are moved to the main thread because the handler edits mItems and calls
        // notifyDataSetChanged.
        mSubscriptions.add(GApp.sInstance.getBus().observerFor(OpinionController.OpinionFollowChangedEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<OpinionController.OpinionFollowChangedEvent>() {
                    @Override
                    public void call(OpinionController.OpinionFollowChangedEvent event) {
                        updateOpinionSuggestionItem(event.opinion);
                    }
                }));
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the ordinal of the row's SearchItemsEnum, so rows of one kind share
        // recycled views. For example, an Opinions row gives 4 and its header gives 3.
        return mItems.get(position).getItemViewType();
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every ordinal that getItemViewType can return. It counts all 17
        // SearchItemsEnum constants, giving types 0 through 16.
        return SearchItemsEnum.values().length;
    }

    @Override
    public void onDestroy() {
        // Cancels a clear-history request still in flight so its callback cannot reach the search
        // view after teardown.
        if (mClearSubscription != null) {
            if (!mClearSubscription.isUnsubscribed())
                mClearSubscription.unsubscribe();
            mClearSubscription = null;
        }
        mSubscriptions.unsubscribe();
    }

    private Context getContext() {
        return mSearchView.getContext();
    }

    private Activity getActivity() {
        // displayData treats a null return as no live activity and then skips notifying the list.
        return GApp.getActivity(getContext());
    }

    /**
     * Builds a new order with the given kinds first, in the given sequence, followed by the rest
     * of dataEnum in its existing order. dataEnum itself is changed, because each moved kind is
     * removed from it. Example: [History, Sources] with the list from getDataEnum gives History,
     * Sources, Opinions, Channels, HotSpots, Trends, Recommendations. A repeated kind is added
     * twice, and a kind missing from dataEnum is still added.
     */
    protected List<Enum> addAtStart(Enum[] suggestionEnums, List<Enum> dataEnum) {
        List<Enum> elements = new ArrayList<>();
        for (Enum suggestionEnum : suggestionEnums) {
            elements.add(suggestionEnum);
            dataEnum.remove(suggestionEnum);
        }
        elements.addAll(dataEnum);
        return elements;
    }

    /**
     * Returns a fresh, modifiable list of every section kind in declaration order. displayData
     * iterates this list, so an override that reorders or drops kinds reorders or hides sections.
     */
    public List<Enum> getDataEnum() {
        List<Enum> list = new ArrayList<>();
        for (Enum item : Enum.values()) {
            list.add(item);
        }
        return list;
    }

    /**
     * One set of lookup results. A null field means the section was not fetched; for example, the
     * empty-text path sets only history. An empty list means it was fetched and came back with
     * nothing.
     */
    public static class SearchFilterData {
        public List<Newspaper> sources;
        public OpinionService.OpinionsSearch opinions;
        public HotSpotInfoMarkerList hotSpots;
        public List<SearchHistory> history;
        public List<FTSHistoryService.Recommendation> recommendations;
        public List<SocialService.Profile> channels;
    }

    /**
     * Errors become an empty list. Otherwise one failing service would fail the zip in doFilter
     * and blank every other section.
     */
    public Observable<List<Newspaper>> getSources(String text, final int count) {
        return SourcesService.getSources(text, count)
                .onErrorReturn(new Func1<Throwable, List<Newspaper>>() {
                    @Override
                    public List<Newspaper> call(Throwable t) {
                        return new ArrayList<>(0);
                    }
                });
    }

    /**
     * A failure yields a newly constructed OpinionsSearch instead of an error. That one value
     * feeds both the Opinions and the Trends sections.
     */
    public Observable<OpinionService.OpinionsSearch> getOpinions(String text, int count) {
        return OpinionService.search(text, count)
                .onErrorReturn(new Func1<Throwable, OpinionService.OpinionsSearch>() {
                    @Override
                    public OpinionService.OpinionsSearch call(Throwable throwable) {
                        return new OpinionService.OpinionsSearch();
                    }
                });
    }

    /**
     * Ignores the text and emits a single newly constructed HotSpotInfoMarkerList. Overriding this
     * method is the way to supply hot-spot rows.
     */
    public Observable<HotSpotInfoMarkerList> getHotSpots(String text) {
        return Observable.just(new HotSpotInfoMarkerList());
    }

    /**
     * Searches history in the area given by getArea, the same area the clear-history row removes,
     * so lookup and clearing act on the same entries.
     */
    public Observable<List<SearchHistory>> getHistory(String text, int count) {
        return FTSHistoryService.search(text, getArea(), count)
                .onErrorReturn(new Func1<Throwable, List<SearchHistory>>() {
                    @Override
                    public List<SearchHistory> call(Throwable throwable) {
                        return new ArrayList<>(0);
                    }
                });
    }

    /**
     * Errors map to an empty list. doFilter passes 10 here, against 5 for the other list lookups.
     */
    public Observable<List<FTSHistoryService.Recommendation>> getRecommendations(String text, int count) {
        return FTSHistoryService.getRecommendation(text, count)
                .onErrorReturn(new Func1<Throwable, List<FTSHistoryService.Recommendation>>() {
                    @Override
                    public List<FTSHistoryService.Recommendation> call(Throwable throwable) {
                        return new ArrayList<>(0);
                    }
                });
    }

    /**
     * Errors map to an empty list, which leaves the Channels section out of the drop-down.
     */
    public Observable<List<SocialService.Profile>> getChannels(String text, int count) {
        return SocialService.searchUsersSocialInfo(text, count)
                .onErrorReturn(new Func1<Throwable, List<SocialService.Profile>>() {
                    @Override
                    public List<SocialService.Profile> call(Throwable throwable) {
                        return new ArrayList<>(0);
                    }
                });
    }

    /**
     * Wraps SearchFilterData for the filter base class. The constructor fills data, so displayData
     * can read its fields without first checking data for null.
     */
    private class SearchViewResult extends SearchFilterDataBase<SearchFilterData> {
        public SearchViewResult() {
            this.data = new SearchFilterData();
        }
    }

    /**
     * Turns query text into rows: doFilter builds the Observable for a text, and displayData
     * receives the emitted result and rebuilds the list.
     */
    private final SearchFilter<SearchViewResult> mFilter = new SearchFilter<SearchViewResult>() {
        // All five conditions must hold: a network is available, at least one online service is
        // listed, offline mode is not available, and a primary service exists and is valid. If any
        // fails, no lookup runs.
        private boolean isOnlineServicesEnabled() {
            return NetworkConnectionManager.isNetworkAvailable() &&
                    !GApp.sInstance.getServiceReachability().getOnlineServices().isEmpty() &&
                    !GApp.sInstance.getServiceReachability().isOfflineAvailable() &&
                    ServiceManager.getPrimaryService() != null &&
                    ServiceManager.getPrimaryService().isValid();
        }

        @Override
        public Observable<SearchViewResult> doFilter(final String text) {
            // An empty result leaves every data field null. displayData then adds only the
            // advanced-search and clear-history rows, each still subject to its own checks.
            if (!isOnlineServicesEnabled())
                return Observable.just(new SearchViewResult());

            // With no text typed (null or empty), only history is fetched, asking for 5 entries,
            // so the drop-down offers past searches instead of six empty lookups.
            if (TextUtils.isEmpty(text))
                return getHistory(text, 5).map(new Func1<List<SearchHistory>, SearchViewResult>() {
                    @Override
                    public SearchViewResult call(List<SearchHistory> historyList) {
                        SearchViewResult result = new SearchViewResult();
                        result.data.history = historyList;
                        return result;
                    }
                });

            // zip emits once, after each of the six lookups has produced a value. Because each
            // lookup has an error fallback, one failing service gives an empty section instead of
            // no result at all.
            return Observable.zip(
                    getSources(text, 5),
                    getOpinions(text, 5),
                    getHotSpots(text),
                    getHistory(text, 5),
                    getRecommendations(text, 10),
                    getChannels(text, 5),
                    new Func6<List<Newspaper>, OpinionService.OpinionsSearch, HotSpotInfoMarkerList, List<SearchHistory>, List<FTSHistoryService.Recommendation>, List<SocialService.Profile>, SearchViewResult>() {
                        @Override
                        public SearchViewResult call(
                                List<Newspaper> sources,
                                OpinionService.OpinionsSearch opinions,
                                HotSpotInfoMarkerList hotSpots,
                                List<SearchHistory> history,
                                List<FTSHistoryService.Recommendation> recommendations,
                                List<SocialService.Profile> channels) {

                            // A new result object is made for each emission, so results already
                            // handed to displayData are never altered.
                            SearchViewResult result = new SearchViewResult();

                            result.data.sources = sources;
                            result.data.opinions = opinions;
                            result.data.hotSpots = hotSpots;
                            result.data.history = history;
                            result.data.recommendations = recommendations;
                            result.data.channels = channels;

                            return result;
                        }
                    });
        }

        @Override
        public void displayData(SearchViewResult result) {
            // Earlier rows are dropped before any section is added. A null result therefore leaves
            // only the action rows.
            mItems.clear();
            if (result != null) {
                // Sections follow getDataEnum's order. Opinions and Trends both read
                // result.data.opinions, so one OpinionsSearch fills two separate sections.
                for (Enum dataType : getDataEnum()) {
                    if (SearchViewSuggestionAdapter.Enum.Sources.equals(dataType)) {
                        if (result.data.sources != null) {
                            buildItemsSources(result.data.sources);
                        }
                    } else if (SearchViewSuggestionAdapter.Enum.Opinions.equals(dataType)) {
                        if (result.data.opinions != null) {
                            buildOpinions(result.data.opinions);
                        }
                    } else if (SearchViewSuggestionAdapter.Enum.Trends.equals(dataType)) {
                        if (result.data.opinions != null) {
                            buildTrends(result.data.opinions);
                        }
                    } else if (SearchViewSuggestionAdapter.Enum.HotSpots.equals(dataType)) {
                        if (result.data.hotSpots != null) {
                            buildHotSpots(result.data.hotSpots);
                        }
                    } else if (SearchViewSuggestionAdapter.Enum.History.equals(dataType)) {
                        if (result.data.history != null) {
                            buildHistory(result.data.history);
                        }
                    } else if (SearchViewSuggestionAdapter.Enum.Recommendations.equals(dataType)) {
                        if (result.data.recommendations != null) {
                            buildRecommendations(result.data.recommendations);
                        }
                    } else if (SearchViewSuggestionAdapter.Enum.Channels.equals(dataType)) {
                        if (result.data.channels != null) {
                            buildChannels(result.data.channels);
                        }
                    }
                }
            }

            // Action rows come after every section. Clear history is added here only when no
            // history rows were built, because buildHistory already appends one after its entries.
            // For example, three history entries on a tablet with network give header, 3 rows,
            // clear, advanced; with no history the order is advanced, then clear.
            addAdvancedSearch();
            if (result == null || result.data.history == null || result.data.history.isEmpty())
                addClearSearch();

            // Notifies only while the hosting activity exists and is not finishing. Any exception
            // from notifyDataSetChanged is printed and reported to the crash service instead of
            // propagating.
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                try {
                    notifyDataSetChanged();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    GApp.sInstance.getCrashReportService().sendHandledException(ex);
                }
            }
        }
    };

    /**
     * Row kinds, where each ordinal is a view type. Inserting or reordering constants changes the
     * type numbers and the count, and the bindView methods cast recycled views by relying on one
     * kind per type.
     */
    private enum SearchItemsEnum {
        SourcesHeader,
        Sources,
        SourcesNMore,
        OpinionsHeader,
        Opinions,
        ChannelsHeader,
        Channels,
        HotSpotsHeader,
        HotSpots,
        HistoryHeader,
        History,
        TrendsHeader,
        Trends,
        RecommendationsHeader,
        Recommendations,
        AdvancedSearch,
        ClearSearch
    }

    /**
     * One row: its payload in item and its kind in enumType. bindView receives a recycled view of
     * the same view type, or null, and must return a bound view. Each subclass casts that view to
     * the class it creates itself.
     */
    private abstract class SearchItem {
        /**
         * The row's payload. Opinion rows may have it replaced after creation by
         * updateOpinionSuggestionItem.
         */
        public Object item;
        public SearchItemsEnum enumType;

        public SearchItem(Object item, SearchItemsEnum enumValue) {
            this.item = item;
            this.enumType = enumValue;
        }

        public int getItemViewType() {
            return enumType.ordinal();
        }

        public abstract View bindView(View v);
    }

    private class SearchItemHeader extends SearchItem {
        public String title;

        public SearchItemHeader(Object item, SearchItemsEnum enumValue, String title) {
            super(item, enumValue);
            this.title = title;
        }

        /**
         * Reuses a recycled header or builds a new one; only the title differs between headers.
         */
        public View bindView(View v) {
            SearchHeaderListItem suggestionItem = (SearchHeaderListItem) v;
            if (suggestionItem == null)
                suggestionItem = new SearchHeaderListItem(getContext(), null);

            suggestionItem.txtTitle.setText(title);
            return suggestionItem;
        }
    }

    /**
     * Does nothing in this class. Hot-spot rows call it on tap, so a subclass overrides it to
     * react to the chosen marker.
     */
    protected void onHotSpotInfoMarkerClick(HotSpotInfoMarker item) {
    }

    /**
     * Adds a Channels header and one row per profile, or nothing for an empty list.
     */
    private void buildChannels(List<SocialService.Profile> channels) {
        if (!channels.isEmpty()) {
            String title = getContext().getString(R.string.channels);
            mItems.add(new SearchItemHeader(null, SearchItemsEnum.ChannelsHeader, title));
            for (int i = 0; i < channels.size(); ++i) {
                mItems.add(new SearchItem(channels.get(i), SearchItemsEnum.Channels) {
                    @Override
                    public View bindView(View v) {
                        SearchListItem searchViewSuggestionItem = (SearchListItem) v;
                        if (searchViewSuggestionItem == null) {
                            searchViewSuggestionItem = new SearchListItem(getContext(), null);
                        }

                        final SocialService.Profile profile = (SocialService.Profile) item;

                        // The nickname-derived placeholder is made visible on every bind, whether
                        // or not a photo URL is present.
                        searchViewSuggestionItem.imageParent.setVisibility(View.VISIBLE);
                        searchViewSuggestionItem.avatar_placeholder.setText(Leader.getNickNameAsAvatar(profile.nickname));
                        searchViewSuggestionItem.avatar_placeholder.setVisibility(View.VISIBLE);

                        searchViewSuggestionItem.txtTitle.setText(profile.nickname);
                        searchViewSuggestionItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opening the profile needs a smart flow view; without one, the
                                // tap only hides the keyboard.
                                mSearchView.hideKeyboard();
                                if (mSearchView.getSmartFlowView() != null) {
                                    mSearchView.getSmartFlowView().showUserProfile(SearchDbAdapter.SearchParams.createForUserProfile(profile.enAccountNumber));
                                }
                            }
                        });

                        String imageUrl = profile.photoUrl;
                        int leftMargin;
                        // The left margin is set on every bind because a recycled row may come
                        // from any profile. Tablets take it from a dimension resource, and other
                        // devices take it from GlobalConfiguration.
                        if (GlobalConfiguration.isTablet())
                            leftMargin = getContext().getResources().getDimensionPixelOffset(R.dimen.keyline_1);
                        else
                            leftMargin = GlobalConfiguration.getDimensionSize(14);

                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) searchViewSuggestionItem.contentView.getLayoutParams();
                        params.leftMargin = leftMargin;

                        // Without a photo the image is hidden, so a recycled row does not keep
                        // showing the previous profile's picture.
                        if (TextUtils.isEmpty(imageUrl)) {
                            searchViewSuggestionItem.clean();
                            searchViewSuggestionItem.image.setVisibility(View.GONE);
                        } else {
                            searchViewSuggestionItem.image.setVisibility(View.VISIBLE);

                            // The row's url field remembers what it last loaded, so rebinding the
                            // same photo skips a new Glide request. DiskCacheStrategy.SOURCE keeps
                            // the downloaded original on disk.
                            if (!imageUrl.equals(searchViewSuggestionItem.url)) {
                                searchViewSuggestionItem.url = imageUrl;
                                Glide.with(getContext()).load(imageUrl)
                                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                        .into(searchViewSuggestionItem.image);
                            }
                        }

                        return searchViewSuggestionItem;
                    }
                });
            }
        }
    }

    /**
     * Adds a Suggestions header and one text row per recommendation, or nothing for an empty list.
     */
    private void buildRecommendations(List<FTSHistoryService.Recommendation> recommendations) {
        if (!recommendations.isEmpty()) {
            String title = getContext().getString(R.string.suggestions);
            mItems.add(new SearchItemHeader(null, SearchItemsEnum.RecommendationsHeader, title));
            for (int i = 0; i < recommendations.size(); ++i) {
                mItems.add(new SearchItem(recommendations.get(i), SearchItemsEnum.Recommendations) {
                    public View bindView(View v) {
                        SearchListItem suggestionItem = (SearchListItem) v;
                        if (suggestionItem == null)
                            suggestionItem = new SearchListItem(getContext(), null);

                        final FTSHistoryService.Recommendation recommendationItem = (FTSHistoryService.Recommendation) item;
                        suggestionItem.txtTitle.setText(recommendationItem.value);
                        suggestionItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Puts the recommended text into the search view through setQuery
                                // with the second argument true.
                                mSearchView.setQuery(recommendationItem.value, true);
                            }
                        });
                        return suggestionItem;
                    }
                });
            }
        }
    }

    /**
     * For non-empty history, appends the clear-history row right after its entries; displayData
     * relies on this and then skips adding a second one.
     */
    private void buildHistory(List<SearchHistory> historyList) {
        if (!historyList.isEmpty()) {
            String title = getContext().getString(R.string.history);
            mItems.add(new SearchItemHeader(null, SearchItemsEnum.HistoryHeader, title));
            for (int i = 0; i < historyList.size(); ++i) {
                mItems.add(new SearchItem(historyList.get(i), SearchItemsEnum.History) {
                    public View bindView(View v) {
                        SearchListItem suggestionItem = (SearchListItem) v;
                        if (suggestionItem == null)
                            suggestionItem = new SearchListItem(getContext(), null);

                        final SearchHistory history = (SearchHistory) item;
                        suggestionItem.txtTitle.setText(history.value);
                        suggestionItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Reuses the stored text as the query, through setQuery with true,
                                // like a recommendation row.
                                mSearchView.setQuery(history.value, true);
                            }
                        });
                        return suggestionItem;
                    }
                });
            }

            // The clear row is still skipped here when there is no network, because addClearSearch
            // checks that itself.
            addClearSearch();
        }
    }

    /**
     * Reads hotSpots.items. Each row shows a marker's title and passes taps to
     * onHotSpotInfoMarkerClick.
     */
    private void buildHotSpots(HotSpotInfoMarkerList hotSpots) {
        if (!hotSpots.items.isEmpty()) {
            String title = getContext().getString(R.string.hotspots);
            mItems.add(new SearchItemHeader(null, SearchItemsEnum.HotSpotsHeader, title));
            for (int i = 0; i < hotSpots.items.size(); ++i) {
                mItems.add(new SearchItem(hotSpots.items.get(i), SearchItemsEnum.HotSpots) {
                    public View bindView(View v) {
                        SearchListItem suggestionItem = (SearchListItem) v;
                        if (suggestionItem == null)
                            suggestionItem = new SearchListItem(getContext(), null);

                        final HotSpotInfoMarker hotSpotInfoMarker = (HotSpotInfoMarker) item;
                        suggestionItem.txtTitle.setText(hotSpotInfoMarker.title);
                        suggestionItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onHotSpotInfoMarkerClick(hotSpotInfoMarker);
                            }
                        });
                        return suggestionItem;
                    }
                });
            }
        }
    }

    @Override
    public Filter getFilter() {
        // Returns the one filter created with the adapter, for every query.
        return mFilter;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever displayData rebuilds the list.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is a recycled view of this position's view type, or null, which lets each
        // row's bindView cast it to its own view class.
        return mItems.get(position).bindView(convertView);
    }

    /**
     * All trends share a single row. The whole trend list is its payload, and the
     * TrendsSuggestionItem gets one entry per trend.
     */
    private void buildTrends(OpinionService.OpinionsSearch opinionsSearch) {
        if (!opinionsSearch.trends.isEmpty()) {
            mItems.add(new SearchItemHeader(null, SearchItemsEnum.TrendsHeader, getContext().getString(R.string.popular_tags)));

            final List<Trend> trends = opinionsSearch.trends;

            mItems.add(new SearchItem(trends, SearchItemsEnum.Trends) {
                public View bindView(View v) {
                    TrendsSuggestionItem suggestionItem = (TrendsSuggestionItem) v;
                    if (suggestionItem == null)
                        suggestionItem = new TrendsSuggestionItem(getContext(), null);

                    // Clears a recycled row before adding entries; otherwise tags from an earlier
                    // result would remain next to the new ones.
                    suggestionItem.removeAllItems();
                    for (int i = 0; i < trends.size(); i++) {
                        // Each listener captures its own text, so a tap opens the tag it was drawn
                        // for.
                        final String text = trends.get(i).text;
                        suggestionItem.addItem(text, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mSearchView.hideKeyboard();
                                showTrend(text);
                            }
                        });
                    }
                    return suggestionItem;
                }
            });
        }
    }

    /**
     * Starts the trends-map screen with the tapped tag under "trend" and the current query under
     * "search".
     */
    protected void showTrend(String text) {
        Intent intent = GApp.sInstance.getPageController().getOpinionTrendsMap();
        intent.putExtra("trend", text);
        intent.putExtra("search", mSearchView.getQuery());
        getActivity().startActivity(intent);
    }

    /**
     * Adds a popular-opinions header and one row per opinion, each inflated from the opinion list
     * layout when nothing is recycled.
     */
    private void buildOpinions(OpinionService.OpinionsSearch opinionsSearch) {
        if (!opinionsSearch.opinions.isEmpty()) {
            mItems.add(new SearchItemHeader(null, SearchItemsEnum.OpinionsHeader, getContext().getString(R.string.popular_opinions)));
            for (int i = 0; i < opinionsSearch.opinions.size(); ++i) {
                mItems.add(new SearchItem(opinionsSearch.opinions.get(i), SearchItemsEnum.Opinions) {
                    public View bindView(View v) {
                        if (v == null) {
                            LayoutInflater inflater = LayoutInflater.from(getContext());
                            v = inflater.inflate(R.layout.opinion_listview_item, null, false);
                        }
                        // A new OpinionHolder is wrapped around the view on every bind, including
                        // recycled ones, and its controller is fetched from the search view each
                        // time.
                        OpinionHolder holder = new OpinionHolder(v);
                        holder.setWhiteTheme(true);
                        holder.opinionController = mSearchView.getOpinionController();
                        holder.setOpinion((Opinion) item);
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mSearchView.hideKeyboard();
                                // Reads item when tapped rather than when bound, so a payload
                                // swapped in by updateOpinionSuggestionItem is the one that opens.
                                openOpinion((Opinion) item);
                            }
                        });
                        return v;
                    }
                });
            }
        }
    }

    /**
     * Inside a smart flow view, the opinion opens in place by its webName. Otherwise the
     * trends-map screen starts with the whole Opinion under "opinion", which the Intent must be
     * able to carry as an extra.
     */
    private void openOpinion(Opinion opinion) {
        if (mSearchView.getSmartFlowView() != null) {
            mSearchView.getSmartFlowView().showOpinion(opinion.webName);
        } else {
            Intent intent = GApp.sInstance.getPageController().getOpinionTrendsMap();
            intent.putExtra("opinion", opinion);
            getActivity().startActivity(intent);
        }
    }

    private void buildItemsSources(List<Newspaper> newspapers) {
        if (!newspapers.isEmpty()) {
            // One formatter serves every source row from this build. The pattern gives an unpadded
            // day, an abbreviated month and a four-digit year in the device's default locale.
            final SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy");
            mItems.add(new SearchItemHeader(null, SearchItemsEnum.SourcesHeader,
                    getContext().getString(R.string.local_store_title)));
            for (int i = 0; i < newspapers.size() && i < newspapers.size(); ++i) {
                mItems.add(new SearchItem(newspapers.get(i), SearchItemsEnum.Sources) {
                    public View bindView(View v) {
                        SearchSourcesViewHolder holder =
                                (SearchSourcesViewHolder) v;
                        if (holder == null)
                            holder = new SearchSourcesViewHolder(getContext(), null);

                        final Newspaper newspaper = (Newspaper) item;
                        holder.txtTitle.setText(newspaper.getTitle());
                        holder.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mSearchView.hideKeyboard();
                                // Opening goes through the controller captured in the constructor.
                                mSearchController.openSource(newspaper);
                            }
                        });

                        // Set or hidden on every bind, so a recycled row never shows another
                        // paper's issue date.
                        if (newspaper.latestIssueDate != null) {
                            holder.txtDescription.setText(sdf.format(newspaper.latestIssueDate));
                            holder.txtDescription.setVisibility(View.VISIBLE);
                        } else {
                            holder.txtDescription.setVisibility(View.GONE);
                        }

                        return holder;
                    }
                });
            }
        }
    }

    /**
     * Finds the first opinion row whose id matches the changed opinion, swaps in the new object
     * and refreshes once. Rows of other kinds are skipped before the cast, and with no match
     * nothing is refreshed.
     */
    protected void updateOpinionSuggestionItem(Opinion opinion) {
        for (int i = 0; i < mItems.size(); ++i) {
            SearchItem item = mItems.get(i);
            if (item.enumType.equals(SearchItemsEnum.Opinions)) {
                Opinion op = (Opinion) item.item;
                if (opinion.id == op.id) {
                    item.item = opinion;
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Adds the advanced-search row only when a network is available and the device is a tablet; a
     * tap is handed to the search view.
     */
    private void addAdvancedSearch() {
        if (NetworkConnectionManager.isNetworkAvailable() && GlobalConfiguration.isTablet()) {
            mItems.add(new SearchItem(null, SearchItemsEnum.AdvancedSearch) {
                @Override
                public View bindView(View v) {
                    SearchListItem searchViewSuggestionItem = (SearchListItem) v;
                    if (searchViewSuggestionItem == null) {
                        searchViewSuggestionItem = new SearchListItem(getContext(), null);
                    }
                    // The link style is applied on every bind. This row kind has its own view
                    // type, so the style does not reach ordinary suggestion rows through
                    // recycling.
                    searchViewSuggestionItem.txtTitle.setTextAppearance(getContext(), R.style.search_links);
                    searchViewSuggestionItem.txtTitle.setText(getContext().getString(R.string.advanced_search));
                    searchViewSuggestionItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mSearchView.onAdvancedClick();
                        }
                    });
                    return searchViewSuggestionItem;
                }
            });
        }
    }

    /**
     * Adds the clear-history row only when a network is available.
     */
    private void addClearSearch() {
        if (NetworkConnectionManager.isNetworkAvailable()) {
            mItems.add(new SearchItem(null, SearchItemsEnum.ClearSearch) {
                @Override
                public View bindView(View v) {
                    SearchListItem searchViewSuggestionItem = (SearchListItem) v;
                    if (searchViewSuggestionItem == null) {
                        searchViewSuggestionItem = new SearchListItem(getContext(), null);
                    }
                    searchViewSuggestionItem.txtTitle.setTextAppearance(getContext(), R.style.search_links);
                    searchViewSuggestionItem.txtTitle.setText(getContext().getString(R.string.clear_history));
                    searchViewSuggestionItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A previous clear still running is cancelled, so only the latest
                            // request's callback runs.
                            if (mClearSubscription != null) {
                                if (!mClearSubscription.isUnsubscribed())
                                    mClearSubscription.unsubscribe();
                                mClearSubscription = null;
                            }

                            // Removes history for getArea(). On success, if the text field still
                            // has focus and the popup is showing, showDropDown(true) is called
                            // again. Errors are swallowed by the empty handler.
                            mClearSubscription = FTSHistoryService.remove(getArea())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Action1<Boolean>() {
                                        @Override
                                        public void call(Boolean b) {
                                            if (mSearchView.isEditFocused() && mSearchView.isPopupShowing()) {
                                                mSearchView.showDropDown(true);
                                            }
                                        }
                                    }, new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {
                                        }
                                    });
                        }
                    });
                    return searchViewSuggestionItem;
                }
            });
        }
    }

    /**
     * The history area shared by lookup and removal, so an override changes both what is suggested
     * and what the clear row deletes.
     */
    protected int getArea() {
        return 4;
    }
}
