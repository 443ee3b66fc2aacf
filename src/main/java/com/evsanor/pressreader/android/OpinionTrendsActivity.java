package com.evsanor.pressreader.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.mylibrary.MyLibraryController;
import com.evsanor.pressreader.android.opinion.LeadersAdapter;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.opinion.OpinionAdapter;
import com.evsanor.pressreader.android.opinion.OpinionController;
import com.evsanor.pressreader.android.opinion.OpinionEmptyDataView;
import com.evsanor.pressreader.android.opinion.OpinionLeadersPopupView;
import com.evsanor.pressreader.android.opinion.OpinionListHeaderView;
import com.evsanor.pressreader.android.opinion.OpinionListView;
import com.evsanor.pressreader.android.reading.SmartFlowView;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlWebViewRoot;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * Opinion trends on a map: the opinions and opinion leaders of the area shown, a popup with all its
 * leaders, and an opinion opened in the reading flow. Extras: "trend" and "search" filter the
 * lists, "opinion" (an Opinion) or "name" (an opinion's web name) opens one opinion, and
 * "northEastLat", "northEastLng", "southWestLat", "southWestLng" give the area first shown, which
 * is otherwise the whole world until the map reports its own.
 */
public class OpinionTrendsActivity extends BaseNavigationBarActivity {

    private static final String EXTRA_TREND = "trend";
    private static final String EXTRA_SEARCH = "search";
    private static final String EXTRA_NAME = "name";

    private final OpinionController mOpinionController = new OpinionController();
    private final CompositeSubscription mSubscriptions = new CompositeSubscription();

    private OpinionListView mOpinionListView;
    private OpinionLeadersPopupView mLeadersPopup;
    private LeadersAdapter mLeadersAdapter;
    private SmartFlowView mSmartFlowView;
    private GoogleMap mMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.opinion_trends);
        showActionBar(true);
        setTitle(R.string.opinion_trends);

        Intent intent = getIntent();
        OpinionController.MapInfo mapInfo = mOpinionController.mapInfo;
        mapInfo.trendFilter = intent.getStringExtra(EXTRA_TREND);
        mapInfo.searchFilter = intent.getStringExtra(EXTRA_SEARCH);
        mapInfo.visibleRegion = toVisibleRegion(getStartBounds(intent));
        updateSubtitle();

        mSmartFlowView = (SmartFlowView) findViewById(R.id.smart_flow);
        mSmartFlowView.init(ArticleHtmlController.Mode.Opinion, null, new MyLibraryController(this), null);
        mSmartFlowView.setListener(new ArticleHtmlWebViewRoot.Listener() {
            @Override
            public void onBackPressed() {
                mSmartFlowView.setVisibility(View.GONE);
            }

            @Override
            public void onHide(Article article, boolean isMainMenuMode, boolean isFromZoom) {
                mSmartFlowView.setVisibility(View.GONE);
            }
        });
        mSmartFlowView.setVisibility(View.GONE);

        initOpinionList();
        initLeadersPopup();
        initMap();
        subscribeToEvents();

        mOpinionListView.loadOpinions();
        mOpinionListView.loadLeaders();

        Opinion opinion = (Opinion) intent.getSerializableExtra(PageController.OpinionsParams.EXTRA_OPINION);
        String webName = opinion != null ? opinion.webName : intent.getStringExtra(EXTRA_NAME);
        if (!TextUtils.isEmpty(webName)) {
            mSmartFlowView.showOpinion(webName);
        }
        GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/OpinionTrends");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSubscriptions.unsubscribe();
    }

    @Override
    public void onBackPressed() {
        if (mSmartFlowView.getVisibility() == View.VISIBLE) {
            mSmartFlowView.onBackPressed();
        } else if (mLeadersPopup.isShowPopup()) {
            mLeadersPopup.setShowPopup(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mSmartFlowView.onActivityResult(requestCode, resultCode, data);
    }

    private void initOpinionList() {
        mOpinionListView = (OpinionListView) findViewById(R.id.opinion_list);
        final boolean tablet = GlobalConfiguration.isTablet();
        final RecyclerView recyclerView = mOpinionListView.listView.getCurrentList();
        // Phones lay the list over the map, which shows through the transparent rows on top;
        // tablets have the list with its own header beside the map.
        OpinionAdapter adapter = new OpinionAdapter(this, recyclerView, mSmartFlowView, mOpinionController, mOpinionListView.headerView) {
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder vh, int pos) {
                super.onBindViewHolder(vh, pos);
                if (getItemViewType(pos) == TYPE_LEADERS) {
                    getClickableView(vh).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showLeadersPopup();
                        }
                    });
                }
            }

            @Override
            protected boolean addLeaders() {
                return true;
            }

            @Override
            protected boolean addOpinionHeader() {
                return !tablet;
            }

            @Override
            protected boolean addTopMargin() {
                return !tablet;
            }

            @Override
            protected int getParentRecyclerViewHeight() {
                return recyclerView.getHeight();
            }

            @Override
            protected int getParentRecyclerViewWidth() {
                return recyclerView.getWidth();
            }

            @Override
            protected void onOpinionsLoaded() {
                if (mOpinionListView.emptyDataView.getParent() != null) {
                    mOpinionListView.emptyDataView.setVisibility(getLoadedItemCount() == 0 ? View.VISIBLE : View.GONE);
                }
            }
        };
        mOpinionListView.listView.setAdapter(adapter);
    }

    private void initLeadersPopup() {
        mLeadersPopup = (OpinionLeadersPopupView) findViewById(R.id.leaders_popup);
        mLeadersAdapter = new LeadersAdapter(this, mSmartFlowView, mOpinionController) {
            @Override
            protected void updateHeaderView(boolean showProgress, int total, boolean loadedItems) {
                mLeadersPopup.setTitle(loadedItems && !showProgress
                        ? getString(R.string.opinion_leaders_count, total) : getString(R.string.opinion_leaders));
                mLeadersPopup.emptyDataView.setVisibility(loadedItems && !showProgress && total == 0 ? View.VISIBLE : View.GONE);
            }
        };
        mLeadersPopup.getList().setAdapter(mLeadersAdapter);
    }

    private void showLeadersPopup() {
        mLeadersAdapter.loadLeaders();
        mLeadersPopup.setShowPopup(true);
    }

    private void initMap() {
        final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap map) {
                mMap = map;
                final LatLngBounds start = getStartBounds(getIntent());
                if (start != null) {
                    // The bounds need the map's size, known once the map view is laid out.
                    mapFragment.getView().post(new Runnable() {
                        @Override
                        public void run() {
                            map.moveCamera(CameraUpdateFactory.newLatLngBounds(start, 0));
                        }
                    });
                }
                // Each settled camera move reloads the lists for the area now shown.
                map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        mOpinionController.mapInfo.readMap(mMap);
                        reload();
                    }
                });
            }
        });
    }

    private void subscribeToEvents() {
        mSubscriptions.add(GApp.sInstance.getBus().observerFor(OpinionListHeaderView.OpinionSortChangedEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<OpinionListHeaderView.OpinionSortChangedEvent>() {
                    @Override
                    public void call(OpinionListHeaderView.OpinionSortChangedEvent event) {
                        mOpinionListView.loadOpinions();
                    }
                }));
        // A trend tapped on a leader filters both lists by it.
        mSubscriptions.add(GApp.sInstance.getBus().observerFor(LeadersAdapter.ShowTrendEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<LeadersAdapter.ShowTrendEvent>() {
                    @Override
                    public void call(LeadersAdapter.ShowTrendEvent event) {
                        mOpinionController.mapInfo.trendFilter = event.text;
                        mOpinionController.mapInfo.searchFilter = null;
                        updateSubtitle();
                        mLeadersPopup.setShowPopup(false);
                        reload();
                    }
                }));
        mSubscriptions.add(GApp.sInstance.getBus().observerFor(OpinionEmptyDataView.EmptyDataClick.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<OpinionEmptyDataView.EmptyDataClick>() {
                    @Override
                    public void call(OpinionEmptyDataView.EmptyDataClick event) {
                        startActivity(GApp.sInstance.getPageController().getHelpCenter("OpinionTrends"));
                    }
                }));
    }

    private void reload() {
        mOpinionListView.loadOpinions();
        mOpinionListView.loadLeaders();
        if (mLeadersPopup.isShowPopup()) {
            mLeadersAdapter.loadLeaders();
        }
    }

    private void updateSubtitle() {
        OpinionController.MapInfo mapInfo = mOpinionController.mapInfo;
        String filter = !TextUtils.isEmpty(mapInfo.searchFilter) ? mapInfo.searchFilter : mapInfo.trendFilter;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(filter);
        }
    }

    /**
     * The area given by the four coordinate extras, or null when any of them is missing or the
     * south is above the north.
     */
    private static LatLngBounds getStartBounds(Intent intent) {
        String[] keys = {"northEastLat", "northEastLng", "southWestLat", "southWestLng"};
        for (String key : keys) {
            if (!intent.hasExtra(key)) {
                return null;
            }
        }
        LatLng southWest = new LatLng(intent.getDoubleExtra("southWestLat", 0), intent.getDoubleExtra("southWestLng", 0));
        LatLng northEast = new LatLng(intent.getDoubleExtra("northEastLat", 0), intent.getDoubleExtra("northEastLng", 0));
        return southWest.latitude <= northEast.latitude ? new LatLngBounds(southWest, northEast) : null;
    }

    /**
     * The region of the given bounds, or of the whole world for null (LatLng wraps a longitude of
     * 180 to -180, so the east edge stays just short of it).
     */
    private static VisibleRegion toVisibleRegion(LatLngBounds bounds) {
        if (bounds == null) {
            bounds = new LatLngBounds(new LatLng(-85, -180), new LatLng(85, 179.999999));
        }
        LatLng southWest = bounds.southwest;
        LatLng northEast = bounds.northeast;
        return new VisibleRegion(southWest, new LatLng(southWest.latitude, northEast.longitude),
                new LatLng(northEast.latitude, southWest.longitude), northEast, bounds);
    }
}
