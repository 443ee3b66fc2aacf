/*
 * Embeds a web-page video player, such as a YouTube embed, over a rectangle of a newspaper page,
 * laid out within a caller-supplied root. A transparent gesture view covering the root relays taps
 * inside the player's rectangle to the WebView, shifted into its coordinates, and forwards
 * touchscreen events to the page's first content child. Full screen comes from the web player's
 * custom-view callbacks; in forced mode those callbacks call the cancel listener instead. Once a
 * page finishes loading, a tap is simulated at the player's centre. The overridden setLayoutParams
 * keeps mViewParams and the WebView's size matched to this view.
 */
package com.evsanor.pressreader.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;

@SuppressLint("ViewConstructor")
public class VideoWebView extends BaseVideoView {
    private static final String YOUTUBE_BASE_URL = "https://www.youtube.com/embed/";

    private WebView mWebView;
    private View mGestureView;
    private FrameLayout.LayoutParams mViewParams;

    /**
     * The root must contain the page content container; videoRect gives the player's position and
     * size in root coordinates.
     */
    public VideoWebView(@NonNull Context context, @NonNull ViewGroup root, RectF videoRect, boolean forceFullScreen, OnCancelListener cancelListener) {
        super(context);
        mForceFullScreen = forceFullScreen;
        mOnCancelListener = cancelListener;
        initView(context, root, videoRect);
    }

    private void initView(@NonNull Context context, @NonNull final ViewGroup root, RectF webRect) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.webview_video_view, this);

        ViewGroup pageRoot = root.findViewById(R.id.newspaperview_window_content);
        // The page's first content child receives the touch events forwarded by the gesture view.
        final View replicaView = pageRoot.getChildAt(0);

        //initialize gesture view which will pass touch events into WebView player
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(root.getWidth(), root.getHeight());
        mGestureView = new View(context) {
            @Override
            public boolean onTouchEvent(@NonNull MotionEvent event) {
                // Move events are not relayed to the player; down, up and other actions are
                // relayed when they fall strictly inside the player's rectangle.
                if (event.getAction() != MotionEvent.ACTION_MOVE) {
                    if (event.getX() > mViewParams.leftMargin && event.getX() < mViewParams.width + mViewParams.leftMargin
                            && event.getY() > mViewParams.topMargin && event.getY() < mViewParams.height + mViewParams.topMargin) {
                        // The event is copied because setLocation changes it, and the original
                        // still goes to the page below; the copy is recycled after dispatch. With
                        // margins 100,200, a tap at (150,260) reaches the WebView at (50,60).
                        MotionEvent clone = MotionEvent.obtain(event);
                        clone.setLocation(clone.getX() - mViewParams.leftMargin, clone.getY() - mViewParams.topMargin);
                        mWebView.dispatchTouchEvent(clone);
                        clone.recycle();
                    }
                }

                //passes touchscreen events on to the newspaper page as well
                if (event.getSource() == InputDevice.SOURCE_TOUCHSCREEN && !mForceFullScreen) {
                    replicaView.dispatchTouchEvent(event);
                }

                // Returning true keeps the gesture view receiving the rest of each gesture.
                return true;
            }
        };
        mGestureView.setLayoutParams(frameParams);
        // The gesture view goes in at child index 1 of the root, and clearView removes it again.
        root.addView(mGestureView, 1);

        mWebView = new WebView(context);
        // Width and height come from the rectangle's extents, truncated to whole pixels.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(webRect.right - webRect.left), (int)(webRect.bottom - webRect.top));
        mWebView.setLayoutParams(params);
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

        mWebView.setWebChromeClient(new WebChromeClient() {
            private View mCustomView;

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // In forced mode the web player's own full-screen request is not shown; the cancel
                // listener is called instead.
                if (handleForceModeSwitch()) return;

                mCustomView = view;
                mWebView.setVisibility(View.GONE);
                mFullScreen = true;
                // The player's custom view fills the root on a black background while the inline
                // WebView is hidden.
                view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                view.setBackgroundResource(R.color.black);
                root.addView(view);
            }

            @Override
            public void onHideCustomView() {
                if (handleForceModeSwitch()) return;

                // The custom view is removed only if it is still attached to a parent.
                if (mCustomView != null && mCustomView.getParent() != null) {
                    root.removeView(mCustomView);
                }
                mFullScreen = false;
                mWebView.setVisibility(View.VISIBLE);
            }
        });

        // hook on event to emulate touch in web view on page loadingFinished
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Posting defers the simulated tap until the current message has finished.
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        emulateClick(root);
                    }
                });
            }
        });
        FrameLayout rootView = (FrameLayout) findViewById(R.id.root_view);
        rootView.addView(mWebView, 0);
        // Sets the initial position through the overridden setLayoutParams, which also fills in
        // mViewParams before any touch or simulated tap reads it.
        adjustPosition(webRect);
    }

    /**
     * Returns true in forced mode even when the cancel listener is not called because the view is
     * not yet attached, so callers still skip their normal handling.
     */
    private boolean handleForceModeSwitch() {
        if (mForceFullScreen) {
            if (mIsAttached) {
                mOnCancelListener.onCancel();
            }
            return true;
        }
        return false;
    }

    @Override
    public void adjustPosition(RectF webRect) {
        // The rectangle is truncated to pixels: (100.7, 200.2, 740.9, 560.5) gives margins 100,200
        // and size 640x360.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(webRect.right - webRect.left), (int)(webRect.bottom - webRect.top));
        params.leftMargin = (int) webRect.left;
        params.topMargin = (int) webRect.top;
        setLayoutParams(params);
    }

    @Override
    public boolean isFullScreen() {
        return mForceFullScreen || mFullScreen;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // In forced mode the given params object itself is changed to the real screen size at the
        // origin, whatever the caller asked for.
        if (mForceFullScreen) {
            Point screen = GlobalConfiguration.getRealScreenSize(getContext());
            FrameLayout.LayoutParams copyParams = (FrameLayout.LayoutParams)params;
            copyParams.leftMargin = 0;
            copyParams.topMargin = 0;
            copyParams.width = screen.x;
            copyParams.height = screen.y;
        }

        super.setLayoutParams(params);
        // The same object is kept, not a copy, so later changes to it by a caller show up in the
        // hit test and in the tap position.
        mViewParams = (FrameLayout.LayoutParams) params;

        // The WebView is resized to match this view; it must already exist and carry FrameLayout
        // params, as initView ensures before its first call here.
        FrameLayout.LayoutParams webParams = (FrameLayout.LayoutParams) mWebView.getLayoutParams();
        webParams.width = params.width;
        webParams.height = params.height;
        mWebView.setLayoutParams(webParams);
    }

    /**
     * Sends a tap, down then up, to the given view at the centre of the player's current
     * rectangle. With margins 100,200 and size 640x360, it lands at (420,380). Both events share
     * one down time, with event times 100 and 300 ms after it, and are recycled after dispatch.
     */
    private void emulateClick(final View replicaView) {
        long downTime = SystemClock.uptimeMillis();
        final int posX = mViewParams.leftMargin + mViewParams.width / 2;
        final int posY = mViewParams.topMargin + mViewParams.height / 2;
        MotionEvent downEvent = MotionEvent.obtain(
                downTime,
                downTime + 100,
                MotionEvent.ACTION_DOWN,
                posX,
                posY,
                0
        );

        MotionEvent up = MotionEvent.obtain(
                downTime,
                downTime + 300,
                MotionEvent.ACTION_UP,
                posX,
                posY,
                0
        );

        replicaView.dispatchTouchEvent(downEvent);
        replicaView.dispatchTouchEvent(up);
        downEvent.recycle();
        up.recycle();
    }

    @Override
    public void playVideo(final String videoUrl) {
        // Marked attached before loading, so the forced-mode cancel path in the chrome client can
        // fire during playback.
        mIsAttached = true;
        mWebView.loadUrl(checkYoutubeUrl(videoUrl));
    }

    private String checkYoutubeUrl(String videoUrl) {
        String baseUrl = videoUrl;
        // Any value not starting with "http", which includes "https", is taken as a video id:
        // "abc123" becomes the embed URL ending in "/embed/abc123".
        if (!baseUrl.startsWith("http")) {
            baseUrl = YOUTUBE_BASE_URL + baseUrl;
        }
        return baseUrl;
    }

    @Override
    public void stopVideo(ViewGroup root) {
        clearView(root);
    }

    public void clearView(ViewGroup root) {
        // Passing true clears the disk cache as well as the memory cache.
        mWebView.clearCache(true);
        mWebView.clearHistory();
        // Replaces the loaded document with an empty one.
        mWebView.loadUrl("javascript:document.open();document.close();");
        // The root passed here must be the one given to the constructor for the gesture view to be
        // removed.
        root.removeView(mGestureView);
        // Clearing the flag keeps later forced-mode callbacks from calling the cancel listener.
        mIsAttached = false;
    }
}
