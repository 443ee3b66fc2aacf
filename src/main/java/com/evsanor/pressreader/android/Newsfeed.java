/*
 * An activity that hosts a SmartFlowView article reader and picks its reading mode from the
 * launching intent: a non-empty "profileId" extra forces Profile mode, otherwise the "mode" extra
 * is used, otherwise TopNews. Each mode it starts or switches to is reported as an analytics page
 * view. Listener callbacks from the view are moved onto the UI thread to hide the loading
 * indicator, slide the toolbars in and possibly offer to make this screen the start screen. A
 * MyLibraryController is created on resume, destroyed on pause and handed to the view each time,
 * and back presses go to the view first.
 */
package com.evsanor.pressreader.android;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.mylibrary.MyLibraryController;
import com.evsanor.pressreader.android.reading.SmartFlowView;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlWebViewRoot;
import com.evsanor.pressreader.android.search.SearchDbAdapter;
import com.evsanor.pressreader.android.view.CommonListItem;
import com.evsanor.pressreader.android.view.ListPopupWindowEx;

import java.util.ArrayList;
import java.util.List;

public class Newsfeed extends BaseNavigationBarActivity {

    private static final int START_ACTIVITY_DELAY = 3000;

    /**
     * Mode set in onCreate and replaced by each later intent that carries a "mode" extra; onCreate
     * also reads it to decide whether to open a profile with no id.
     */
    private ArticleHtmlController.Mode mMode;
    private SmartFlowView mSmartFlowView;
    private MyLibraryController myLibraryController;
    /**
     * Cleared once the start-screen popup is shown, so it appears at most once per activity
     * instance.
     */
    private boolean mAsk = true;
    /**
     * Nulled after the first hide, so later calls to hideSplashScreen skip it.
     */
    private View mSplashDialog;
    /**
     * The staggered toolbar slide-in in showActionBar runs only while this is true, and it is
     * reset after one run.
     */
    private boolean mToolbarAnimation = false;

    @Override
    protected boolean listenForServiceReachability() {
        return true;
    }

    @Override
    protected boolean isSupportsLockScreen() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newsfeed);
        mSmartFlowView = (SmartFlowView) findViewById(R.id.webview);
        // The toolbar becomes the support action bar only when the view is the
        // ArticleHtmlWebViewRoot implementation.
        if (mSmartFlowView instanceof ArticleHtmlWebViewRoot) {
            setSupportActionBar(((ArticleHtmlWebViewRoot) mSmartFlowView).getToolBar());
        }
        mSplashDialog = findViewById(R.id.progress_bar);

        ArticleHtmlController.Mode mode = ArticleHtmlController.Mode.TopNews;
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("mode")) {
                // Enum valueOf throws if the extra is null or does not match a constant name
                // exactly.
                mode = ArticleHtmlController.Mode.valueOf(getIntent().getStringExtra("mode"));
            }
        }

        // A non-empty profileId overrides any mode taken from the extras.
        String profileId = getIntent().getStringExtra("profileId");
        if (!TextUtils.isEmpty(profileId)) {
            mode = ArticleHtmlController.Mode.Profile;
        }
        mMode = mode;
        myLibraryController = new MyLibraryController(this);
        // The view is initialised before its listener is attached.
        mSmartFlowView.init(mode, null, myLibraryController, null);
        mSmartFlowView.setListener(new ArticleHtmlWebViewRoot.Listener() {
            @Override
            public void onScriptReady() {
                super.onScriptReady();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        hideSplashScreen();
                    }
                });
            }

            @Override
            public void onTextViewReady() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        askSetAsDefault();
                    }
                });
            }

            @Override
            public void onBackPressed() {
                try {
                    // Calls the base activity's back handling directly, bypassing this class's
                    // onBackPressed, which would send the press back to the view again; any
                    // exception is only printed.
                    Newsfeed.super.onBackPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void updateTitleBar(final String slot, boolean onSetSc) {
                // Only a non-empty slot shows the action bar.
                if (!TextUtils.isEmpty(slot)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showActionBar(true);

                        }
                    });
                }
            }
        });

        // With a profileId that profile opens directly; a "Profile" mode extra with no id still
        // opens the profile view, with null.
        if (!TextUtils.isEmpty(profileId)) {
            mSmartFlowView.openProfile(profileId);
        } else {
            if (mMode == ArticleHtmlController.Mode.Profile) {
                mSmartFlowView.openProfile(null);
            }
        }
        // The path is "/pressreader/" plus the mode's string form, for example
        // "/pressreader/TopNews".
        GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/" + mode);
    }

    public ArticleHtmlController.Mode getMode() {
        return mMode;
    }

    @Override
    public void onReachableChanged() {
        // Replays the current intent through onNewIntent, which switches mode again only if the
        // intent has a "mode" extra.
        onNewIntent(getIntent());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mSmartFlowView != null) {
            // The view sees the result before the base activity does.
            mSmartFlowView.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUpdateTranslationStatus() {
        mSmartFlowView.updateTranslationStatus(mEnableTranslation);
    }

    @Override
    public void showActionBar(boolean animate) {
        super.showActionBar(animate);
        if (animate && mToolbarAnimation) {
            mToolbarAnimation = false;
            // Each visible toolbar is moved up by one action-bar height and animated back to 0.
            int h = getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material);
            int delay = 100;
            // The first toolbar child is included only on tablets; a null entry is skipped in both
            // loops.
            View[] toolbars = {GlobalConfiguration.isTablet() ? ((ArticleHtmlWebViewRoot) mSmartFlowView).getToolBar().getChildAt(0) : null, findViewById(R.id.menu_profile), findViewById(R.id.menu_actions)};
            for (View toolbar : toolbars) {
                if (toolbar != null && toolbar.getVisibility() == View.VISIBLE) {
                    toolbar.setTranslationY(-h);
                }
            }
            // Start delays grow by 100 ms per visible toolbar, for example 100, 200 and 300 ms for
            // three; hidden ones don't use up a step. At API 14 or lower the delay is not applied
            // and all start together.
            for (View toolbar : toolbars) {
                if (toolbar != null && toolbar.getVisibility() == View.VISIBLE) {
                    ViewPropertyAnimator a = toolbar.animate().translationY(0).setDuration(300);
                    if (Build.VERSION.SDK_INT > 14) {
                        a.setStartDelay(delay);
                    }
                    delay += 100;
                }
            }
        }
    }

    private void hideSplashScreen() {
        // The action bar is shown, animated, before the loading indicator is removed.
        showActionBar(true);
        if (mSplashDialog != null) {
            mSplashDialog.setVisibility(View.GONE);
            mSplashDialog = null;
        }
    }

    private void askSetAsDefault() {
        // Asks only in TopNews mode and only while mAsk is still set.
        if (mAsk && mSmartFlowView.getMode() == ArticleHtmlController.Mode.TopNews) {
            // Skipped once this class is already stored as the start activity.
            if (!GApp.sInstance.getUserSettings().getStartActivity().equals(this.getClass().getName())) {
                int startActivityAsk = GApp.sInstance.getUserSettings().getStartActivityAsk();
                // The stored value acts as a state: -1 is only changed to 1, with no popup; a
                // later call that reads 1 shows the popup; 0, stored by "No", matches neither
                // branch, so the popup never shows again.
                if (startActivityAsk == -1) {
                    GApp.sInstance.getUserSettings().setStartActivityAsk(1);
                } else if (startActivityAsk == 1) {
                    mAsk = false;

                    //creating custom popup
                    final View popup = findViewById(R.id.popup);
                    final View tint = findViewById(R.id.tint);
                    // Measured unspecified to get the popup's natural height before layout; that
                    // height is the slide distance.
                    popup.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    final int height = popup.getMeasuredHeight();

                    popup.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popup.startAnimation(createHideAnimation(height, tint, popup));

                            // Storing this class makes the check above skip all later asks.
                            GApp.sInstance.getUserSettings().setStartActivity(Newsfeed.class.getName());
                        }
                    });

                    popup.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popup.startAnimation(createHideAnimation(height, tint, popup));
                            GApp.sInstance.getUserSettings().setStartActivityAsk(0);
                        }
                    });

                    tint.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Any touch on the tint dismisses the popup; returning false leaves
                            // the event unconsumed.
                            popup.startAnimation(createHideAnimation(height, tint, popup));
                            return false;
                        }
                    });

                    // Slides the popup up from height pixels below its place to its place over one
                    // second, slowing at the end; the tint appears only after the slide ends.
                    TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, height, Animation.ABSOLUTE, 0.0f);
                    translateAnimation.setDuration(1000);
                    translateAnimation.setInterpolator(new DecelerateInterpolator());
                    translateAnimation.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            tint.setVisibility(View.VISIBLE);
                        }
                    });
                    popup.startAnimation(translateAnimation);
                    popup.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private TranslateAnimation createHideAnimation(final int height, final View tint, final View popup) {
        // The reverse of the show slide, from its place down by height over 500 ms, speeding up.
        // The tint hides at the start, and the popup is set GONE at the end so it does not jump
        // back when the translation is dropped.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, height);
        translateAnimation.setInterpolator(new AccelerateInterpolator());
        translateAnimation.setDuration(500);

        translateAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                tint.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                popup.setVisibility(View.GONE);
            }
        });
        return translateAnimation;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recreated here because onPause destroys and nulls it.
        if (myLibraryController == null) {
            myLibraryController = new MyLibraryController(this);
        }
        if (mSmartFlowView != null) {
            mSmartFlowView.setMyLibraryController(myLibraryController);
            mSmartFlowView.updateTranslationStatus(mEnableTranslation);
        }
        if (mSmartFlowView != null) {
            mSmartFlowView.resumeTimers();
            mSmartFlowView.readingStatStartStop(true);
        }
        // Replays the current intent on every resume.
        onReachableChanged();
    }

    @Override
    protected void onPause() {
        if (myLibraryController != null) {

            // Destroyed and nulled, and the view is then given null so it does not keep the
            // destroyed controller.
            myLibraryController.onDestroy();
            myLibraryController = null;
        }
        if (mSmartFlowView != null) {
            mSmartFlowView.setMyLibraryController(myLibraryController);
        }
        if (mSmartFlowView != null) {
            mSmartFlowView.readingStatStartStop(false);
        }
        super.onPause();
    }

    @Override
    public void addSettingsPopup(ListPopupWindowEx popup, List<CommonListItem> items) {
        // The base items are collected separately so the settings header is added only when there
        // is at least one item.
        List<CommonListItem> res = new ArrayList<>();
        super.addSettingsPopup(popup, res);
        if (!res.isEmpty()) {
            items.add(new CommonListItem(1, 0, getString(R.string.main_settings), null, null));
            items.addAll(res);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to the view; the base back handling runs only through the listener's
        // onBackPressed.
        mSmartFlowView.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so later getIntent calls, such as the reachability replay, see this intent.
        setIntent(intent);

        if (intent.hasExtra("mode")) {
            String profileId = intent.getStringExtra("profileId");
            // A non-empty profileId takes precedence over the mode extra. Both the local and mMode
            // are updated, but an intent without "mode" is ignored even if it has a profileId.
            ArticleHtmlController.Mode mode = mMode = !TextUtils.isEmpty(profileId) ? ArticleHtmlController.Mode.Profile : ArticleHtmlController.Mode.valueOf(intent.getStringExtra("mode"));
            switchToMode(mode, !TextUtils.isEmpty(profileId) ? SearchDbAdapter.SearchParams.createForUserProfile(profileId) : null);
            // Checked again after each switch, since the new mode may be TopNews.
            askSetAsDefault();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void switchToMode(ArticleHtmlController.Mode mode, SearchDbAdapter.SearchParams searchParams) {
        mSmartFlowView.switchToMode(mode, searchParams);
        // Reported in the same path format as in onCreate.
        GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/" + mode);
    }
}
