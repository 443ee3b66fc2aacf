/*
 * Moves a top toolbar and an optional stack of bottom bars in step with list scrolling, and
 * switches the toolbar between a transparent style with white icons and an opaque white style with
 * black icons. Subclasses supply getMarginTop, the scroll distance over which the toolbar sits
 * over content, and the constructor picks the starting style from it. onScrolled translates the
 * bars directly on each scroll step, and onScrollStateChanged snaps them fully shown or hidden
 * with a short animation once scrolling stops. The shared animating flag blocks a new snap while
 * any panel animation runs.
 */
package com.evsanor.pressreader.android.view;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageButton;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.R;

import java.util.Iterator;
import java.util.List;

public abstract class ToolbarCoordinator {
    /**
     * View tag keys read from bottom bars: TAG_EXTRA_TOP_SHADOW holds a shadow size in px that is
     * subtracted when a bar stacks behind the next one, and TAG_EXTRA_BOTTOM_OFFSET holds the
     * translationY a bar rests at when shown, in place of 0.
     */
    public static final int TAG_EXTRA_TOP_SHADOW = -1577058304;
    public static final int TAG_EXTRA_BOTTOM_OFFSET = -1593835520;
    public static final int TOOLBAR_ANIMATION_DURATION = 250;
    private ViewGroup mToolbar;
    /**
     * Called from the constructor, before subclass fields are initialized, so an override must not
     * depend on them.
     */
    protected abstract int getMarginTop();
    private boolean mIsToolbarTransparent;
    /**
     * Null-free and in caller order; stays null with the one-argument constructor, and every user
     * of it checks for that.
     */
    private View[] mBottomBars;
    private boolean animating;
    private ValueAnimator mBackgroundAnimator;

    /**
     * force is passed because mIsToolbarTransparent starts false; a margin of 200 starts
     * transparent, while a margin of 0 starts white.
     */
    public ToolbarCoordinator(ViewGroup toolbar) {
        mToolbar = toolbar;
        if (getMarginTop() > 0) {
            setTransparentToolbar(true);
        } else {
            setWhiteToolbar(true);
        }
    }

    /**
     * Nulls are removed from the caller's own list through its iterator, so the list must support
     * remove.
     */
    public ToolbarCoordinator(ViewGroup toolbar, List<View> bottomViews) {
        this(toolbar);

        Iterator<View> iterator = bottomViews.iterator();
        while (iterator.hasNext()) {
            View v = iterator.next();
            if (v == null) {
                iterator.remove();
            }
        }

        mBottomBars = bottomViews.toArray(new View[bottomViews.size()]);
    }

    /**
     * Brings the toolbar back to 0 and each bottom bar to its tagged resting offset, or to 0 if it
     * has none.
     */
    private void showToolbar() {
        if (animating) {
            return;
        }

        animatePanelView(mToolbar, 0);

        if (mBottomBars != null) {
            for (View v : mBottomBars) {
                Object tag = v.getTag(TAG_EXTRA_BOTTOM_OFFSET);
                if (tag != null) {
                    animatePanelView(v, (int) tag);
                } else {
                    animatePanelView(v, 0);
                }
            }
        }
    }

    private void hideToolbar() {
        if (animating) {
            return;
        }

        animatePanelView(mToolbar, -mToolbar.getHeight());

        if (mBottomBars != null) {
            // Each bar moves down by its own height, plus the next bar's height less the shadow
            // tag when that next bar is visible; for a 48 px bar, a visible 56 px next bar and a 4
            // px shadow, the target is 48 + 56 - 4 = 100. The last bar moves only its own height.
            int i = 0;
            for (View v : mBottomBars) {
                int offset = 0;
                if (i < mBottomBars.length - 1) {
                    View bottomBar = mBottomBars[i + 1];
                    if (bottomBar.getVisibility() == View.VISIBLE) {
                        Object tag = v.getTag(TAG_EXTRA_TOP_SHADOW);
                        int topShadow = tag != null ? -(int) tag : 0;

                        offset = bottomBar.getHeight() + topShadow;
                    }
                }

                animatePanelView(v, offset + v.getHeight());
                i++;
            }
        }
    }

    /**
     * Each call replaces the view's animator listener; the flag turns true when any panel
     * animation starts and false when one ends.
     */
    private void animatePanelView(View view, int toY) {
        view.animate()
                .translationY(toY)
                .setDuration(TOOLBAR_ANIMATION_DURATION)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        animating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animating = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
    }

    /**
     * Only the idle state is handled. With a 56 px toolbar, a margin of 0, a translation of -30
     * and an offset of 100, the check gives 30 > 28 and 100 > 56, so the toolbar hides; with a
     * translation of -20, it is shown again.
     */
    public void onScrollStateChanged(int newState, int offsetY) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            if (offsetY > getMarginTop() - mToolbar.getHeight()) {
                setWhiteToolbar(false);
            } else {
                setTransparentToolbar(false);
            }

            if (-mToolbar.getTranslationY() > mToolbar.getHeight() / 2 && offsetY > Math.max(mToolbar.getHeight(), getMarginTop())) {
                hideToolbar();
            } else {
                showToolbar();
            }
        }
    }

    /**
     * A negative dy means scrolling back toward the top, so the bars slide back in; a positive dy
     * slides them out. Each step moves them by dy directly, with no animation.
     */
    public void onScrolled(int offsetY, int dy) {
        if (dy < 0) {
            if (mToolbar != null) {
                int marginTop = getMarginTop();
                // With a margin of 0, the style is never switched here, and the toolbar stays
                // white.
                if (marginTop != 0) {
                    if (offsetY > marginTop - mToolbar.getHeight()) {
                        setWhiteToolbar(false);
                    } else {
                        setTransparentToolbar(false);
                    }
                }


                // Only a partly hidden toolbar moves; at a translation of -40, a dy of -15 gives
                // -25, and a dy of -60 is clamped to 0.
                if (mToolbar.getTranslationY() < 0) {
                    mToolbar.setTranslationY(Math.min(0, mToolbar.getTranslationY() - dy));
                }
            }

            if (mBottomBars != null) {
                for (View v : mBottomBars) {
                    Object tag = v.getTag(TAG_EXTRA_BOTTOM_OFFSET);
                    int offset = tag != null ? (int) tag : 0;

                    // Only bars pushed below their resting offset move, and they stop at that
                    // offset.
                    if (v.getTranslationY() - offset > 0) {
                        v.setTranslationY(Math.max(offset, v.getTranslationY() + dy));
                    }
                }
            }
        }

        if (dy > 0) {
            if (mToolbar != null) {
                // The toolbar is not pushed up until the content has passed the transparent zone,
                // and it stops moving once it is fully off screen.
                int minimalOffset = Math.max(0, getMarginTop() - mToolbar.getHeight());
                if (offsetY > minimalOffset && mToolbar.getHeight() + mToolbar.getTranslationY() > 0) {
                    mToolbar.setTranslationY(mToolbar.getTranslationY() - dy);
                }
            }

            if (mBottomBars != null) {
                int i = 0;
                for (View v : mBottomBars) {
                    View parent = (View) v.getParent();
                    // A visible bar still inside its parent slides down by dy, capped at its own
                    // height. Otherwise, when the next bar is visible, it may go further, to its
                    // height plus the next bar's height less the shadow, which is the same target
                    // that hideToolbar uses.
                    if (v.getVisibility() == View.VISIBLE
                            && v.getY() < parent.getHeight()) {
                        v.setTranslationY(Math.min(v.getHeight(), v.getTranslationY() + dy));
                    } else if (i < mBottomBars.length - 1) {
                        View bottomBar = mBottomBars[i + 1];
                        if (bottomBar.getVisibility() == View.VISIBLE) {
                            Object tag = v.getTag(TAG_EXTRA_TOP_SHADOW);
                            int topShadow = tag != null ? (int) tag : 0;

                            v.setTranslationY(Math.min(v.getHeight() + bottomBar.getHeight() - topShadow, v.getTranslationY() + dy));
                        }
                    }
                    i++;
                }
            }
        }
    }

    /**
     * Fades the background from Color.WHITE to the end color over the animation duration and keeps
     * the animator so that setWhiteToolbar can stop it. The icons turn white at once.
     */
    @SuppressWarnings("SameParameterValue")
    private void setTransparentToolbar(boolean force) {
        if ((force || !mIsToolbarTransparent)) {
            mIsToolbarTransparent = true;

            ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), Color.WHITE, 0x00FFFFFE);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mToolbar.setBackgroundColor((int) animation.getAnimatedValue());
                }
            });
            anim.setDuration(TOOLBAR_ANIMATION_DURATION);
            mBackgroundAnimator = anim;
            anim.start();

            colorizeToolbar(Color.WHITE);
        }
    }

    private void setWhiteToolbar(boolean force) {
        if ((force || mIsToolbarTransparent)) {
            mIsToolbarTransparent = false;

            // The fade is cancelled first so its later updates do not overwrite the white
            // background set next.
            if (mBackgroundAnimator != null) {
                mBackgroundAnimator.cancel();
                mBackgroundAnimator = null;
            }
            mToolbar.setBackgroundResource(R.color.white);

            colorizeToolbar(Color.BLACK);
        }
    }

    @SuppressWarnings("SameParameterValue")
    private void colorizeToolbar(int toolbarIconsColor) {
        Toolbar toolbar;
        if (mToolbar instanceof Toolbar) {
            toolbar = (Toolbar) mToolbar;
            setToolbarColor(toolbar, toolbarIconsColor);
            setToolbarControlsColor(toolbar, toolbarIconsColor);
        } else {
            for (int i = 0; i < mToolbar.getChildCount(); i++) {
                final View v = mToolbar.getChildAt(i);

                if (v instanceof Toolbar) {
                    toolbar = (Toolbar) v;
                    setToolbarColor(toolbar, toolbarIconsColor);
                    setToolbarControlsColor(toolbar, toolbarIconsColor);
                    break;
                }
            }
        }

        onPostColorizeToolbar(toolbarIconsColor);
    }

    /**
     * Hook for subclasses, called after every color switch, even when no Toolbar was found.
     */
    protected void onPostColorizeToolbar(@SuppressWarnings({"unused", "SameParameterValue"}) int toolbarIconsColor) {
    }

    /**
     * Tints the toolbar's image buttons and the compound drawables of its action menu items, one
     * level deep inside the ActionMenuView.
     */
    private void setToolbarControlsColor(Toolbar toolbar, final int toolbarIconsColor) {
        for (int j = 0; j < toolbar.getChildCount(); j++) {
            final View innerView = toolbar.getChildAt(j);

            if (innerView instanceof ImageButton) {
                DrawableCompat.setTint(((ImageButton) innerView).getDrawable(), toolbarIconsColor);
            }

            if (innerView instanceof ActionMenuView) {
                for (int k = 0; k < ((ActionMenuView) innerView).getChildCount(); k++) {
                    final View innerView2 = ((ActionMenuView) innerView).getChildAt(k);

                    if (innerView2 instanceof ActionMenuItemView) {
                        int drawablesCount = ((ActionMenuItemView) innerView2).getCompoundDrawables().length;
                        for (int l = 0; l < drawablesCount; l++) {
                            if (((ActionMenuItemView) innerView2).getCompoundDrawables()[l] != null) {
                                final int finalL = l;

                                // The tint runs later from the view's message queue and reads the
                                // drawable at that index again at that time, not the one checked
                                // here.
                                innerView2.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        DrawableCompat.setTint(
                                                ((ActionMenuItemView) innerView2).getCompoundDrawables()[finalL],
                                                toolbarIconsColor
                                        );
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
    }

    private void setToolbarColor(Toolbar toolbar, final int toolbarIconsColor) {
        toolbar.setTitleTextColor(toolbarIconsColor);
        toolbar.setSubtitleTextColor(toolbarIconsColor);
    }
}
