/*
 * Plays a page's video region inside a parent ViewGroup, using a VideoView for raw video or a
 * VideoWebView for the youtube type; the view is created on first play and reused afterwards.
 * While it plays inline, drawView sizes the view to the scaled region; otherwise drawView records
 * the scaled rectangle and draws the base content. Regions under 120 in either dimension are
 * forced full screen. Cancelling from the view, pressing back or calling cancel removes the view
 * and clears the playing flag.
 */
package com.evsanor.pressreader.android.core.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evsanor.pressreader.android.view.BaseVideoView;
import com.evsanor.pressreader.android.view.VideoView;
import com.evsanor.pressreader.android.view.VideoWebView;

public class VideoContent extends MediaContent
{
    public static final int VIDEO_TYPE_RAW = 0;
    public static final int VIDEO_TYPE_YOUTUBE = 1;
    private static final int MIN_HEIGHT = 120;
    private static final int MIN_WIDTH = 120;

    private boolean mIsVideoPlaying;
    private boolean mForceFullScreen;
    private RectF mViewRect;
    private BaseVideoView mVideo;
    
    private BaseVideoView.OnCancelListener mCancelListener = new BaseVideoView.OnCancelListener() {
        @Override
        public void onCancel() {
        	// Removes the view from whatever parent it is currently attached to.
        	cancelVideoView((ViewGroup) mVideo.getParent());
        }
    };

    protected VideoContent(MediaContent content)
    {
        mRect = content.mRect;
        mVideoUrl = content.mVideoUrl;
        mMediaType = content.mMediaType;
        mHighlightBitmap = content.mHighlightBitmap;
        // E.g. a 100x300 region is forced full screen because its width is under 120.
        mForceFullScreen = mRect.width < MIN_WIDTH || mRect.height < MIN_HEIGHT;
        mViewRect = new RectF();
    }
    
    @Override
    protected void drawView(Canvas canvas, Paint paint, float scale, RectF imageRect) {
    	// Inline playback follows zoom and scroll through layout params, e.g. a 200x150 region at
    	// scale 1.5 becomes 300x225 placed at imageRect's top-left; the cast expects FrameLayout
    	// params.
    	if (mIsVideoPlaying && !isFullScreen()) {
    		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)mVideo.getLayoutParams();
    		lp.width  = (int)(mRect.width * scale);
    		lp.height = (int)(mRect.height * scale);
    		lp.leftMargin = (int)imageRect.left;
    		lp.topMargin = (int)imageRect.top;
    		mVideo.setLayoutParams(lp);
    	} else {
    		// Same scaled rectangle as a float rect, passed to the view so it can adjust its
    		// position while not playing inline.
    		mViewRect.left = imageRect.left;
    		mViewRect.top = imageRect.top;
    		mViewRect.right = mRect.width * scale + imageRect.left;
			mViewRect.bottom = mRect.height * scale + imageRect.top;
    		
    		if (mVideo != null) 
    			mVideo.adjustPosition(mViewRect);
    		super.drawView(canvas, paint, scale, imageRect);
    	}
    }

    private boolean isFullScreen() {
		return mVideo != null && mVideo.isFullScreen();
	}

	public void playVideo(Context context, ViewGroup parent) {
        // A second call while playing does nothing. The view is added at index 1, so the parent
        // must already have at least one child or addView throws.
        if (mIsVideoPlaying)
            return;

        if (getVideoType() == VIDEO_TYPE_YOUTUBE) {
        	initYoutube(context, parent);
        } else {
            initRawVideo(context, parent);
        }
        mVideo.playVideo(mVideoUrl);
        parent.addView(mVideo, 1);
        mIsVideoPlaying = true;
    }
    
    private void initRawVideo(Context context, ViewGroup parent) {
        if (mVideo == null) {
            mVideo = new VideoView(context, mForceFullScreen, mCancelListener);
            // Starts at the unscaled region size; the next drawView while playing rescales it.
            mVideo.setLayoutParams(new FrameLayout.LayoutParams(mRect.width, mRect.height));
        }
    }
    
    private void initYoutube(Context context, ViewGroup parent) {
    	if (mVideo == null) {
    		mVideo = new VideoWebView(context, parent, mViewRect, mForceFullScreen, mCancelListener);
    	}
    }

    public int getVideoType() {
        // Returns -1 for any other type, which playVideo treats as raw video.
        if (mMediaType == MediaContentType.video)
            return VIDEO_TYPE_RAW;
        if (mMediaType == MediaContentType.youtube)
            return VIDEO_TYPE_YOUTUBE;
        return -1;
    }

    @Override
    public void cancel(ViewGroup parent) {
    	// The playing flag is cleared even when no view was ever created; the view itself is kept
    	// for reuse.
    	if (mVideo != null) {
    		mVideo.stopVideo(parent);
    		parent.removeView(mVideo);
    	}
    	mIsVideoPlaying = false;
    }

    @Override
    public void onConfigurationChanged() {
    	// In full screen the view fills its parent with no margins.
    	if (isFullScreen()) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)mVideo.getLayoutParams();
    		lp.leftMargin = 0;
    		lp.topMargin = 0;
    		lp.width = ViewGroup.LayoutParams.FILL_PARENT;
    		lp.height = ViewGroup.LayoutParams.FILL_PARENT;
    		mVideo.setLayoutParams(lp);
    	}
    }
    
    @Override
    public boolean onBackPressed(ViewGroup parent) {
    	// Consumes the back press only for forced full-screen videos whose view is attached.
    	if (!mForceFullScreen) 
    		return false;
    	
    	if (mVideo != null && mVideo.isAttached()) {
    		cancelVideoView(parent);
    		return true;
    	}
    	return false;
    }
    
    private void cancelVideoView(ViewGroup parent) {
    	cancel(parent);
		// Redraws the parent so drawView paints the region through its non-playing branch.
		parent.postInvalidate();
    }
}
