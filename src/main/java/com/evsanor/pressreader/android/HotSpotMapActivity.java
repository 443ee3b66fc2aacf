/*
 * Displays hot spot locations on a map, with a sliding result list, a search bar with suggestions
 * and an article reader overlay that stays hidden until opened. Each time the map camera settles,
 * loadLocations queries SponsorshipManagerService for clusters in the visible region. It parses
 * the JSON into HotSpotInfoMarker objects, hands the clusters to mController, hands a
 * distance-sorted flat list to the list adapter and puts one marker per list item on the map. A
 * search goes through filterLocations, which either reloads the visible region or asks for the
 * bounds of the matches and moves the camera, and that camera move starts a filtered reload. The
 * single loadLocationsTask slot, mSearchPattern and the controller's last location and selected
 * hot spot are shared by all these paths. The map arrives only in the getMapAsync callback, so
 * initMap and readParameters run after the views built in onCreate.
 */
package com.evsanor.pressreader.android;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ShareCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.hotzone.HotSpotInfo;
import com.evsanor.pressreader.android.core.net.SponsorshipManagerService;
import com.evsanor.pressreader.android.hotspot.HotSpotAdapter;
import com.evsanor.pressreader.android.hotspot.HotSpotController;
import com.evsanor.pressreader.android.hotspot.HotSpotInfoMarker;
import com.evsanor.pressreader.android.hotspot.HotSpotInfoMarkerList;
import com.evsanor.pressreader.android.hotspot.MapInfoWindowWrapper;
import com.evsanor.pressreader.android.localstore.LocalStoreThumbnailSize;
import com.evsanor.pressreader.android.mylibrary.MyLibraryController;
import com.evsanor.pressreader.android.reading.SmartFlowView;
import com.evsanor.pressreader.android.reading.nativeflow.NativeSmartFlow;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlWebViewRoot;
import com.evsanor.pressreader.android.search.SearchHistory;
import com.evsanor.pressreader.android.search.SearchView;
import com.evsanor.pressreader.android.search.SearchViewSuggestionAdapter;
import com.evsanor.pressreader.android.tooltips.ToolTipView;
import com.evsanor.pressreader.android.tooltips.ToolTipsDialog;
import com.evsanor.pressreader.android.view.FloatingActionButton;
import com.evsanor.pressreader.android.view.MapWrapperLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import rx.Observable;

/**
 * Registering as OnMyLocationChangeListener in initMap makes the map deliver each location fix of
 * its my-location layer to onMyLocationChange.
 */
public class HotSpotMapActivity extends BaseNavigationBarActivity implements GoogleMap.OnMyLocationChangeListener {

    private static final int ACTIVITY_CODE_BLUETOOTH = 101;

    /**
     * Intent extra keys read by readParameters; the map is framed only when all four bounds keys
     * are present, while PARAM_SEARCH is handled on its own.
     */
    public static final String PARAM_NORTH_EASY_LAT = "northEastLat";
    public static final String PARAM_NORTH_EAST_LNG = "northEastLng";
    public static final String PARAM_SOUTH_WEST_LAT = "southWestLat";
    public static final String PARAM_SOUTH_WEST_LGN = "southWestLng";
    public static final String PARAM_SEARCH = "search";


    /**
     * Holds the current clusters, the selected hot spot and the last device location; the
     * anonymous subclass in onCreate decides how a chosen hot spot is shown on this map.
     */
    private HotSpotController mController;
    /**
     * Article reader overlay added to rootView and kept INVISIBLE at first; while it is visible,
     * showActionBar keeps the action bar hidden and onBackPressed goes to it first.
     */
    private SmartFlowView mSmartFlowView;
    private FloatingActionButton mFullScreenSwitch;
    private boolean mMenuDisplayed;
    /**
     * Sliding panel that holds the list; its visibility alone decides isOpenedMenu, and hideMenu
     * and showMenu animate its translationX.
     */
    private ViewGroup mListviewStub;
    private RecyclerView mListView;
    private View mListViewEmpty;
    private ViewGroup mListviewContainer;
    private TextView mListviewHeaderText;
    /**
     * Progress indicator shown when loadLocations starts and hidden by its task's onPostExecute.
     */
    private View mUpdateHotspotListProgress;
    private GoogleMap map;
    private View mapView;
    private View mMapViewInfo;
    /**
     * Cleared when the activity is opened with any extras, so that neither the first location fix
     * nor the last known location pulls the camera away from the requested area or search.
     */
    private boolean mShowUserLocation = true;
    /**
     * One slot shared by loadLocations and filterLocations; each new task cancels the one before,
     * and both onPostExecute methods return on isCancelled, so only the latest request changes the
     * map.
     */
    private AsyncTask<Void, Void, ?> loadLocationsTask;
    private MapWrapperLayout mapWrapperLayout;
    private ImageView mHome;
    private SearchView mSearchView;
    /**
     * Active search filter, sent with every cluster request and kept across recreation; an empty
     * value means unfiltered results.
     */
    private String mSearchPattern;
    /**
     * Created in onResume and destroyed and cleared in onPause, so it is null while the activity
     * is paused.
     */
    private MyLibraryController myLibraryController;
    private ToolTipsDialog mToolTipsDialog;

    private MapInfoWindowWrapper infoWindowWrapper;
    private Toolbar mToolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Selecting a hot spot from the list or from a suggestion comes through here.
        mController = new HotSpotController(this) {
            @Override
            public void showHotSpotMarker(HotSpotInfoMarker hotSpotInfoMarker) {
                // A hot spot that already has a marker is selected, its info window opened and the
                // camera panned to it; notifyDataSetChanged refreshes the list so it can show the
                // selection.
                if (hotSpotInfoMarker.getMarker() != null) {
                    mController.setLastHotSpot(hotSpotInfoMarker);
                    notifyDataSetChanged();
                    hotSpotInfoMarker.getMarker().showInfoWindow();
                    map.animateCamera(CameraUpdateFactory.newLatLng(hotSpotInfoMarker.getMarker().getPosition()));
                    // When the panel is already gone, hideMenu only resets the home icon and flag,
                    // because its animated branch acts only on a visible panel.
                    if (mListviewStub == null || mListviewStub.getVisibility() == View.GONE) {
                        hideMenu();
                    }
                } else {
                    // open the map centered on the given location ...
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(hotSpotInfoMarker.lat, hotSpotInfoMarker.lng))
                            .zoom(map.getMaxZoomLevel()).build();
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
                // On phones the panel would cover the map, so it is always closed after a
                // selection; on tablets it stays open beside the map.
                if (!GlobalConfiguration.isTablet())
                    hideMenu();
            }
        };

        GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/HotSpotMap");

        setContentView(R.layout.hotspotmap_view);

        // On phones the toolbar becomes the action bar with a custom view that holds the search
        // field and home icon; tablets inflate a separate search stub in initSearchView.
        if (!GlobalConfiguration.isTablet()) {
            mToolbar = (Toolbar) findViewById(R.id.toolbar);
            mToolbar.setBackgroundColor(Color.WHITE);

            setSupportActionBar(mToolbar);

            mToolbar.setVisibility(View.VISIBLE);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setCustomView(R.layout.hotspot_toolbar_phone);
            getSupportActionBar().setElevation(GlobalConfiguration.getDimensionSize(4));

            mToolbar.setContentInsetsAbsolute(0, 0);
            mToolbar.setPadding(0, 0, 0, 0);
        }

        // The layout holds one parent for each device type, and only the one for the current
        // device is shown.
        findViewById(GlobalConfiguration.isTablet() ? R.id.hotSpotParentTablet : R.id.hotSpotParent).setVisibility(View.VISIBLE);
        // Tablets use the web view reader and phones the native one, and both run in Search mode;
        // myLibraryController is still null here, and onResume supplies it later through
        // setMyLibraryController.
        mSmartFlowView = GlobalConfiguration.isTablet() ? new ArticleHtmlWebViewRoot(this, null) : new NativeSmartFlow(this, null);
        mSmartFlowView.setVisibility(View.INVISIBLE);
        final ViewGroup rootView = (ViewGroup) findViewById(R.id.rootView);
        rootView.addView((View) mSmartFlowView);
        mSmartFlowView.init(ArticleHtmlController.Mode.Search, null, myLibraryController, null);
        // On phones the action bar is hidden while the reader is visible and shown again when it
        // closes; a back press inside the reader just hides it.
        mSmartFlowView.setListener(new ArticleHtmlWebViewRoot.Listener() {
            @Override
            public void onVisibilityChanged() {
                if (!GlobalConfiguration.isTablet())
                    showActionBar(mSmartFlowView.getVisibility() != View.VISIBLE);
            }

            @Override
            public void onBackPressed() {
                if (mSmartFlowView != null)
                    mSmartFlowView.hide();
            }
        });

        // Floating buttons sit at the top right in a row on tablets and at the bottom right in a
        // column on phones.
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.floatButtons);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) linearLayout.getLayoutParams();
        params.gravity = (GlobalConfiguration.isTablet() ? Gravity.TOP : Gravity.BOTTOM) | Gravity.RIGHT;
        linearLayout.setOrientation(!GlobalConfiguration.isTablet() ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

        // This must be set before the map is ready, because readLastKnowLocation and
        // onMyLocationChange read it to decide whether to centre on the user.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && !bundle.isEmpty()) {
            mShowUserLocation = false;
        }

        // notifyDataSetChanged uses mToolTipsDialog, so the dialog has to exist before any map or
        // list callback can fire.
        createTips();

        // A restored location is already set when the first fix arrives, so onMyLocationChange
        // does not move the camera again; the restored pattern is written into the search field by
        // initSearchView.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("mLastMyLocation"))
                mController.setLastMyLocation((Location) savedInstanceState.get("mLastMyLocation"));
            if (savedInstanceState.containsKey("mSearchPattern")) {
                mSearchPattern = savedInstanceState.getString("mSearchPattern");
            }
        }

            // On tablets the panel is given a fixed width of 320 passed through getDimensionSize
            // and the root is padded by the navigation bar width; on phones it spans the width and
            // starts below the action bar.
            mListviewStub = (ViewGroup) findViewById(R.id.listview_stub);
        if (GlobalConfiguration.isTablet()) {
            mListviewStub.getLayoutParams().width = GlobalConfiguration.getDimensionSize(320);
            rootView.setPadding(LocalStoreThumbnailSize.getNavigationBarWidth(), rootView.getPaddingTop(), rootView.getPaddingRight(), rootView.getPaddingBottom());
        } else {
            ((ViewGroup.MarginLayoutParams) mListviewStub.getLayoutParams()).topMargin =
                    getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material);
            mListviewStub.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        mMapViewInfo = findViewById(R.id.mapview_info);

        // Only the width of this map view is used later, for the zoom estimate in filterLocations.
        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview);
        this.mapView = supportMapFragment.getView();

        // Both must run before the map is ready, because initMap installs the suggestion adapter
        // on mSearchView and the map callbacks update mListView.
        initListView();
        initSearchView();

        // The map field stays null until this callback, which is why filterLocations returns early
        // without it and readParameters is first called here.
        supportMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                initMap(map);
                readParameters();
            }
        });

       View helpAbout = findViewById(R.id.hotspotmap_help_about);
       if(helpAbout!=null){
           helpAbout.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   openAbout();
               }
           });
       }

        // The sponsor button opens a chooser for an email to the hot spot address string, typed as
        // an RFC 822 message.
        View viewSponsor = findViewById(R.id.hotspotmap_sponsor);
        if(viewSponsor!=null){
           viewSponsor.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   ShareCompat.IntentBuilder.from(HotSpotMapActivity.this)
                           .setEmailTo(new String[]{GApp.sInstance.getString(R.string.hotspot_email)})
                           .setType("message/rfc822")
                           .startChooser();
               }
           });
        }
        // Phones and tablets in portrait start with the panel hidden without animation; tablets in
        // landscape keep it open as laid out.
        if (!GlobalConfiguration.isTablet() || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            hideMenu(false);

        // An empty title leaves the custom toolbar view as the only content.
        getSupportActionBar().setTitle("");
    }

    /**
     * While the reader is visible the action bar is forced hidden, whatever the caller asked for.
     */
    @Override
    public void showActionBar(boolean show) {
        super.showActionBar(mSmartFlowView != null && mSmartFlowView.getVisibility() == View.VISIBLE ? false : show);
    }

    /**
     * Pairs with onPause: a fresh library controller is made each time the activity resumes and
     * handed to the reader.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (myLibraryController == null) {
            myLibraryController = new MyLibraryController(this);
        }

        if (mSmartFlowView != null)
            mSmartFlowView.setMyLibraryController(myLibraryController);
    }

    /**
     * The controller is destroyed and the reader's reference cleared so nothing uses it while
     * paused; super.onPause runs last, after the search view has paused.
     */
    @Override
    protected void onPause() {
        if (myLibraryController != null) {
            myLibraryController.onDestroy();
        }
        myLibraryController = null;
        if (mSmartFlowView != null)
            mSmartFlowView.setMyLibraryController(myLibraryController);

        if (mSearchView != null)
            mSearchView.onPause();

        super.onPause();
    }

    /**
     * Shared by the help button on the map and the help link in the panel; both open the help
     * center page for HotSpotMap.
     */
    private void openAbout() {
        Intent intent = GApp.sInstance.getPageController().getHelpCenter("HotSpotMap");
        startActivity(intent);
    }

    /**
     * The last location is stored as a Parcelable, and onCreate reads it back with containsKey and
     * get.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("mLastMyLocation", mController.getLastMyLocation());
        outState.putString("mSearchPattern", mSearchPattern);
    }

    /**
     * Cancelling the task keeps its onPostExecute from touching the map and list after they are
     * torn down; the map's location layer and listener are released before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        if (loadLocationsTask != null) {
            loadLocationsTask.cancel(true);
            loadLocationsTask = null;
        }

        mSearchView.onDestroy();
        mController.onDestroy();

        if (map != null) {
            map.setMyLocationEnabled(false);
            map.clear();
            map.setOnMyLocationChangeListener(null);
        }

        super.onDestroy();
    }

    /**
     * setMyLocationEnabled can throw while location permission is missing, so the error is
     * swallowed here and the call is repeated in onPermissionsResult once the permission is
     * granted.
     */
    private void initMap(GoogleMap map) {
        this.map = map;
        try {
            this.map.setMyLocationEnabled(true);
        } catch (Throwable t) {
        }
        this.map.setOnMyLocationChangeListener(this);

        UiSettings uiSettings = this.map.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setMapToolbarEnabled(false);

        // Tapping empty map clears the selection; tapping a marker selects its hot spot and
        // returns false, so the map still does its default centring and opens the info window.
        this.map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                mController.setLastHotSpot(null);
                notifyDataSetChanged();
            }
        });
        this.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                mController.setLastHotSpot(mController.findHotSpotByMarker(marker));
                notifyDataSetChanged();
                return false;
            }
        });
        // Every settled camera move, whether made by the user, by a search or by a selection,
        // reloads the hot spots for the new visible region.
        this.map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                loadLocations(position);
            }
        });

        // Centres on the last known location right away, before the first live fix from the map
        // arrives.
        readLastKnowLocation();

        mapWrapperLayout = (MapWrapperLayout) findViewById(R.id.map_relative_layout);

        //the MapWrapperLayout initialization
        //39 - offset of marker icon from bottom center of the window
        mapWrapperLayout.init(this.map, GlobalConfiguration.getDimensionSize(39));

        // One info window view is inflated and reused for every marker; "show more" closes it,
        // clears the selection and zooms to the hot spot's sw and ne bounds with a padding of 40.
        View hotspotmapInfoWindowView = getLayoutInflater().inflate(R.layout.hotspotmap_infowindow, null);
        infoWindowWrapper = new MapInfoWindowWrapper(hotspotmapInfoWindowView, mController) {
            @Override
            protected void showMoreClicked(HotSpotInfoMarker hotSpotInfoMarker) {
                hotSpotInfoMarker.getMarker().hideInfoWindow();
                mController.setLastHotSpot(null);
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(hotSpotInfoMarker.sw, hotSpotInfoMarker.ne), GlobalConfiguration.getDimensionSize(40)));
            }
        };

        // Markers that the controller cannot match get null and so fall back to the map's default
        // window; known markers get the shared view, also registered with mapWrapperLayout so it
        // can place the view over the marker.
        this.map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                HotSpotInfoMarker hotSpotInfoMarker = mController.findHotSpotByMarker(marker);
                if (hotSpotInfoMarker == null)
                    return null;
                infoWindowWrapper.setMarker(marker, hotSpotInfoMarker);
                mapWrapperLayout.setMarkerWithInfoWindow(marker, infoWindowWrapper.getInfoWindow());
                return infoWindowWrapper.getInfoWindow();
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });

        // The button asks for permission every time but moves the camera only when a location is
        // already known.
        findViewById(R.id.mapview_mylocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askLocationPermission();
                if (mController.getLastMyLocation() != null) {
                    moveToPosition(mController.getLastMyLocation());
                }
            }
        });

        // Help is a map button on phones only; tablets reach it through hotspotmap_help_about.
        View helpButton = findViewById(R.id.mapview_help);
        helpButton.setVisibility(GlobalConfiguration.isTablet() ? View.GONE : View.VISIBLE);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAbout();
            }
        });

        // The answer comes back in onPermissionsResult, which enables the location layer and reads
        // the last location again.
        askLocationPermission();

        // Installed here rather than in initSearchView because getHotSpots reads the map, which
        // exists only from this point.
        mSearchView.setSuggestionAdapter(new HotSpotSuggestionAdapter(mSearchView));
    }

    private void askLocationPermission() {
        askPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Uses the best enabled provider's last known location; the camera moves to it only when no
     * location was known before and centring on the user is allowed, and the value is stored
     * either way.
     */
    private void readLastKnowLocation() {
        if(!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))
            return;

        //try to find last known location
        try {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (locationManager != null) {
                String providerName = locationManager.getBestProvider(new Criteria(), true);
                if (!TextUtils.isEmpty(providerName)) {
                    Location lastLocation = locationManager.getLastKnownLocation(providerName);
                    if (lastLocation != null) {
                        if (mController.getLastMyLocation() == null && mShowUserLocation) {
                            moveToPosition(lastLocation);
                        }
                        mController.setLastMyLocation(lastLocation);
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Acts only when fine location was part of the request; readLastKnowLocation checks the
     * permission again itself, so calling it after a denial just returns.
     */
    @Override
    protected void onPermissionsResult(Hashtable<String, Integer> permsResult) {
        if(permsResult.containsKey(Manifest.permission.ACCESS_FINE_LOCATION)){
            if(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)){
                try {
                    map.setMyLocationEnabled(true);
                } catch (Throwable t) {
                }
            }
            readLastKnowLocation();
        }
    }

    /**
     * Back closes the visible reader first, then the open panel on phones, and only then leaves
     * the activity.
     */
    @Override
    public void onBackPressed() {
        if (mSmartFlowView != null && mSmartFlowView.getVisibility() == View.VISIBLE) {
            mSmartFlowView.onBackPressed();
        } else if (isOpenedMenu() && !GlobalConfiguration.isTablet()) {
            hideMenu();
        } else
            super.onBackPressed();
    }

    /**
     * On phones the container's bottom margin equals the navigation bar height so the list is not
     * covered; the full-screen switch is shown only on tablets and toggles the panel.
     */
    private void initListView() {
        mListviewContainer = (ViewGroup) findViewById(R.id.listview_container);
        if (!GlobalConfiguration.isTablet())
            ((ViewGroup.MarginLayoutParams) mListviewContainer.getLayoutParams()).bottomMargin = LocalStoreThumbnailSize.getNavigationBarHeight();
        mListView = (RecyclerView) mListviewContainer.findViewById(R.id.listview);
        mListView.setLayoutManager(new LinearLayoutManager(this));
        mListViewEmpty = mListviewContainer.findViewById(R.id.listview_emptyview);

        mListviewHeaderText = (TextView) findViewById(R.id.listview_header_text);

        mUpdateHotspotListProgress = findViewById(R.id.update_hotspot_list);

        // The adapter reads the selection from mController, which is why list refreshes follow
        // every selection change.
        mListView.setAdapter(new HotSpotAdapter(this, mController));

        mFullScreenSwitch = (FloatingActionButton) findViewById(R.id.listview_switch);
        mFullScreenSwitch.setVisibility(GlobalConfiguration.isTablet() ? View.VISIBLE : View.GONE);
        mFullScreenSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOpenedMenu())
                    hideMenu();
                else
                    showMenu();
            }
        });
    }

    private void initSearchView() {
        // On tablets the search view sits in a ViewStub and must be inflated before findViewById
        // can find R.id.search; on phones it comes from the toolbar's custom view.
        if (GlobalConfiguration.isTablet())
            ((ViewStub) findViewById(R.id.searchStub)).inflate();

        mSearchView = (SearchView) findViewById(R.id.search);
        mSearchView.setSmartFlowView(mSmartFlowView);
        mHome = (ImageView) findViewById(R.id.toolbarIconHome);
        // A layout without the home icon gets a detached ImageView, so hideMenu and showMenu can
        // always set its image.
        if (mHome == null)
            mHome = new ImageView(this);
        mHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOpenedMenu())
                    hideMenu();
                else
                    showMenu();
            }
        });

        ViewGroup rootview = (ViewGroup) findViewById(R.id.rootView);
        // The search view's tint overlay is added to the root so it covers the whole screen.
        View tintview = mSearchView.createTint();
        rootview.addView(tintview);
        mSearchView.setListener(new SearchView.Listener() {
            @Override
            public void onExpanded(boolean expanded) {
                if (!GlobalConfiguration.isTablet()) {
                    // On phones the toolbar takes the menu text colour only while search is
                    // expanded and the field has focus, and is white otherwise.
                    mToolbar.setBackgroundColor((expanded && mSearchView.isEditFocused()) ? getResources().getColor(R.color.menu_list_item_text) : Color.WHITE);
                }

            }

            @Override
            public void onBackPressed() {
                hideMenu();
            }
        });
        mSearchView.setResetTextOnBack(true);
        mSearchView.setHint(GApp.sInstance.getString(R.string.search_hotspots));
        // Submitting filters by the trimmed query; a change filters only when the text becomes
        // blank, so clearing the field drops the filter, while other typing returns false and
        // leaves the suggestions to the adapter.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterLocations(query.trim());
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (TextUtils.isEmpty(newText.trim())) {
                    filterLocations(newText.trim());
                    return true;
                }
                return false;
            }
        });

        // Puts a restored pattern back into the field without submitting it; mSearchPattern
        // already holds it, so a later filterLocations call with the same text returns early.
        if (!TextUtils.isEmpty(mSearchPattern))
            mSearchView.setQuery(mSearchPattern, false);

        mSearchView.setIconifiedByDefault(false);
    }

    /**
     * Adds a Trends entry ahead of the inherited suggestion sections and, for a non-empty query,
     * searches hot spots near the last device location at the map's maximum zoom level, truncated
     * to int.
     */
    private class HotSpotSuggestionAdapter extends SearchViewSuggestionAdapter {


        public HotSpotSuggestionAdapter(SearchView searchView) {
            super(searchView);
        }

        @Override
        public Observable<List<SearchHistory>> getHistory(String query, int countOfItems) {
            return super.getHistory(query, countOfItems);
        }

        @Override
        public List<SearchViewSuggestionAdapter.Enum> getDataEnum() {
            return addAtStart(new SearchViewSuggestionAdapter.Enum[]{SearchViewSuggestionAdapter.Enum.Trends}, super.getDataEnum());
        }

        @Override
        public Observable<HotSpotInfoMarkerList> getHotSpots(String query) {
            // An empty query leaves the hot spot suggestions to the base adapter.
            if (TextUtils.isEmpty(query)) {
                return super.getHotSpots(query);
            }

            int zoomLevel = (int) map.getMaxZoomLevel();

            return SponsorshipManagerService.searchHotZoneLocations(mController.getLastMyLocation(), zoomLevel, query);
        }

        /**
         * Hides the keyboard first, then passes the pick to the controller's showHotSpotMarker
         * override from onCreate.
         */
        @Override
        protected void onHotSpotInfoMarkerClick(HotSpotInfoMarker hotSpotInfoMarker) {
            mSearchView.hideKeyboard();
            mController.showHotSpotMarker(hotSpotInfoMarker);
        }

        @Override
        protected int getArea() {
            return 2;
        }
    }

    private boolean isOpenedMenu() {
        return mListviewStub != null && mListviewStub.getVisibility() == View.VISIBLE;
    }

    /**
     * Does nothing until the map exists and skips repeats of the current pattern. An empty pattern
     * reloads the visible region unfiltered; a non-empty one asks the server for the bounds of all
     * matches and the nearest match, then moves the camera.
     */
    private void filterLocations(final String pattern) {
        if (map == null)
            return;

        if (pattern.equals(mSearchPattern))
            return;

        mSearchPattern = pattern;

        // mSearchPattern is already empty here, so the reload runs unfiltered.
        if (TextUtils.isEmpty(mSearchPattern)) {
            loadLocations(map.getCameraPosition());
            return;
        }

        if (loadLocationsTask != null) {
            loadLocationsTask.cancel(true);
        }

        final int zoomLevel = (int) map.getMaxZoomLevel();

        loadLocationsTask = new AsyncTask<Void, Void, Pair<LatLngBounds, HotSpotInfo>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Pair<LatLngBounds, HotSpotInfo> doInBackground(Void... params) {
                return SponsorshipManagerService.searchHotZoneClustersWithBounds(mController.getLastMyLocation(), zoomLevel, mSearchPattern);
            }

            @Override
            protected void onPostExecute(Pair<LatLngBounds, HotSpotInfo> boundsPair) {
                if (isCancelled()) return;

                if (boundsPair != null) {
                    HotSpotInfo nearest = boundsPair.second;

                    {
                        double longitude1 = boundsPair.first.southwest.longitude;
                        double longitude2 = boundsPair.first.northeast.longitude;
                        // Bounds that cross the antimeridian give a negative difference: a
                        // southwest longitude of 170 and a northeast one of -170 give -340, and
                        // adding 360 gives 20.
                        double lng_diff = longitude2 - longitude1;
                        // if we span more than one map
                        if (lng_diff < 0) {
                            lng_diff += 360;
                        }
                        // the number of zoom levels required to fit the required number of map widths across the screen (at this latitude)
                        double screenWidth = mapView.getWidth();
                        // Estimates the zoom at which the bounds fit the screen width: with a
                        // width of 1080 and a span of 20, 360*1080/20/256 = 75.9, log2 gives about
                        // 6.25 and the floor gives 6; a span of 0 yields infinity, which takes the
                        // fit-bounds branch.
                        double zoom = Math.floor(Math.log((360 * screenWidth) / lng_diff / 256) / Math.log(2));

                        Location lastLocation = mController.getLastMyLocation();
                        // When the estimate is above the minimum zoom the camera fits the bounds
                        // with a padding of 40. Otherwise it goes to minimum zoom on the user, if
                        // the user is inside the bounds, or else on the nearest match. Each of
                        // these moves triggers a filtered loadLocations.
                        if (zoom > map.getMinZoomLevel()) {
                            map.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsPair.first, GlobalConfiguration.getDimensionSize(40)));
                        } else if (lastLocation != null && boundsPair.first.contains(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()))) {
                            CameraPosition cameraPosition = new CameraPosition.Builder()
                                    .target(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()))
                                    .zoom((float) map.getMinZoomLevel()).build();
                            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                        } else {
                            CameraPosition cameraPosition = new CameraPosition.Builder()
                                    .target(new LatLng(nearest.lat, nearest.lng))
                                    .zoom((float) map.getMinZoomLevel()).build();
                            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                        }
                    }
                } else
                    loadLocations(map.getCameraPosition());
            }
        };

        loadLocationsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadLocations(CameraPosition position) {
        if (loadLocationsTask != null) {
            loadLocationsTask.cancel(true);
        }

        // Zoom and visible region are read on the main thread before the task starts, since the
        // map's projection may only be read there.
        final int zoomLevel = (int) position.zoom;
        final VisibleRegion visibleRegion = map.getProjection().getVisibleRegion();
        mUpdateHotspotListProgress.setVisibility(View.VISIBLE);

        loadLocationsTask = new AsyncTask<Void, Void, Void>() {

            // Per-task results: the sum of totalLocations over all clusters, the clusters as
            // returned and a flat list of clusters plus their extra locations.
            private int mHotSpotsTotal;
            private List<HotSpotInfoMarker> mHotSpotList;
            private List<HotSpotInfoMarker> mHotSpotLocationList;

            private JsonElement doRequest(double north_latitude, double north_longitude, double south_latitude, double south_longitude) {
                return SponsorshipManagerService.searchHotZoneClusters(mController.getLastMyLocation(), zoomLevel, north_latitude, north_longitude, south_latitude, south_longitude, mSearchPattern);
            }

            @Override
            protected Void doInBackground(Void... params) {
                double north = visibleRegion.latLngBounds.northeast.latitude;
                double east = visibleRegion.latLngBounds.northeast.longitude;
                double south = visibleRegion.latLngBounds.southwest.latitude;
                double west = visibleRegion.latLngBounds.southwest.longitude;

                // A null response or a cancelled task leaves both lists null, so onPostExecute
                // clears the map and shows the empty state.
                JsonElement json = doRequest(north, east, south, west);
                if (json == null || isCancelled())
                    return null;

                //parse json
                JsonArray spotList = json.getAsJsonArray();
                if (spotList != null && spotList.size() > 0) {
                    int cnt = spotList.size();
                    mHotSpotList = new ArrayList<HotSpotInfoMarker>(cnt);
                    for (int j = 0; j < cnt; j++) {
                        JsonElement hotElement = spotList.get(j);
                        JsonObject hotObject = hotElement.getAsJsonObject();
                        HotSpotInfoMarker info = new HotSpotInfoMarker(hotObject);
                        mHotSpotsTotal += info.totalLocations;
                        mHotSpotList.add(info);
                    }

                    // When the summed total equals the cluster count the list is used as it is;
                    // otherwise, for example two clusters with totals 1 and 3 (sum 4, not 2), each
                    // cluster is followed by its moreLocations entries, cast to HotSpotInfoMarker.
                    if (mHotSpotsTotal != cnt) {
                        mHotSpotLocationList = new ArrayList<HotSpotInfoMarker>(mHotSpotsTotal);

                        for (HotSpotInfoMarker value : mHotSpotList) {
                            mHotSpotLocationList.add(value);
                            if (value.moreLocations != null) {
                                for (HotSpotInfo info : value.moreLocations) {
                                    mHotSpotLocationList.add((HotSpotInfoMarker) info);
                                }
                            }
                        }
                    } else
                        mHotSpotLocationList = mHotSpotList;

                    // Sorts by distance, nearest first; when both fields point to the same list,
                    // the cluster order passed to mController is sorted too.
                    Collections.sort(mHotSpotLocationList, new Comparator<HotSpotInfo>() {
                        @Override
                        public int compare(HotSpotInfo lhs, HotSpotInfo rhs) {
                            return lhs.distance < rhs.distance ? -1 : lhs.distance == rhs.distance ? 0 : 1;
                        }
                    });
                } else
                    return null;

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // A cancelled task leaves the progress indicator to the newer task that replaced
                // it.
                if (isCancelled()) return;
                // The controller's list and the map are emptied before new markers go in, so
                // markers from an earlier region or filter never stay behind.
                mController.setHotSpots(new ArrayList<HotSpotInfoMarker>());
                map.clear();
                if (mHotSpotList != null && mHotSpotLocationList != null) {
                    mController.setHotSpots(mHotSpotList);
                    ((HotSpotAdapter) mListView.getAdapter()).setItems(mHotSpotLocationList);
                }
                notifyDataSetChanged();

                // The empty state also clears the selection and shows 0 of 0; otherwise the header
                // shows the adapter's item count against the summed total.
                if (mController.getHotSpots().isEmpty()) {
                    mListView.setVisibility(View.GONE);
                    mListViewEmpty.setVisibility(View.VISIBLE);
                    mController.setLastHotSpot(null);
                    mListviewHeaderText.setText(GApp.sInstance.getString(R.string.showing_count_total, String.valueOf(0), String.valueOf(0)).toUpperCase());
                } else {
                    mListviewHeaderText.setText(GApp.sInstance.getString(R.string.showing_count_total, String.valueOf(mListView.getAdapter().getItemCount()), String.valueOf(mHotSpotsTotal)).toUpperCase());
                    mListView.setVisibility(View.VISIBLE);
                    mListViewEmpty.setVisibility(View.GONE);
                    // A marker is added for every item in the flat list, not only for each
                    // cluster, and stored on the item so findHotSpotByMarker can map it back; an
                    // item equal to the selection reopens its info window and the list scrolls to
                    // it.
                    List<HotSpotInfoMarker> list = ((HotSpotAdapter) mListView.getAdapter()).getItems();
                    for (int i = 0; i < list.size(); i++) {
                        HotSpotInfoMarker info = list.get(i);
                        Marker marker = map.addMarker(info.getMarkerOptions());
                        info.setMarker(marker);
                        if (info.equals(mController.getLastHotSpot())) {
                            info.getMarker().showInfoWindow();
                            mListView.smoothScrollToPosition(i);
                        }
                    }
                }

                // Reached for both results and empty responses, so the progress indicator always
                // clears unless the task was cancelled.
                mUpdateHotspotListProgress.setVisibility(View.GONE);
            }
        };

        loadLocationsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Posts to the UI thread so callers on any thread can use it; each call also schedules the
     * tooltips 2000 ms later.
     */
    private void notifyDataSetChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListView.getAdapter().notifyDataSetChanged();
                mToolTipsDialog.showDelayed(2000);
            }
        });
    }

    /**
     * Duration in milliseconds of the panel slide and of the info overlay fade-out.
     */
    public static final int ANIMATION_DURATION = 500;

    private void hideMenu() {
        hideMenu(true);
    }

    /**
     * The animated path runs only while the panel is visible: the info overlay fades to 0 and the
     * panel slides left by its measured width, and each becomes GONE when its animation ends. The
     * plain path makes them GONE at once.
     */
    private void hideMenu(boolean animate) {
        mHome.setImageResource(R.drawable.ic_menu_24dp);
        mMenuDisplayed = false;
        if (animate) {
            if (mListviewStub.getVisibility() == View.VISIBLE) {
                ObjectAnimator animator1 = ObjectAnimator.ofFloat(mMapViewInfo, "alpha", 0)
                        .setDuration(ANIMATION_DURATION);
                animator1.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mMapViewInfo.setVisibility(View.GONE);
                        mFullScreenSwitch.setIconDrawable(R.drawable.mm_shrink);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animator1.start();

                // Starting from the current translationX lets a hide that interrupts a show
                // continue from wherever the panel is.
                ObjectAnimator animator2 = ObjectAnimator.ofFloat(mListviewStub, "translationX", mListviewStub.getTranslationX(), -mListviewStub.getMeasuredWidth());
                animator2.setDuration(ANIMATION_DURATION);
                animator2.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mListviewStub.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animator2.start();
            }
        } else {
            mMapViewInfo.setVisibility(View.GONE);
            mFullScreenSwitch.setIconDrawable(R.drawable.mm_shrink);
            mListviewStub.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only when the panel is GONE: it is made visible, then slid in from minus its measured
     * width to 0; on tablets the info overlay is shown and faded back to full alpha over 1000 ms.
     */
    private void showMenu() {
        mHome.setImageResource(R.drawable.ic_contents_black);

        mMenuDisplayed = true;

        if (mListviewStub.getVisibility() == View.GONE) {
            mFullScreenSwitch.setIconDrawable(R.drawable.mm_expand);

            mListviewStub.setVisibility(View.VISIBLE);
            ObjectAnimator animator = ObjectAnimator.ofFloat(mListviewStub, "translationX", -mListviewStub.getMeasuredWidth(), 0);
            animator.setDuration(ANIMATION_DURATION).start();


            if (GlobalConfiguration.isTablet()) {
                mMapViewInfo.setVisibility(View.VISIBLE);
                ObjectAnimator.ofFloat(mMapViewInfo, "alpha", new float[]{1})
                        .setDuration(1000)
                        .start();
            }
        }
    }

    /**
     * Only the first fix may move the camera, and only when centring on the user is allowed; every
     * fix is stored so that searches and suggestions use the latest location.
     */
    @Override
    public void onMyLocationChange(Location location) {
        if (mController.getLastMyLocation() == null && mShowUserLocation)
            moveToPosition(location);
        mController.setLastMyLocation(location);
    }

    /**
     * Centres on the location at a fixed zoom level of 10.
     */
    private void moveToPosition(Location location) {
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(location.getLatitude(), location.getLongitude()))
                .zoom(10).build();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Any extras turn off centring on the user. Complete bounds frame the map with a padding of
     * 40; a search pattern is put in the field and either searched at once or, with bounds, only
     * stored so the camera move's reload applies it. The finally block empties the extras so they
     * are not handled twice.
     */
    private void readParameters() {
        Bundle bundle = getIntent().getExtras();

        if (bundle != null && !bundle.isEmpty()) {
            mShowUserLocation = false;
            LatLngBounds bounds = null;

            try {
                if (getIntent().getExtras().containsKey(PARAM_SOUTH_WEST_LAT)
                        && getIntent().getExtras().containsKey(PARAM_SOUTH_WEST_LGN)
                        && getIntent().getExtras().containsKey(PARAM_NORTH_EASY_LAT)
                        && getIntent().getExtras().containsKey(PARAM_NORTH_EAST_LNG)) {
                    bounds = new LatLngBounds(
                            new LatLng(getIntent().getExtras().getDouble(PARAM_SOUTH_WEST_LAT), getIntent().getExtras().getDouble(PARAM_SOUTH_WEST_LGN)),
                            new LatLng(getIntent().getExtras().getDouble(PARAM_NORTH_EASY_LAT), getIntent().getExtras().getDouble(PARAM_NORTH_EAST_LNG)));
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, GlobalConfiguration.getDimensionSize(40)));
                }

                String pattern = getIntent().getExtras().getString(PARAM_SEARCH);
                if (!TextUtils.isEmpty(pattern)) {
                    if (mSearchView != null)
                        mSearchView.setQuery(pattern, false);

                    if (bounds == null)
                        filterLocations(pattern);
                    else
                        mSearchPattern = pattern;
                }
            } finally {
                getIntent().replaceExtras(new Bundle());
            }
        }
    }

    /**
     * The new intent replaces the old one so readParameters sees its extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readParameters();
    }

    /**
     * The tooltip dialog loads its two tip tags from user settings only while a network connection
     * is available, and fills the general tip with the app name.
     */
    private void createTips() {
        mToolTipsDialog = new ToolTipsDialog(this, LayoutInflater.from(this).inflate(R.layout.tooltip_hotspot_map, null)) {
            @Override
            protected void prepareTips(List<String> tags) {
                if (!NetworkConnectionManager.isNetworkAvailable())
                    return;

                String[] tips = new String[]{"hotspot_map_general", "hotspot_map_list_header"};
                GApp.sInstance.getUserSettings().loadTips(tags, tips);
            }

            @Override
            protected void configureTips(View view, List<String> tags) {
                final ToolTipView tipGeneral = (ToolTipView) view.findViewById(R.id.tipsGeneral);
                final ToolTipView tipListHeader = (ToolTipView) view.findViewById(R.id.tipsListHeader);
                tipGeneral.getTextView().setText(GApp.sInstance.getString(R.string.hotspots_general, GApp.sInstance.getString(R.string.app_name)));
                tipListHeader.getTextView().setText(R.string.hotspots_listheader);
            }
        };
    }
}
