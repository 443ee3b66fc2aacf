/*
 * Shows an advertisement page in a WebView inside a popup window, sized and loaded from the item's
 * alignment, side length and orientation URLs. The view is built on the anchor's message queue
 * after construction. activate starts a Timer that shows the popup after the opening time and
 * dismisses it after the opening time plus the duration. Both timer tasks post back through the
 * anchor so the popup is handled on its thread, and deactivate cancels the pending tasks.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.advertisement.AdvertisementPopupItem;
import com.evsanor.pressreader.android.core.advertisement.AlignmentEnum;
import com.evsanor.pressreader.android.core.logger.Timber;

import java.util.Timer;
import java.util.TimerTask;

public class AdvertisementPopup extends PopupWindow {

    /**
     * Tag passed to Timber for this class's log lines.
     */
    private final String mTAG = "Advertisement Popup";

    private Context mContext;

    private View mAnchor;

    private AdvertisementPopupItem mAdvertisement;

    private WebView mWebView;

    private Timer mTimer;

    private int mGravity;

    public AdvertisementPopup(Context context, View anchor, AdvertisementPopupItem advertisement) {
        super(context);
        mContext = context;
        mAdvertisement = advertisement;
        mAnchor = anchor;
        try {
            // If parsing throws, mGravity keeps its default of 0 and the popup is still shown with
            // it.
            mGravity = AlignmentEnum.parseGravity(advertisement.getAlignment());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Posted to the anchor, so the content is built on the anchor's thread after the
        // constructor returns.
        mAnchor.post(new Runnable() {
            @Override
            public void run() {
                initLayout();
            }
        });
    }

    private void initLayout() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mWebView = new WebView(mContext);
        setContentView(mWebView);

        Pair<Integer, Integer> screenSize = ViewUtils.getScreenSize();
        int orientation = ViewUtils.getOrientation();
        // Only a getOrientation result of 0 counts as portrait; any other value picks the
        // landscape URL.
        boolean isPortrait = orientation == 0;
        // Left or right ads span the screen height and take the side length as width; others span
        // the screen width. For example side length 300 on a 1080x1920 screen gives 300x1920 for
        // LEFT and 1080x300 otherwise.
        boolean isSideGravity = mAdvertisement.getAlignment() == AlignmentEnum.LEFT ||
                mAdvertisement.getAlignment() == AlignmentEnum.RIGHT;
        if (isPortrait) {
            this.setWidth(isSideGravity ? mAdvertisement.getSideLength() : screenSize.first);
            this.setHeight(isSideGravity ? screenSize.second : mAdvertisement.getSideLength());
        } else {
            this.setWidth(isSideGravity ? mAdvertisement.getSideLength() : screenSize.first);
            this.setHeight(isSideGravity ? screenSize.second : mAdvertisement.getSideLength());
        }


        if (mWebView == null) {
            Timber.w(mTAG, "Web view not found");
            return;
        }

        // Links open inside this same WebView, and returning true tells WebView the host has
        // handled the URL.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String Url) {
                view.loadUrl(Url);
                return true;
            }
        });

        // Returning true consumes every touch, so the user cannot scroll or tap the page.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mWebView.loadUrl(isPortrait ? mAdvertisement.getPortraitUrl() : mAdvertisement.getLandscapeUrl());
    }

    /**
     * Timer tasks run on a background thread, so each posts its work to the anchor before touching
     * the popup. For example opening 2000 and duration 5000 show the ad 2 s after activate and
     * dismiss it at 7 s.
     */
    private void defineTimers() {
        TimerTask entering = new TimerTask() {
            @Override
            public void run() {
                mAnchor.post(new Runnable() {
                    @Override
                    public void run() {
                        // The animation style is set before showing so the entrance uses it.
                        AdvertisementPopup.this.setAnimationStyle(R.style.PopupAnimation);
                        show();
                    }
                });
            }
        };
        TimerTask exiting = new TimerTask() {
            @Override
            public void run() {
                mAnchor.post(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });
            }
        };

        mTimer = new Timer();
        mTimer.schedule(entering, mAdvertisement.getTimeOpening());
        mTimer.schedule(exiting, mAdvertisement.getTimeOpening() + mAdvertisement.getDuration());
    }

    private void show() {
        // The anchor only provides the window; placement comes from the gravity with zero offsets.
        showAtLocation(mAnchor, mGravity, 0, 0);
    }

    public void activate() {
        defineTimers();
    }

    public void deactivate() {
        // Cancelling drops tasks not yet run; a popup already on screen stays up, because its
        // dismiss task is cancelled too.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }
}
