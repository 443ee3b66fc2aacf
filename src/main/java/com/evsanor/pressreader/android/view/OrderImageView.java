/*
 * Shows an issue cover inside a shadow background and keeps sibling views aligned to it: a
 * title/progress layout and a hot-zone logo. The view starts invisible, holding a placeholder
 * bitmap. setImageBitmap reveals it, notifies the listener, and repeats the layout and
 * notification after 100 ms. onLayout sizes the siblings to the image area inside the shadow
 * padding. setFrame scales a MATRIX-type image so it fills that width.
 */
package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;

public class OrderImageView extends ImageView {

    public static interface Listener {
        public void onSetImageBitmap(OrderImageView image);
    }

    private Listener mListener;
    private final Rect mBackgroundPadding = new Rect();
    private OrderImageTitleLayout mOrderImageTitleLayout;
    private OrderHotZoneLogo mOrderHotZoneLogo;
    private Bitmap mDummyImage;


    public OrderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Stays hidden until a real bitmap arrives through the overridden setImageBitmap.
        setVisibility(INVISIBLE);

        Drawable background = GApp.sInstance.getResources().getDrawable(R.drawable.issue_shadow);
        // The shadow's padding is read once and later used to inset the sibling views.
        background.getPadding(mBackgroundPadding);

        setBackgroundResource(R.drawable.issue_shadow);
        // Calls super directly, so the placeholder neither makes the view visible nor notifies the
        // listener.
        super.setImageBitmap(createEmptyImage(200, 200));
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setHotZoneLogo(OrderHotZoneLogo hotZoneLogo) {
        mOrderHotZoneLogo = hotZoneLogo;
    }

    @Override
    protected void onDetachedFromWindow() {
        mListener = null;
        super.onDetachedFromWindow();
    }

    @Override
    public void setImageBitmap(final Bitmap bm) {
        setVisibility(VISIBLE);
        super.setImageBitmap(bm);

        // Request layout to evoke onLayout() call.
        requestLayout();

        if (mListener != null) {
            mListener.onSetImageBitmap(OrderImageView.this);
        }

        // The delayed pass re-lays out the view, reveals the title layout and notifies the
        // listener a second time. It is skipped if the activity is finishing.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity activity = GApp.getActivity(getContext());
                if (activity.isFinishing()) {
                    return;
                }

                // Request layout again once the image is set.
                requestLayout();
                if (mOrderImageTitleLayout != null) {
                    mOrderImageTitleLayout.setVisibility(VISIBLE);
                }
                if (mListener != null) {
                    mListener.onSetImageBitmap(OrderImageView.this);
                }
            }
        }, 100);
    }

    @Override
    public void invalidate() {
        super.invalidate();

        // Redrawing the cover also redraws the download indicator.
        if (mOrderImageTitleLayout != null && mOrderImageTitleLayout.getDownloadProgress() != null) {
            mOrderImageTitleLayout.getDownloadProgress().invalidate();
        }
    }

    /**
     * Must be called before the title layout can be shown or aligned. Until then the reference is
     * null and those steps are skipped.
     */
    public void init() {
        mOrderImageTitleLayout = (OrderImageTitleLayout) GApp.getActivity(getContext()).findViewById(R.id.thumbnailTitleLayout);
        mOrderImageTitleLayout.setVisibility(INVISIBLE);
    }

    /**
     * Fills the placeholder with the theme's windowBackground, inside the shadow background.
     * getColor requires windowBackground to be a color resource.
     */
    private Bitmap createEmptyImage(int width, int height) {
        // Kept in mDummyImage so isEmptyImage can recognise the placeholder by identity.
        mDummyImage = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(mDummyImage);
        TypedValue value = new TypedValue();

        getContext().getTheme().resolveAttribute(android.R.attr.windowBackground, value, true);
        canvas.drawColor(GApp.sInstance.getResources().getColor(value.resourceId));

        return mDummyImage;
    }

    public void setEmptyImage(int width, int height) {
        // Goes through the override, so unlike the constructor's placeholder this one makes the
        // view visible and notifies the listener.
        setImageBitmap(createEmptyImage(width, height));
    }

    public OrderImageTitleLayout getOrderImageTitleLayout() {
        return mOrderImageTitleLayout;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            int width = right - left;
            if (width > 0) {
                if (mOrderImageTitleLayout != null) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mOrderImageTitleLayout.getLayoutParams();
                    // For example, with left 20, width 300 and shadow padding 10 on each side, a
                    // sibling gets a margin of 30 and a width of 280.
                    params.leftMargin = left + mBackgroundPadding.left;
                    ((RelativeLayout.LayoutParams) mOrderImageTitleLayout.getLayoutParams()).width = width
                            - (mBackgroundPadding.left + mBackgroundPadding.right);
                    mOrderImageTitleLayout.requestLayout();
                }
                if (mOrderHotZoneLogo != null) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mOrderHotZoneLogo.getLayoutParams();
                    params.leftMargin = left + mBackgroundPadding.left;
                    ((RelativeLayout.LayoutParams) mOrderHotZoneLogo.getLayoutParams()).width = width
                            - (mBackgroundPadding.left + mBackgroundPadding.right);
                    mOrderHotZoneLogo.requestLayout();
                }
            }
        }
    }

    public boolean isEmptyImage() {
        // A missing drawable, a missing bitmap or the placeholder count as empty. A drawable that
        // is not a BitmapDrawable counts as filled.
        if (getDrawable() == null) {
            return true;
        }

        if (!(getDrawable() instanceof BitmapDrawable)) {
            return false;
        }

        BitmapDrawable bitmapDrawable = (BitmapDrawable) getDrawable();
        if (bitmapDrawable.getBitmap() == null) {
            return true;
        }
        if (mDummyImage != null && bitmapDrawable.getBitmap() == mDummyImage) {
            return true;
        }

        return false;
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        if (getScaleType() == ScaleType.MATRIX && getDrawable() != null && getDrawable().getIntrinsicWidth() > 0) {
            Rect shadowPadding = new Rect();
            Drawable shadow = GApp.sInstance.getResources().getDrawable(R.drawable.issue_shadow);
            shadow.getPadding(shadowPadding);
            Matrix matrix = getImageMatrix();
            // For example, a frame 320 px wide with 10 px shadow padding per side and a 600 px
            // image gives a scale of 300 / 600 = 0.5, anchored at the top-left.
            float scaleFactor = (r -l - shadowPadding.left - shadowPadding.right) / (float) getDrawable().getIntrinsicWidth();
            matrix.setScale(scaleFactor, scaleFactor, 0, 0);;
            setImageMatrix(matrix);

        }
        // The matrix is set before the frame changes, so the new bounds draw with the new scale.
        return super.setFrame(l, t, r, b);
    }
}
