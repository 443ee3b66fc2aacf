/*
 * Builds the app's navigation bar around a content frame: one entry per NavigationType, each with
 * a click target, an enabled rule and a visibility rule, plus a More entry that lists the overflow
 * in a popup dialog. The constructor inflates the layout, registers for reachability and network
 * callbacks and calls loadData to create every entry. refreshData then works out how many entries
 * fit, hides the rest behind More, sets widths and a shared title size, and updates hot zone
 * badges. It runs again on height changes and connectivity callbacks. The scroll methods move the
 * drawer container through MyAnimation, which reports every move to registered Listener objects.
 */
package com.evsanor.pressreader.android.view;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.HotSpotMapActivity;
import com.evsanor.pressreader.android.LocalStore;
import com.evsanor.pressreader.android.MyLibrary;
import com.evsanor.pressreader.android.Newsfeed;
import com.evsanor.pressreader.android.OpinionTrendsActivity;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ServiceReachability;
import com.evsanor.pressreader.android.core.UserSocialProfile;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.hotzone.HotzoneController;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.localstore.LocalStoreThumbnailSize;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController.Mode;
import com.evsanor.pressreader.android.reading.smartflow.SmartPopupWindow;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Implements both connectivity listener interfaces so that any change in service reachability or
 * network state re-runs refreshData and re-evaluates which entries are enabled.
 */
public class NavigationBarLayout extends LinearLayout implements ServiceReachability.Listener, NetworkConnectionManager.NetworkConnectionListener {

    /**
     * Target object for ObjectAnimator: the property names "translationX" and "translationY"
     * resolve reflectively to its setters, so each animation frame also notifies scroll listeners.
     */
    private final MyAnimation myAnimation = new MyAnimation();

    /**
     * Parent for the inflated content view, which setContentLayout swaps.
     */
    private final ViewGroup mContentFrame;
    /**
     * On tablets loadData puts the Profile and Exit entries in the top container, Install in the
     * bottom one and all others here; on phones every entry goes here.
     */
    private final ViewGroup mDrawerContainerCenter;
    private final ViewGroup mDrawerContainerTop;
    private final ViewGroup mDrawerContainerBottom;

    private View mContentView;
    private View mNavigatorSelector;

    /**
     * Same object as the Profile entry in mItems; configureProfileItem writes its image and title
     * directly, so it must be assigned before that entry is bound.
     */
    private ProfileViewHolder mProfile;
    /**
     * One holder per NavigationType in enum declaration order; that order decides which entries
     * get the limited bar slots first.
     */
    private List<NavigationViewHolder> mItems = new ArrayList<>();

    /**
     * Holds the profile fetches started by configureProfileItem. In RxJava 1, once this composite
     * is unsubscribed on detach, any subscription added later is unsubscribed at once.
     */
    private CompositeSubscription mSubscriptions = new CompositeSubscription();
    /**
     * Shared by horizontal scrolling, vertical scrolling and the auto-expand snap, so starting any
     * one of them cancels the one in progress.
     */
    private ObjectAnimator mAnimator;
    private List<Listener> mListenerList = new ArrayList<>();

    public final ViewGroup mDrawerContainer;

    private MenuItem mBadConnectivityIcon;
    private NetworkConnectionManager.NetworkConnectionListener mExternalListener;
    /**
     * Runs 500 ms after a vertical scroll leaves the phone bar partly shown, and snaps it to the
     * nearer end. Removing its own callbacks first drops any other pending post of the same
     * runnable.
     */
    private Runnable mAutoExpandMenuRunnable = new Runnable() {
        @Override
        public void run() {
            HandlerHolder.getHandler().removeCallbacks(mAutoExpandMenuRunnable);
            if (!GlobalConfiguration.isTablet()) {
                float targetY = getAnimationTargetY();
                // Skips the snap when the bar already sits at the target or an animation is still
                // running, so an ongoing move is never restarted from a mid-frame value.
                if (mDrawerContainer.getTranslationY() != targetY && (mAnimator == null || !mAnimator.isRunning())) {
                    if (mAnimator != null) {
                        mAnimator.cancel();
                    }
                    // Example with a bar height of 120: a translation of 40 is below half (60), so
                    // the target is 0 and the bar slides fully back into view; at 80 the target is
                    // 120 and it slides fully away.
                    mAnimator = ObjectAnimator.ofFloat(myAnimation, "translationY", mDrawerContainer.getTranslationY(), targetY);
                    mAnimator.start();
                }
            }
        }
    };
    /**
     * The More dialog; code that dismisses it through a click sets it back to null, and
     * showMorePopup replaces it with a new dialog.
     */
    private Dialog mPopupWindow;
    /**
     * Created lazily by showHotZonePopup, recreated when the preferred online service changes, and
     * destroyed on detach.
     */
    private SmartPopupWindow mHotZonePopupWindow;

    /**
     * On phones 0 means the bar is fully shown and the navigation bar height means fully hidden.
     */
    public float getContainerY() {
        return mDrawerContainer.getTranslationY();
    }

    /**
     * Base class with a no-op callback, so a subscriber overrides only what it needs; onScroll
     * fires for every translation change, animated or direct.
     */
    public static class Listener {
        public void onScroll(NavigationBarLayout bar) {
        }
    }

    public void addListener(Listener listener) {
        mListenerList.add(listener);
    }

    public void removeListener(Listener listener) {
        mListenerList.remove(listener);
    }

    /**
     * True when the device has a network and at least one online service is reachable.
     */
    private boolean isOnlineEnabled() {
        return NetworkConnectionManager.isNetworkAvailable() && GApp.sInstance.getServiceReachability().getOnlineServices().size() > 0;
    }

    /**
     * Stricter than isOnlineEnabled: it also requires that offline access is not available and
     * that a primary service exists and reports itself valid. Most entries that need the server
     * use this check.
     */
    private boolean isOnlineServicesEnabled() {
        return isOnlineEnabled() && !GApp.sInstance.getServiceReachability().isOfflineAvailable() && ServiceManager.getPrimaryService() != null && ServiceManager.getPrimaryService().isValid();
    }

    public NavigationBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflates with this view as parent, so the layout's children are added straight into this
        // LinearLayout before the findViewById lookups below.
        LayoutInflater.from(context).inflate(R.layout.navigation_bar_layout, this);

        mNavigatorSelector = findViewById(R.id.navigatorSelector);
        mNavigatorSelector.setVisibility(View.GONE);
        mDrawerContainerCenter = (ViewGroup) findViewById(R.id.drawer_container_center);
        mDrawerContainerTop = (ViewGroup) findViewById(R.id.drawer_container_top);
        mDrawerContainerBottom = (ViewGroup) findViewById(R.id.drawer_container_bottom);

        mDrawerContainer = (ViewGroup) findViewById(R.id.drawer_container);
        mContentFrame = (ViewGroup) findViewById(R.id.content_frame);

        // These registrations are undone in onDetachedFromWindow.
        GApp.sInstance.getServiceReachability().addListener(this);
        NetworkConnectionManager.addListener(this);
        // Must come after the container lookups, because loadData adds every entry view into those
        // containers.
        loadData();
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Compares heights only (top minus bottom), so a rotation or window resize that
                // changes height triggers a refresh, while a change of width alone does not.
                if (top - bottom != oldTop - oldBottom) {

                    // Posting defers the refresh until after the current layout pass, so
                    // refreshData reads the new size instead of re-measuring inside
                    // onLayoutChange.
                    NavigationBarLayout.this.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshData();
                            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                                // An open More dialog is rebuilt after 200 ms, because
                                // showMorePopup dismisses the old one and positions the new list
                                // from the entries' new places and the new overflow set.
                                HandlerHolder.getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showMorePopup();
                                    }
                                }, 200);
                            }

                            if (mHotZonePopupWindow != null) {
                                mHotZonePopupWindow.onConfigurationChanged();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops profile fetches and unregisters both listeners, so that callbacks stop touching
        // this detached view.
        mSubscriptions.unsubscribe();
        NetworkConnectionManager.removeListener(this);
        GApp.sInstance.getServiceReachability().removeListener(this);

        if (mHotZonePopupWindow != null) {
            mHotZonePopupWindow.destroy();
            mHotZonePopupWindow = null;
        }

        super.onDetachedFromWindow();
    }

    /**
     * Reports whether either the More dialog or the hot zone popup is on screen.
     */
    public boolean isPopupVisible() {
        if ((mPopupWindow != null && mPopupWindow.isShowing()) ||
                (mHotZonePopupWindow != null && mHotZonePopupWindow.isShowing()))
            return true;
        return false;
    }

    @Override
    public void onReachableChanged() {
        // Defers refreshData to the handler from HandlerHolder instead of running it inside the
        // reachability callback.
        HandlerHolder.getHandler().post(new Runnable() {
            @Override
            public void run() {
                refreshData();
            }
        });
    }

    @Override
    public void onChanged(final boolean isConnected) {
        // The refresh runs before the external listener is told, so that listener sees entries
        // already updated for the new connection state.
        HandlerHolder.getHandler().post(new Runnable() {
            @Override
            public void run() {
                refreshData();
                if (mExternalListener != null) {
                    mExternalListener.onChanged(isConnected);
                }
            }
        });
    }

    /**
     * Every navigation click goes through here. The More dialog closes first. When the current
     * activity implements DrawerMoveRoot and is itself the intent's target class, moveRoot is
     * called and no activity starts. A DrawerMoveRoot activity must be given an intent with an
     * explicit component, since getComponent is dereferenced.
     */
    private void startActivityInternal(Intent intent) {
        closePopupDialog();
        Context context = GApp.getActivity(getContext());
        if (context instanceof DrawerMoveRoot) {
            if (!context.getClass().getCanonicalName().equals(intent.getComponent().getClassName())) {
                // Leaving MyLibrary for another screen switches its edit mode off before the new
                // activity starts.
                if (context instanceof MyLibrary) {
                    ((MyLibrary) context).switchEditMode(false);
                }
            } else {
                ((DrawerMoveRoot) context).moveRoot();
                return;
            }
        }
        context.startActivity(intent);

        // An activity class marked with DrawerCloseOnLeave is finished after the new activity is
        // started, so it does not stay in the back stack.
        if (context.getClass().isAnnotationPresent(DrawerCloseOnLeave.class)) {
            GApp.getActivity(context).finish();
        }
    }

    /**
     * Default rule set: enabled and visible. Each bound entry gets an anonymous subclass that
     * overrides whichever rule depends on configuration or connectivity; type is filled in by
     * bindNavigationView after the switch.
     */
    private class NavigationItem {
        public NavigationType type;

        public boolean isEnabled() {
            return true;
        }

        public boolean isVisible() {
            return true;
        }
    }

    /**
     * Sets up one holder for a type: layout sizes, rules, click handler, icon and title, then its
     * current look. loadData calls it with inPopup false for the bar; the More dialog adapter
     * calls it with inPopup true for each overflow row.
     */
    private NavigationViewHolder bindNavigationView(NavigationViewHolder holder, final NavigationType type, final boolean inPopup) {
        // Only the phone bar entries are resized; tablet entries and popup rows keep their layout
        // sizes. Profile gets a slightly larger image (27 against 25 dimension units) and a
        // smaller title gap (2 against 4).
        if (!GlobalConfiguration.isTablet() && !inPopup) {
            int imageSize;
            int titleMargin;

            if (type.equals(NavigationType.Profile)) {
                imageSize = GlobalConfiguration.getDimensionSize(27);
                titleMargin = GlobalConfiguration.getDimensionSize(2);
            } else {
                imageSize = GlobalConfiguration.getDimensionSize(25);
                titleMargin = GlobalConfiguration.getDimensionSize(4);
            }

            ViewGroup.LayoutParams imageLayoutParams = holder.image.getLayoutParams();
            holder.image.getLayoutParams().width = imageSize;
            imageLayoutParams.height = imageSize;
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.title.getLayoutParams();
            layoutParams.topMargin = titleMargin;

        }
        // Reset on every bind, because popup holders are recycled by the RecyclerView and may
        // still carry the previous type's rules. Downloaded, Settings and More keep this default:
        // always enabled and visible.
        holder.navigationItem = new NavigationItem();

        holder.itemView.setEnabled(true);

        // The tag lets other code read the type straight from the view.
        holder.itemView.setTag(type);

        switch (type) {
            case Profile:
                holder.navigationItem = new NavigationItem() {
                    @Override
                    public boolean isEnabled() {
                        return isOnlineServicesEnabled();
                    }

                    @Override
                    public boolean isVisible() {
                        return GApp.sInstance.getAppConfiguration().isSdkAllowAddAccount();
                    }
                };
                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivityInternal(GApp.sInstance.getPageController().getProfileIntent());
                    }
                });
                // The Profile icon and title come from the primary service through mProfile, not
                // from fixed resources.
                configureProfileItem();
                break;
            case HomeFeed:
                holder.navigationItem = new NavigationItem() {
                    @Override
                    public boolean isVisible() {
                        return GApp.sInstance.getAppConfiguration().isNewsfeedEnabled();
                    }

                    @Override
                    public boolean isEnabled() {
                        return isOnlineServicesEnabled();
                    }
                };
                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivityInternal(GApp.sInstance.getPageController().getNewsfeed(Mode.TopNews));
                    }
                });
                holder.image.setImageResource(R.drawable.lm_homefeed);
                holder.title.setText(R.string.newsfeed);
                break;
            case Publications:
                holder.navigationItem = new NavigationItem() {
                    @Override
                    public boolean isEnabled() {
                        return isOnlineEnabled();
                    }
                };
                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivityInternal(GApp.sInstance.getPageController().getLocalStore());
                    }
                });
                holder.image.setImageResource(R.drawable.lm_publications);
                holder.title.setText(R.string.publications);
                break;
            case Downloaded:
                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivityInternal(GApp.sInstance.getPageController().getMyLibrary());
                    }
                });
                holder.image.setImageResource(R.drawable.lm_downloaded);
                holder.title.setText(R.string.downloaded);
                break;
            case Bookmarks:
                holder.navigationItem = new NavigationItem() {
                    @Override
                    public boolean isVisible() {
                        // Bookmarks is offered only on screens of at least the large size class,
                        // as well as when the feature is on.
                        return GApp.sInstance.getAppConfiguration().isBookmarksEnabled() && GlobalConfiguration.SCREEN_SIZE >= Configuration.SCREENLAYOUT_SIZE_LARGE;
                    }

                    @Override
                    public boolean isEnabled() {
                        return isOnlineServicesEnabled();
                    }
                };
                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivityInternal(GApp.sInstance.getPageController().getNewsfeed(Mode.Bookmarks));
                    }
                });
                holder.image.setImageResource(R.drawable.lm_mybookmarks);
                holder.title.setText(R.string.bookmarks);
                break;
            case Monitors:
                holder.navigationItem = new NavigationItem() {
                    @Override
                    public boolean isVisible() {
                        return GApp.sInstance.getAppConfiguration().isMonitorsEnabled();
                    }

                    @Override
                    public boolean isEnabled() {
                        return isOnlineServicesEnabled();
                    }
                };
                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivityInternal(GApp.sInstance.getPageController().getNewsfeed(Mode.Monitors));
                    }
                });
                holder.image.setImageResource(R.drawable.lm_mytopics);
                holder.title.setText(R.string.monitors);
                break;
            case HotSpotMap:
                holder.navigationItem = new NavigationItem() {
                    @Override
                    public boolean isVisible() {
                        return GApp.sInstance.getAppConfiguration().isHotSpotMapEnabled();
                    }

                    @Override
                    public boolean isEnabled() {
                        return isOnlineServicesEnabled();
                    }
                };
                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivityInternal(GApp.sInstance.getPageController().getHotSpotMap());
                    }
                });
                holder.image.setImageResource(R.drawable.i_hotspot);
                holder.title.setText(R.string.hotspothub_title);

                // Sets the badge from the last hotzone status alone; loadData then calls
                // onHotzoneChanged, which also requires a network before showing it.
                holder.showNotification(GApp.sInstance.getHotzoneController().getLastStatus() == HotzoneController.Status.Active);
                break;
            case Opinions:
                holder.navigationItem = new NavigationItem() {
                    @Override
                    public boolean isVisible() {
                        return GApp.sInstance.getAppConfiguration().isOpinionTrends();
                    }

                    @Override
                    public boolean isEnabled() {
                        return isOnlineServicesEnabled();
                    }
                };
                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivityInternal(GApp.sInstance.getPageController().getOpinionTrendsMap());
                    }
                });
                holder.image.setImageResource(R.drawable.lm_opiniontrends);
                holder.title.setText(R.string.opinion_trends);
                break;
            case Accounts:
                holder.navigationItem = new NavigationItem() {
                    @Override
                    public boolean isVisible() {
                        return GApp.sInstance.getAppConfiguration().isSdkAllowAddAccount();
                    }

                    @Override
                    public boolean isEnabled() {
                        // Accounts stays usable offline as long as some offline service exists.
                        return NetworkConnectionManager.isNetworkAvailable() || !ServiceManager.getOfflineServices().isEmpty();
                    }
                };
                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivityInternal(GApp.sInstance.getPageController().getAccounts());
                    }
                });
                holder.image.setImageResource(R.drawable.lm_myaccounts);
                holder.title.setText(R.string.my_account);
                break;
            case Settings:
                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivityInternal(GApp.sInstance.getPageController().getSettings());
                    }
                });
                holder.image.setImageResource(R.drawable.lm_settings);
                holder.title.setText(R.string.main_settings);
                break;
            case About:
                holder.navigationItem = new NavigationItem() {
                    @Override
                    public boolean isVisible() {
                        // About is hidden when the page controller has no intent for it or the app
                        // runs in offline mode, so the click handler never receives a null intent
                        // while the entry is visible.
                        return GApp.sInstance.getPageController().getAboutUs() != null && !GApp.sInstance.getAppConfiguration().isOfflineMode();
                    }

                    @Override
                    public boolean isEnabled() {
                        return NetworkConnectionManager.isNetworkAvailable() && !GApp.sInstance.getServiceReachability().isOfflineAvailable();
                    }
                };
                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivityInternal(GApp.sInstance.getPageController().getAboutUs());
                    }
                });
                holder.image.setImageResource(R.drawable.lm_aboutus);
                holder.title.setText(R.string.about_us);
                break;
            case Blog:
                holder.navigationItem = new NavigationItem() {
                    @Override
                    public boolean isVisible() {
                        return GApp.sInstance.getPageController().getBlog() != null && !GApp.sInstance.getAppConfiguration().isOfflineMode();
                    }

                    @Override
                    public boolean isEnabled() {
                        return NetworkConnectionManager.isNetworkAvailable() && !GApp.sInstance.getServiceReachability().isOfflineAvailable();
                    }
                };
                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivityInternal(GApp.sInstance.getPageController().getBlog());
                    }
                });
                holder.image.setImageResource(R.drawable.lm_blog);
                holder.title.setText(R.string.blog);
                break;
            case HelpCenter:
                holder.navigationItem = new NavigationItem() {
                    @Override
                    public boolean isVisible() {
                        return GApp.sInstance.getAppConfiguration().isHelpEnabled();
                    }

                    @Override
                    public boolean isEnabled() {
                        // Help Center also needs a non-empty help center URL, besides the online
                        // checks.
                        return isOnlineServicesEnabled() && !TextUtils.isEmpty(ResourceUrl.COMMON_HELP_CENTER.getHelpCenterUrl(null));
                    }
                };
                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivityInternal(GApp.sInstance.getPageController().getHelpCenter(null));
                    }
                });
                holder.image.setImageResource(R.drawable.lm_help);
                holder.title.setText(R.string.help_center);
                break;
            case Exit:
                holder.navigationItem = new NavigationItem() {
                    @Override
                    public boolean isVisible() {
                        return GApp.sInstance.getAppConfiguration().isShowExitButton();
                    }
                };
                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Exit starts no activity; it closes the More dialog and posts an
                        // ExitEvent on the app bus for the activities to handle.
                        closePopupDialog();
                        GApp.sInstance.getBus().postEvent(new BaseActivity.ExitEvent());
                    }
                });
                holder.image.setImageResource(R.drawable.ic_m_sdk_exit);
                holder.title.setText(GApp.sInstance.getAppConfiguration().getExitButtonText());
                break;

            case Install:
                holder.navigationItem = new NavigationItem() {
                    @Override
                    public boolean isVisible() {
                        // Install is offered only when adding accounts is not allowed and the
                        // install suggestion has not been switched off.
                        return !GApp.sInstance.getAppConfiguration().isSdkAllowAddAccount() &&
                                !GApp.sInstance.getAppConfiguration().isSdkDisableSuggestInstallPressReader();
                    }
                };
                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closePopupDialog();
                        // Opens the link with ACTION_VIEW directly instead of through
                        // startActivityInternal, so no DrawerMoveRoot or DrawerCloseOnLeave
                        // handling happens here.
                        Intent launchBrowser = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getContext().getString(R.string.install_fullversion_link)));
                        getContext().startActivity(launchBrowser);
                    }
                });
                holder.image.setImageResource(R.mipmap.ic_launcher);
                holder.title.setText(R.string.install_fullversion);
                break;

            case More:
                addMore(holder);
                break;
        }
        // Set after the switch so that the subclass chosen above carries the type;
        // updateTextAppearance reads it on the next line.
        holder.navigationItem.type = type;
        updateTextAppearance(holder);
        return holder;
    }

    /**
     * Decides the active flag and tint color. An entry is active when it matches getActiveType.
     * More is also active when the active type is among the overflow entries, so the user can see
     * which group holds the current screen. For an activity that getActiveType does not map, the
     * result is More, so the More entry itself counts as active.
     */
    private void updateTextAppearance(NavigationViewHolder holder) {
        NavigationType currentItemType = getActiveType();

        boolean isActive = currentItemType.equals(holder.navigationItem.type);

        // Relies on the visibility left by the last refreshData, because getMoreItems reads each
        // entry's current visibility.
        if (!isActive && holder.navigationItem.type.equals(NavigationType.More)) {
            for (NavigationType type : getMoreItems()) {
                if (currentItemType.equals(type)) {
                    isActive = true;
                    break;
                }
            }
        }

        int color = getResources().getColor(isActive ? R.color.navigation_text_color_selected : R.color.menu_list_item_text2);

        boolean isEnabled = holder.navigationItem.isEnabled();

        // Disabled grey applies only to inactive entries; an active entry keeps the selected color
        // even when it is disabled.
        if (isActive == false) {
            if (isEnabled == false) {
                color = getResources().getColor(R.color.navigation_text_color_disabled);
            }
        }
        // The profile image is a photo, so it is dimmed through alpha and marked through the
        // activated state instead of being tinted; every other icon gets an SRC_ATOP tint in the
        // text color.
        if (holder.navigationItem.type.equals(NavigationType.Profile)) {
            ((ProfileViewHolder) holder).setImageEnabled(isEnabled);
            holder.image.setActivated(isActive);
        } else {
            holder.image.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        }
        holder.setIsActive(isActive, isEnabled);
        holder.itemView.setEnabled(isEnabled);
    }

    private void closePopupDialog() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    }

    /**
     * Recomputes the bar layout: slot count from the display size, entry visibility, widths, the
     * More entry, a shared title size and hot zone badges.
     */
    public void refreshData() {
        WindowManager wm = (WindowManager) GApp.getActivity(getContext()).getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int column;
        // Tablet slots are 80 dimension units tall, with two slots kept aside. Example: height
        // 1600 px with 160 px slots gives (1600 - 320) / 160 = 8, plus one, so 9 slots.
        if (GlobalConfiguration.isTablet()) {
            int drawerItemSize = GlobalConfiguration.getDimensionSize(80);
            column = (int) ((metrics.heightPixels - drawerItemSize * 2) * 1.0f / drawerItemSize) + 1;
        } else {
            int configuredColumnSize = 4;
            int navigationItemSize = GlobalConfiguration.getDimensionSize(70);
            // Phones take at most 4 slots of 70 dimension units across. Example: 1080 px with 210
            // px slots gives 5, capped at 4.
            column = Math.min(configuredColumnSize, (int) (metrics.widthPixels * 1.0f / navigationItemSize));
        }

        List<NavigationViewHolder> visibleList = new ArrayList<>();

        for (int i = 0; i < mItems.size(); i += 1) {
            NavigationViewHolder holder = mItems.get(i);
            if (holder.navigationItem.type.equals(NavigationType.Profile)) {
                configureProfileItem();
            }
            updateTextAppearance(holder);
            // Entries are taken in enum order; an entry is shown only while fewer than column
            // entries have been collected and its own rule says visible. Hidden entries that pass
            // the rule become the More overflow.
            holder.itemView.setVisibility(visibleList.size() >= column || !holder.navigationItem.isVisible() ? View.GONE : View.VISIBLE);
            // More is collected even while hidden, so the widths below always divide by the shown
            // entries plus one. Example: with 4 slots and more candidates than that, 4 entries
            // plus More give 5 shares of 1080 px, 216 px each.
            if (holder.itemView.getVisibility() == View.VISIBLE || holder.navigationItem.type.equals(NavigationType.More)) {
                visibleList.add(holder);
            }
        }

        for (int i = 0; i < mItems.size(); i += 1) {
            NavigationViewHolder holder = mItems.get(i);
            if (!GlobalConfiguration.isTablet()) {
                holder.itemView.getLayoutParams().width = (int) (metrics.widthPixels * 1.0f / visibleList.size());
            }
        }

        // Read after the visibility pass, so this reflects the entries that did not fit just now.
        boolean moreItemsTextVisible = !getMoreItems().isEmpty();

        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).navigationItem.type.equals(NavigationType.More)) {
                mItems.get(i).itemView.setVisibility(moreItemsTextVisible ? View.VISIBLE : View.GONE);
                updateTextAppearance(mItems.get(i));
                break;
            }
        }

        // A More dialog left open is closed when nothing overflows any more, since its list would
        // be empty.
        if (mPopupWindow != null && mPopupWindow.isShowing() && !moreItemsTextVisible) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }

        int itemWidth;
        if (GlobalConfiguration.isTablet()) {
            // Tablet titles are fitted to the bar width; phone titles are fitted to the per-entry
            // share computed just below.
            itemWidth = LocalStoreThumbnailSize.getNavigationBarWidth();
        } else {
            itemWidth = (int) (metrics.widthPixels * 1.0f / visibleList.size());
            for (int i = 0; i < visibleList.size(); i++) {
                NavigationViewHolder holder = visibleList.get(i);
                holder.itemView.getLayoutParams().width = itemWidth;
            }
        }
        float defaultTextSizeSp = 15;
        float currentTextSize = defaultTextSizeSp;

        // Shrink the titles until all of them fit into the item width
        while (currentTextSize > 0) {
            // Tries 15 sp, then 14 sp and so on, until every title fits. If none fits, the loop
            // ends at 0 and the titles keep the sizes set during the last failed trial.
            if (setTitleFontSize(visibleList, currentTextSize, itemWidth)) {
                break;
            }
            currentTextSize--;
        }

        // Passing false refreshes the badges only and never opens the hot zone popup.
        onHotzoneChanged(GApp.sInstance.getHotzoneController().getLastStatus(), false);
    }

    /**
     * Sets the trial size on each non-empty title and measures it; returns false at the first
     * title wider than the item width less 5 dimension units on each side. Example: 216 px items
     * with 15 px margins leave 186 px per title. On success the size goes to every entry, empty
     * titles included.
     */
    private boolean setTitleFontSize(List<NavigationViewHolder> visibleList, float textSizeSp, int itemWidth) {
        for (NavigationViewHolder holder : visibleList) {
            CharSequence text = holder.title.getText();
            if (!TextUtils.isEmpty(text)) {
                holder.title.setTextSize(textSizeSp);
                float textWidth = holder.title.getPaint().measureText(text + "");
                if (textWidth > (itemWidth - 2 * GlobalConfiguration.getDimensionSize(5))) {
                    return false;
                }
            }
        }

        for (NavigationViewHolder holder : visibleList) {
            holder.title.setTextSize(textSizeSp);
        }
        return true;
    }

    /**
     * Lists, in enum order, the entries that their rules would show but that the last refreshData
     * hid for lack of slots. More is never included. Before the first refreshData nothing is
     * hidden, so the list is empty.
     */
    private List<NavigationType> getMoreItems() {
        List<NavigationType> moreItems = new ArrayList<>();
        for (int i = 0; i < mItems.size(); i += 1) {
            NavigationViewHolder holder = mItems.get(i);
            if (!NavigationType.More.equals(holder.navigationItem.type) && holder.itemView.getVisibility() != View.VISIBLE && holder.navigationItem.isVisible()) {
                moreItems.add(holder.navigationItem.type);
            }
        }
        return moreItems;
    }

    /**
     * Always builds a new dialog, dismissing any open one first. Tapping the dialog's root view
     * outside the list also dismisses it.
     */
    private void showMorePopup() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
        mPopupWindow = new Dialog(GApp.getActivity(getContext()), R.style.Popup_Transparent_NoActionBar);
        mPopupWindow.setCancelable(true);
        mPopupWindow.setCanceledOnTouchOutside(true);
        mPopupWindow.setOwnerActivity(GApp.getActivity(getContext()));
        View view = LayoutInflater.from(getContext()).inflate(R.layout.navigation_popup, null);

        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                    mPopupWindow = null;
                    return;
                }
            }
        });

        // The overflow list is captured once here, so the dialog does not change with later
        // refreshes until it is rebuilt.
        final List<NavigationType> types = getMoreItems();

        RecyclerView list = (RecyclerView) view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        list.setAdapter(new RecyclerView.Adapter<NavigationViewHolder>() {
            @Override
            public NavigationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Rows use the horizontal item layout and are bound with inPopup true, so the
                // phone bar sizing is not applied to them.
                return new NavigationViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.navigation_list_item_horizontal, mDrawerContainer, false));
            }

            @Override
            public void onBindViewHolder(NavigationViewHolder holder, int position) {
                NavigationType type = types.get(position);
                bindNavigationView(holder, type, true);
            }

            @Override
            public int getItemCount() {
                return types.size();
            }
        });

        NavigationViewHolder moreHolder = null;
        for (NavigationViewHolder iteratable : mItems) {
            if (iteratable.navigationItem.type.equals(NavigationType.More)) {
                moreHolder = iteratable;
                break;
            }
        }
        View content = view.findViewById(R.id.content);
        // On tablets the list is anchored to the bottom with a margin worked out from the More
        // entry's on-screen rectangle, less 56 dimension units, and shifted right by the bar width
        // minus 5 units so it opens beside the bar. This path needs the More holder, which
        // loadData always creates.
        if (GlobalConfiguration.isTablet()) {
            RelativeLayout.LayoutParams listLayoutParams = (RelativeLayout.LayoutParams) content.getLayoutParams();
            // ~0 equals -1, the value RelativeLayout uses for a true verb-only rule.
            listLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, ~0);
            Rect moreViewAbsRect = new Rect(), top = new Rect();
            ViewUtils.getViewAbsLocation(moreHolder.itemView, moreViewAbsRect, top);
            listLayoutParams.bottomMargin = top.bottom - moreViewAbsRect.bottom - top.top - GlobalConfiguration.getDimensionSize(56);
            content.setTranslationX(LocalStoreThumbnailSize.getNavigationBarWidth() - GlobalConfiguration.getDimensionSize(5));
        } else {
            RelativeLayout.LayoutParams listLayoutParams = (RelativeLayout.LayoutParams) content.getLayoutParams();
            listLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, ~0);
            listLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, ~0);
            // On phones the list sits at the bottom right, with bottom padding equal to the bar
            // height so it opens above the bar.
            content.setPadding(0, 0, GlobalConfiguration.getDimensionSize(10), LocalStoreThumbnailSize.getNavigationBarHeight());
        }

        mPopupWindow.setContentView(view);
        mPopupWindow.show();
    }

    /**
     * Makes More a toggle: a tap closes an open dialog, otherwise it builds and shows one.
     */
    private void addMore(NavigationViewHolder holder) {
        holder.itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                    mPopupWindow = null;
                } else {
                    showMorePopup();
                }
            }
        });
        holder.image.setImageResource(R.drawable.lm_more);
        holder.title.setText(R.string.navigation_more);
    }

    /**
     * Maps the hosting activity to the entry it belongs to. A Newsfeed in an unlisted mode counts
     * as HomeFeed, and any other activity as More.
     */
    private NavigationType getActiveType() {
        Activity context = GApp.getActivity(getContext());
        if (context instanceof LocalStore) {
            return NavigationType.Publications;
        } else if (context instanceof MyLibrary) {
            return NavigationType.Downloaded;
        } else if (context instanceof Newsfeed) {
            Newsfeed newsFeed = (Newsfeed) context;
            Mode newsFeedType = newsFeed.getMode();
            if (Mode.TopNews.equals(newsFeedType)) {
                return NavigationType.HomeFeed;
            } else if (Mode.Bookmarks.equals(newsFeedType)) {
                return NavigationType.Bookmarks;
            } else if (Mode.Monitors.equals(newsFeedType)) {
                return NavigationType.Monitors;
            } else if (Mode.Profile.equals(newsFeedType)) {
                return NavigationType.Profile;
            } else {
                return NavigationType.HomeFeed;
            }
        } else if (context instanceof OpinionTrendsActivity) {
            return NavigationType.Opinions;
        } else if (context instanceof HotSpotMapActivity) {
            return NavigationType.HotSpotMap;
        } else {
            return NavigationType.More;
        }
    }

    /**
     * Builds one holder per NavigationType in declaration order and attaches its view to a
     * container. Profile uses its own layout and is stored in mProfile before binding, because
     * binding it calls configureProfileItem.
     */
    private void loadData() {
        mItems.clear();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (NavigationType navigationType : NavigationType.values()) {
            NavigationViewHolder item;
            if (navigationType.equals(NavigationType.Profile)) {
                mProfile = new ProfileViewHolder(inflater.inflate(R.layout.drawer_profile_small, null));
                item = mProfile;
            } else {
                item = new NavigationViewHolder(inflater.inflate(R.layout.navigation_list_item, null));
            }

            bindNavigationView(item, navigationType, false);
            if (GlobalConfiguration.isTablet()) {
                if (NavigationType.Profile.equals(navigationType)) {
                    mDrawerContainerTop.addView(item.itemView);
                } else if (NavigationType.Exit.equals(navigationType)) {
                    mDrawerContainerTop.addView(item.itemView);
                } else if (NavigationType.Install.equals(navigationType)) {
                    mDrawerContainerBottom.addView(item.itemView);
                } else {
                    mDrawerContainerCenter.addView(item.itemView);
                }
            } else {
                mDrawerContainerCenter.addView(item.itemView);
                // The view was inflated without a parent, so addView gave it default layout
                // params; these are then set to the fixed bar height on the item and its content
                // child.
                item.itemView.getLayoutParams().height = getResources().getDimensionPixelOffset(R.dimen.navigation_bar_height);
                item.itemView.findViewById(R.id.content).getLayoutParams().height = getResources().getDimensionPixelOffset(R.dimen.navigation_bar_height);
            }
            mItems.add(item);
        }

        // Sets the hot zone badges for the entries just created, without opening any popup.
        onHotzoneChanged(GApp.sInstance.getHotzoneController().getLastStatus(), false);
    }

    /**
     * Profile entry holder: the title starts as the channel label, a missing bitmap falls back to
     * the default user photo, and a disabled state is shown at half opacity.
     */
    private class ProfileViewHolder extends NavigationViewHolder {

        public ProfileViewHolder(View view) {
            super(view);
            title.setText(GApp.sInstance.getString(R.string.channel));
        }

        public void setCustomDrawable(Bitmap drawable) {
            if (drawable != null) {
                image.setImageBitmap(drawable);
            } else {
                image.setImageDrawable(getResources().getDrawable(R.drawable.user_photo));
            }
        }

        public void setImageEnabled(boolean enabled) {
            image.setAlpha(enabled ? 1f : 0.5f);
        }
    }

    /**
     * Declaration order is the display order and the priority when slots run short, since loadData
     * and refreshData both walk the entries in this order. More is last, so it is reached after
     * all other entries have taken their slots.
     */
    public enum NavigationType {
        Profile,
        Exit,
        HomeFeed,
        Publications,
        Downloaded,
        Bookmarks,
        Monitors,
        HotSpotMap,
        Opinions,
        Accounts,
        Settings,
        About,
        Blog,
        HelpCenter,
        Install,
        More,
    }

    /**
     * Holds the views and rules of one entry. The selector view is looked up by tablet or phone
     * id.
     */
    private class NavigationViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public ImageView notification;
        public TextView title;
        public View selector;
        public NavigationItem navigationItem;
        /**
         * Null until the first setIsActive call, so the first call always applies a style.
         */
        private Boolean mIsActive;
        private Boolean mIsEnabled;

        public NavigationViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            image = (ImageView) view.findViewById(R.id.image);
            notification = (ImageView) view.findViewById(R.id.imageRight);
            selector = view.findViewById(GlobalConfiguration.isTablet() ? R.id.navigatorSelectorVertical : R.id.navigatorSelectorHorizontal);
        }

        public CharSequence getTitle() {
            return title.getText();
        }

        /**
         * Applies a text style only when the active or enabled pair differs from the last call; a
         * disabled entry gets the disabled style whether active or not.
         */
        public void setIsActive(boolean isActive, boolean isEnabled) {
            if (mIsActive == null || mIsActive != isActive || mIsEnabled == null || mIsEnabled != isEnabled) {
                mIsActive = isActive;
                mIsEnabled = isEnabled;
                if (mIsEnabled) {
                    title.setTextAppearance(getContext(), isActive ? R.style.NavigationListItemSelected : R.style.NavigationListItem);
                } else {
                    title.setTextAppearance(getContext(), R.style.NavigationListItemDisabled);
                }
            }
        }

        /**
         * Shows or hides the small notification dot at the right of the entry.
         */
        public void showNotification(boolean value) {
            notification.setVisibility(value ? View.VISIBLE : View.GONE);
            notification.setImageResource(R.drawable.circle_notification);
        }
    }

    public void setContentLayout(int layoutRes) {
        setContentLayout(LayoutInflater.from(getContext()).inflate(layoutRes, null));
    }

    /**
     * Replaces the previous content view, if any, and inserts the new one at index 0 so it sits
     * beneath the frame's other children.
     */
    public void setContentLayout(View view) {
        if (mContentView != null) {
            mContentFrame.removeView(mContentView);
        }
        mContentView = view;
        mContentFrame.addView(mContentView, 0);
    }

    public void setConnectivityIcon(MenuItem icon) {
        mBadConnectivityIcon = icon;
        setConnectivityIconVisibility();
    }

    /**
     * Does nothing in offline mode or before an icon is set. Otherwise shows the icon when there
     * is no network, or when offline access is unavailable and the primary service is missing or
     * invalid.
     */
    public void setConnectivityIconVisibility() {
        if (mBadConnectivityIcon != null && !GApp.sInstance.getAppConfiguration().isOfflineMode()) {
            mBadConnectivityIcon.setVisible(
                    !NetworkConnectionManager.isNetworkAvailable()
                            || (!GApp.sInstance.getServiceReachability().isOfflineAvailable()
                            && (ServiceManager.getPrimaryService() == null
                            || !ServiceManager.getPrimaryService().isValid())));
        }
    }

    /**
     * Only one external listener is kept; a new call replaces the previous one. It is called after
     * each network refresh.
     */
    public void setNetworkConnectionListener(NetworkConnectionManager.NetworkConnectionListener listener) {
        mExternalListener = listener;
    }

    @Keep
    private class MyAnimation {
        public void setTranslationX(float x) {
            mDrawerContainer.setTranslationX(x);

            notifyScroll();
        }

        public void setTranslationY(float y) {
            mDrawerContainer.setTranslationY(y);

            notifyScroll();
        }

        private void notifyScroll() {
            for (Listener listener : mListenerList) {
                listener.onScroll(NavigationBarLayout.this);
            }
        }
    }

    /**
     * Returns the current translation when the bar is fully shown (0) or fully hidden (bar
     * height); otherwise returns the nearer of the two ends, as traced in the auto-expand
     * runnable.
     */
    private float getAnimationTargetY() {
        float targetY;
        if (mDrawerContainer.getTranslationY() != 0 && mDrawerContainer.getTranslationY() != LocalStoreThumbnailSize.getNavigationBarHeight()) {
            if (Math.abs(mDrawerContainer.getTranslationY()) < Math.abs((float) LocalStoreThumbnailSize.getNavigationBarHeight() / 2)) {
                targetY = 0;
            } else {
                targetY = LocalStoreThumbnailSize.getNavigationBarHeight();
            }
        } else {
            targetY = mDrawerContainer.getTranslationY();
        }
        return targetY;
    }

    public void scrollHorizontal(float x) {
        scrollHorizontal(x, false);
    }

    /**
     * Clamps x to the range from minus the bar width to 0, where 0 is fully shown. Example with a
     * 300 px bar: -450 becomes -300 and 20 becomes 0. Any running animation is cancelled first, so
     * moves never overlap.
     */
    public void scrollHorizontal(float x, boolean isAnimated) {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }

        x = Math.min(0, Math.max(x, -LocalStoreThumbnailSize.getNavigationBarWidth()));

        if (isAnimated) {
            mAnimator = ObjectAnimator.ofFloat(myAnimation, "translationX", mDrawerContainer.getTranslationX(), x);
            mAnimator.start();
        } else {
            myAnimation.setTranslationX(x);
        }
    }

    public void scrollVertical(float y) {
        scrollVertical(y, false);
    }

    /**
     * Tablets count as showing only at translation 0; phones also count while less than half
     * hidden, because the snap would bring the bar fully back.
     */
    public boolean isShowing() {
        if (GlobalConfiguration.isTablet()) {
            return mDrawerContainer.getTranslationX() == 0;
        } else {
            return getAnimationTargetY() == 0;
        }
    }

    /**
     * y is a change added to the current translation, and the result is clamped between 0 and the
     * bar height. Example: bar height 120, translation 30 and y of 50 give 80. That is a partial
     * position, so the auto-expand snap is scheduled for 500 ms later and will move the bar to
     * 120. Each call removes the pending snap first, so it fires only after scrolling has paused.
     */
    public void scrollVertical(float y, boolean isAnimated) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        HandlerHolder.getHandler().removeCallbacks(mAutoExpandMenuRunnable);
        float hiddenHeight = LocalStoreThumbnailSize.getNavigationBarHeight();

        y = Math.max(0, Math.min(mDrawerContainer.getTranslationY() + y, LocalStoreThumbnailSize.getNavigationBarHeight()));

        // With isAnimated true the bar is set fully shown at once, through the same setter and
        // without the animator.
        if (isAnimated) {
            y = 0;
        }
        myAnimation.setTranslationY(y);

        if (mDrawerContainer.getTranslationY() != 0 && mDrawerContainer.getTranslationY() != hiddenHeight) {
            HandlerHolder.getHandler().postDelayed(mAutoExpandMenuRunnable, 500);
        }
    }

    /**
     * True while any part of the bar is on screen: on tablets while the translation plus the width
     * stays above 0, on phones while the translation stays below the bar height.
     */
    public boolean isVisible() {
        if (GlobalConfiguration.isTablet()) {
            return !(mDrawerContainer.getTranslationX() + LocalStoreThumbnailSize.getNavigationBarWidth() <= 0);
        } else {
            return !(mDrawerContainer.getTranslationY() >= LocalStoreThumbnailSize.getNavigationBarHeight());
        }
    }

    /**
     * Shows the cached state at once: the primary service's bitmap and the channel title for a
     * registered user, or the default photo and the sign-in title otherwise. When online it also
     * fetches the social profile on the IO scheduler. Back on the main thread it applies the
     * service's bitmap again, provided the result is non-null and the activity is not finishing.
     * refreshData calls this each time, so every refresh can start a new fetch.
     */
    private void configureProfileItem() {
        final Service primaryService = ServiceManager.getPrimaryService();

        if (primaryService != null && primaryService.isRegisteredUser()) {
            mProfile.setCustomDrawable(primaryService.getProfileBitmap());
            mProfile.title.setText(R.string.channel);
        } else {
            mProfile.setCustomDrawable(null);
            mProfile.title.setText(R.string.sing_in);
        }

        if (primaryService != null && isOnlineServicesEnabled() && primaryService.isRegisteredUser()) {
            mSubscriptions.add(Observable.create(new Observable.OnSubscribe<UserSocialProfile>() {
                @Override
                public void call(Subscriber<? super UserSocialProfile> aSubscriber) {
                    aSubscriber.onNext(PRRequests.getUserSocialProfile(primaryService, false));
                    aSubscriber.onCompleted();
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<UserSocialProfile>() {
                @Override
                public void call(UserSocialProfile userSocialProfile) {
                    Activity activity = GApp.getActivity(getContext());
                    if (activity != null && !activity.isFinishing()) {
                        if (userSocialProfile != null) {
                            mProfile.setCustomDrawable(primaryService.getProfileBitmap());
                        }
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable anError) {
                    // A failed fetch is only logged; the cached image stays.
                    anError.printStackTrace();
                }
            }));
        }
    }

    protected String getDefaultAccountName() {
        // For smart editions the fixed brand word in the account string is replaced with the
        // configured app name; otherwise the string is returned unchanged.
        return GApp.sInstance.getAppConfiguration().isSmartEdition() ? getResources().getString(R.string.pressreader_account).replace("PressReader", GApp.sInstance.getAppConfiguration().getAppName()) : getResources().getString(R.string.pressreader_account);
    }
    /**
     * Linear search over mItems; returns null when no entry has the type, which callers check
     * before use.
     */
    private NavigationViewHolder getItemByType(NavigationType type) {
        for (NavigationViewHolder holder : mItems) {
            if (holder.navigationItem.type.equals(type)) {
                return holder;
            }
        }
        return null;
    }

    /**
     * True when the type is in the current overflow, so it depends on the visibility left by the
     * last refreshData.
     */
    private boolean isItemInMore(NavigationType type) {
        for (NavigationType iteratable : getMoreItems()) {
            if (type.equals(iteratable)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts as in a zone only when the status is Active and a network is available. The
     * HotSpotMap entry shows the dot; More shows it too when HotSpotMap is in the overflow, so the
     * badge stays visible. Passing true also opens the hot zone popup while in a zone.
     */
    public void onHotzoneChanged(HotzoneController.Status state, boolean closeMenuIfOpened) {
        boolean isInZone =  state == HotzoneController.Status.Active && NetworkConnectionManager.isNetworkAvailable();

        NavigationViewHolder hotSpotHolder = getItemByType(NavigationType.HotSpotMap);
        if (hotSpotHolder != null) {
            hotSpotHolder.showNotification(isInZone);
        }

        NavigationViewHolder moreHolder = getItemByType(NavigationType.More);
        if (moreHolder != null) {
            moreHolder.showNotification(isInZone && isItemInMore(NavigationType.HotSpotMap));
        }

        if (isInZone && closeMenuIfOpened) {
            showHotZonePopup(state);
        }
    }

    /**
     * Does nothing unless the status is Active and a network is available. It reuses the existing
     * popup unless the preferred online service has changed (compared by reference); in that case
     * the old popup is destroyed and a new one built for the new service.
     */
    public void showHotZonePopup(HotzoneController.Status state) {
        boolean show = state == HotzoneController.Status.Active && NetworkConnectionManager.isNetworkAvailable();

        if (show) {
            if (mHotZonePopupWindow == null) {
                mHotZonePopupWindow = new SmartPopupWindow(GApp.getActivity(getContext()), null, GApp.sInstance.getServiceReachability().getPreferredOnlineService(null));
            } else {
                Service service = GApp.sInstance.getServiceReachability().getPreferredOnlineService(null);
                if (service != mHotZonePopupWindow.getService()) {
                    mHotZonePopupWindow.destroy();
                    mHotZonePopupWindow = new SmartPopupWindow(GApp.getActivity(getContext()), null, service);
                }
            }
            mHotZonePopupWindow.showHotZone(true);
        }
    }

}
