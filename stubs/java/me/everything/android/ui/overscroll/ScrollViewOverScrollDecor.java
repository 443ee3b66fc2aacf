package me.everything.android.ui.overscroll;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ScrollView;

/**
 * Stand-in for the overscroll-decor library (me.everything:overscroll-decor-android), which no
 * registry serves: the bounce over-scroll of a vertical ScrollView.
 * <p>
 * When the view is dragged further at an edge it cannot scroll past, the whole view follows the
 * finger (at half the finger's distance) through its translationY. On release it springs back,
 * unless it was pulled by more than a fifth of its height: then it stays where it is in
 * STATE_RELEASED_START_SIDE or STATE_RELEASED_END_SIDE, for the listener to take it away, and
 * takes no more touches.
 */
class ScrollViewOverScrollDecor implements IOverScrollDecor, View.OnTouchListener {
    static final int STATE_IDLE = 0;
    /** Pulled down at the top; the offset is positive. */
    static final int STATE_DRAG_START_SIDE = 1;
    /** Pulled up at the bottom; the offset is negative. */
    static final int STATE_DRAG_END_SIDE = 2;
    static final int STATE_BOUNCE_BACK = 3;
    /** Released past the threshold while pulled up at the bottom. */
    static final int STATE_RELEASED_END_SIDE = 4;
    /** Released past the threshold while pulled down at the top. */
    static final int STATE_RELEASED_START_SIDE = 5;

    private static final float DRAG_RATIO = 2f;
    private static final float RELEASE_THRESHOLD = 0.2f;
    private static final long BOUNCE_BACK_DURATION = 300;

    private final ScrollView mView;
    private IOverScrollUpdateListener mUpdateListener;
    private IOverScrollStateListener mStateListener;

    private int mState = STATE_IDLE;
    private float mOffset;
    private float mLastY;
    private boolean mHasLastY;
    private ValueAnimator mBounceBack;

    ScrollViewOverScrollDecor(ScrollView view) {
        mView = view;
        mView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mView.setOnTouchListener(this);
    }

    @Override
    public void setOverScrollUpdateListener(IOverScrollUpdateListener listener) {
        mUpdateListener = listener;
    }

    @Override
    public void setOverScrollStateListener(IOverScrollStateListener listener) {
        mStateListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean released = mState == STATE_RELEASED_START_SIDE || mState == STATE_RELEASED_END_SIDE;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = event.getRawY();
                mHasLastY = true;
                return released;

            case MotionEvent.ACTION_MOVE: {
                if (released) {
                    return true;
                }
                // Raw coordinates, as the view's own coordinates move with its translation.
                float y = event.getRawY();
                if (!mHasLastY) {
                    mLastY = y;
                    mHasLastY = true;
                    return false;
                }
                float dy = y - mLastY;
                mLastY = y;

                if (mState == STATE_BOUNCE_BACK) {
                    // Caught while springing back: the drag goes on from where the view is.
                    setState(mOffset > 0 ? STATE_DRAG_START_SIDE : STATE_DRAG_END_SIDE);
                    mBounceBack.cancel();
                } else if (mState == STATE_IDLE) {
                    if (dy > 0 && !mView.canScrollVertically(-1)) {
                        setState(STATE_DRAG_START_SIDE);
                    } else if (dy < 0 && !mView.canScrollVertically(1)) {
                        setState(STATE_DRAG_END_SIDE);
                    } else {
                        return false;
                    }
                }

                float offset = mOffset + dy / DRAG_RATIO;
                if (mState == STATE_DRAG_START_SIDE ? offset <= 0 : offset >= 0) {
                    // Back at the edge: the scroll view takes the drag over from this point.
                    setOffset(0);
                    setState(STATE_IDLE);
                    sendToScrollView(event, MotionEvent.ACTION_DOWN);
                    return true;
                }
                setOffset(offset);
                return true;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mHasLastY = false;
                if (mUpdateListener != null) {
                    mUpdateListener.onUpOrCancelTouchEvent();
                }
                if (mState == STATE_DRAG_START_SIDE || mState == STATE_DRAG_END_SIDE) {
                    sendToScrollView(event, MotionEvent.ACTION_CANCEL);
                    release();
                    return true;
                }
                return released;

            default:
                return released;
        }
    }

    private void release() {
        float threshold = mView.getHeight() * RELEASE_THRESHOLD;
        if (threshold > 0 && Math.abs(mOffset) >= threshold) {
            setState(mOffset > 0 ? STATE_RELEASED_START_SIDE : STATE_RELEASED_END_SIDE);
            return;
        }

        setState(STATE_BOUNCE_BACK);
        mBounceBack = ValueAnimator.ofFloat(mOffset, 0);
        mBounceBack.setDuration(BOUNCE_BACK_DURATION);
        mBounceBack.setInterpolator(new DecelerateInterpolator());
        mBounceBack.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        mBounceBack.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A new drag that caught the view has already changed the state.
                if (mState == STATE_BOUNCE_BACK) {
                    setState(STATE_IDLE);
                }
            }
        });
        mBounceBack.start();
    }

    /**
     * Gives the scroll view a copy of the event as another action, so that its own drag tracking
     * starts again from here (down) or ends (cancel).
     */
    private void sendToScrollView(MotionEvent event, int action) {
        MotionEvent copy = MotionEvent.obtain(event);
        copy.setAction(action);
        mView.onTouchEvent(copy);
        copy.recycle();
    }

    private void setOffset(float offset) {
        mOffset = offset;
        mView.setTranslationY(offset);
        if (mUpdateListener != null) {
            mUpdateListener.onOverScrollUpdate(this, mState, offset);
        }
    }

    private void setState(int state) {
        int oldState = mState;
        mState = state;
        if (oldState != state && mStateListener != null) {
            mStateListener.onOverScrollStateChange(this, oldState, state);
        }
    }
}
