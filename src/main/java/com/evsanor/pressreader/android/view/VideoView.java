/*
 * Plays a video file or stream in a native video widget with a tap-toggled control panel, a seek
 * bar, play and pause buttons, and animated switching between its laid-out size and full screen.
 * playVideo starts playback at once, but attaches the touch, button and seek listeners only in the
 * prepared callback, so the controls stay inert until the media is ready. The expand and collapse
 * steps share mViewParams, which holds the pre-expansion geometry. stopVideo ends the one-second
 * progress loop and stops the player.
 */
package com.evsanor.pressreader.android.view;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;

@SuppressLint("ViewConstructor")
public class VideoView extends BaseVideoView {
    /**
     * Length in milliseconds of each expand or collapse animation.
     */
    private static final int ANIMATION_DURATION = 350;
    /**
     * Milliseconds a shown control panel stays visible before mAutoHideRunnable hides it, unless a
     * tap hides it sooner.
     */
    public static final int CONTROL_PANEL_HIDE_DELAY = 3000;

    private android.widget.VideoView mVideoView;
    private LinearLayout mControlPanel;
    private TextView mProgressText;
    private SeekBar mProgressSeekBar;
    private ImageView mPlayButton;
    private ImageView mFullScreenButton;
    private ImageView mFloatPlayButton;

    /**
     * Margins and size the view had just before its last expansion, kept so that collapsing can
     * animate back to them; it stays null until the first expansion.
     */
    private FrameLayout.LayoutParams mViewParams;

    /**
     * Reschedules itself every second until the video is stopped. It only touches the UI thread
     * through the seek bar's message queue.
     */
    private Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            mProgressText.setText(String.format("%s", formatTime(mVideoView.getCurrentPosition())));
            mProgressSeekBar.setProgress(mVideoView.getCurrentPosition());
            mProgressSeekBar.postDelayed(this, 1000);
        }
    };

    /**
     * Hides the control panel once the delay posted by the touch listener runs out; a tap that
     * hides the panel first removes this pending callback.
     */
    private Runnable mAutoHideRunnable = new Runnable() {
        @Override
        public void run() {
            mControlPanel.setVisibility(GONE);
        }
    };

    public VideoView(@NonNull Context context, boolean forceFullScreen, OnCancelListener cancelListener) {
        super(context);
        mForceFullScreen = forceFullScreen;
        mOnCancelListener = cancelListener;
        initView(context);
    }

    /**
     * Inflates the layout into this view and caches its child widgets; every other method assumes
     * these references are set.
     */
    private void initView(@NonNull Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.video_view, this);
        mVideoView = findViewById(R.id.video_view);
        mControlPanel = findViewById(R.id.control_panel);
        mProgressText = findViewById(R.id.progress_text);
        mProgressSeekBar = findViewById(R.id.progress_seekbar);
        mPlayButton = findViewById(R.id.play);
        mFullScreenButton = findViewById(R.id.full_screen);
        mFloatPlayButton = findViewById(R.id.float_play);
    }

    @Override
    public void playVideo(String videoUrl) {
        // The player is started before it is prepared, and the listeners below are added only once
        // preparation finishes.
        mVideoView.setVideoPath(videoUrl);
        mVideoView.requestFocus();
        mVideoView.start();
        mFloatPlayButton.setVisibility(GONE);
        mPlayButton.setImageResource(android.R.drawable.ic_media_pause);

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mediaPlayer) {
                setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only ACTION_DOWN toggles the panel, so a single tap shows or hides it
                        // once rather than once for each event of the gesture.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (mControlPanel.getVisibility() == GONE) {
                                mControlPanel.setVisibility(VISIBLE);
                                mControlPanel.postDelayed(mAutoHideRunnable, CONTROL_PANEL_HIDE_DELAY);
                            } else {
                                mControlPanel.setVisibility(GONE);
                                mControlPanel.removeCallbacks(mAutoHideRunnable);
                            }
                        }
                        // The touch is consumed only in full screen; otherwise returning false
                        // leaves it unconsumed for other handlers.
                        return mFullScreen;
                    }
                });

                // The seek bar range is the media duration in milliseconds, the same unit as
                // getCurrentPosition, so progress maps straight to a playback position.
                mProgressSeekBar.setMax(mediaPlayer.getDuration());
                mProgressSeekBar.postDelayed(mUpdateRunnable, 1000);

                mPlayButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mediaPlayer.isPlaying()) {
                            mPlayButton.setImageResource(android.R.drawable.ic_media_play);
                            mVideoView.pause();
                            mFloatPlayButton.setVisibility(VISIBLE);
                        } else {
                            resumePlayback();
                        }
                    }
                });

                mFloatPlayButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resumePlayback();
                    }
                });

                mFullScreenButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In forced full-screen mode the button does not resize the view; it calls
                        // the cancel listener, and only once playVideo has set the attached flag.
                        if (mForceFullScreen) {
                            if (mIsAttached) {
                                mOnCancelListener.onCancel();
                            }
                        } else {
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
                            // A fresh animator is built for each click, so each one carries only
                            // the single update listener added by expandAnimated or
                            // collapseAnimated.
                            final ValueAnimator animator = createAnimator();
                            final Point screen = GlobalConfiguration.getRealScreenSize(getContext());
                            if (!mFullScreen) {
                                expandAnimated(params, animator, screen);
                            } else {
                                collapseAnimated(params, animator, screen);
                            }
                            // The flag flips as soon as the animation starts, not when it ends, so
                            // the next click reverses direction.
                            mFullScreen = !mFullScreen;
                        }
                    }
                });

                mProgressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // setProgress from the update loop also triggers this callback with
                        // fromUser false; without this check the player would seek to its own
                        // position every second.
                        if (fromUser) {
                            mediaPlayer.seekTo(progress);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
            }

            private void resumePlayback() {
                mPlayButton.setImageResource(android.R.drawable.ic_media_pause);
                mVideoView.start();
                mFloatPlayButton.setVisibility(GONE);
            }
        });

        // Forced mode skips the animation: the view is sized straight to the real screen at the
        // origin and marked full screen.
        if (mForceFullScreen) {
            mFullScreenButton.setImageResource(R.drawable.am_fullscreen_collapse);
            mFullScreen = true;
            Point screen = GlobalConfiguration.getRealScreenSize(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screen.x, screen.y);
            params.leftMargin = 0;
            params.topMargin = 0;
            setLayoutParams(params);
        }

        // Set last, so the forced-mode cancel path in the full-screen button can fire only after
        // playVideo has run.
        mIsAttached = true;
    }

    /**
     * Interpolates from full screen back to the saved geometry as the animated value goes from 0
     * to 1. With a 1080x1920 screen and a saved 540x300 view at margins 100,200, a value of 0.5
     * gives margins 50,100 and size 810x1110.
     */
    private void collapseAnimated(final FrameLayout.LayoutParams params, final ValueAnimator animator, final Point screen) {
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float percentage = (Float) animator.getAnimatedValue();
                params.leftMargin = (int) (mViewParams.leftMargin * percentage);
                params.topMargin = (int) (mViewParams.topMargin * percentage);
                params.width = screen.x - (int)((screen.x - mViewParams.width) * percentage);
                params.height = screen.y - (int)((screen.y - mViewParams.height) * percentage);
                setLayoutParams(params);
            }
        });
        mFullScreenButton.setImageResource(R.drawable.am_fullscreen);
        animator.start();
    }

    /**
     * Records the current margins and size in mViewParams and then animates from them to the full
     * real screen size at zero margins. With saved margins 100,200, size 540x300 and a 1080x1920
     * screen, a value of 0.5 gives margins 50,100 and size 810x1110; 1 gives 0,0 and 1080x1920.
     */
    private void expandAnimated(final FrameLayout.LayoutParams params, final ValueAnimator animator, final Point screen) {
        if (mViewParams == null) {
            mViewParams = new FrameLayout.LayoutParams(params.width, params.height);
        }

        mViewParams.leftMargin = params.leftMargin;
        mViewParams.topMargin = params.topMargin;
        mViewParams.width = params.width;
        mViewParams.height = params.height;

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float percentage = (Float) animator.getAnimatedValue();
                params.leftMargin = mViewParams.leftMargin - (int) (mViewParams.leftMargin * percentage);
                params.topMargin = mViewParams.topMargin - (int) (mViewParams.topMargin * percentage);
                params.width = mViewParams.width +  (int)((screen.x - mViewParams.width) * percentage);
                params.height = mViewParams.height + (int)((screen.y - mViewParams.height) * percentage);
                setLayoutParams(params);
            }
        });
        mFullScreenButton.setImageResource(R.drawable.am_fullscreen_collapse);
        animator.start();
    }

    @Override
    public void adjustPosition(RectF webRect) {
    }

    @Override
    public boolean isFullScreen() {
        // Reports full screen when it is either forced at construction or reached through the
        // toggle button.
        return mForceFullScreen || mFullScreen;
    }

    @NonNull
    private ValueAnimator createAnimator() {
        // Runs 0 to 1 once with an accelerating curve; the update listeners scale their geometry
        // by this fraction.
        final ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.setRepeatCount(0);
        return animator;
    }

    @Override
    public void stopVideo(ViewGroup root) {
        // Stopping the progress loop first keeps it from reading positions from a stopped player.
        mProgressSeekBar.removeCallbacks(mUpdateRunnable);
        mVideoView.stopPlayback();
    }

    /**
     * formatTime create time representation as String
     * @param milliseconds - time in milliseconds
     * @return - string representation of time
     */
    public String formatTime(int milliseconds) {
        // Minutes are not wrapped at an hour: 125000 ms gives 2 minutes and 125 % 60 = 5 seconds,
        // shown as "2:05", and 3725000 ms shows as "62:05".
        int minute = milliseconds / 60000;
        int second = milliseconds / 1000 % 60;
        return String.format("%d:%02d", minute, second);
    }
}
