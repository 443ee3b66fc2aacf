/*
 * Wraps a vertical RecyclerView in a panel with a title toolbar, an optional "see all" link, a
 * header, a progress spinner and an empty-state hint. An adapter arrives through loadAdapterAsync,
 * which runs the caller's loader on an io thread, or through setAdapter directly. The panel then
 * registers mObserver on that adapter. startLoading hides the list and shows the spinner.
 * finishLoading then either fades the list in or, when mHideWhenEmpty is set and nothing loaded,
 * collapses the whole panel. Later adapter changes reach handleChange, which updates the hint, the
 * header, the see-all link and the title size.
 */
package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * The constructor must run first: it builds mList, and every method below reads it without a null
 * check.
 */
public class ListLayoutRecyclerView extends LinearLayout {

    public static final int TYPE_LIST = 0;

    protected final ProgressBar status;
    protected final TextView txtEmptyHint;
    protected final TextView txtTitle;
    protected final TextView txtSeeAll;
    protected final View seeAllLayout;
    protected final View toolbarTitle;
    private final int mSeeAllFontSp;
    private final float mTitleFontSpDefault;
    private final TextPaint mTitleTextPaint = new TextPaint();
    protected Listener mListener;
    protected boolean mHideWhenEmpty, mHidden, mSeeAllEnabled;
    protected View verticalSplitterRoot;
    protected View mVerticalSplitter;
    protected View mHeader;
    protected ViewGroup mStateParent;
    protected int mHeight;
    private RecyclerView mList;
    /**
     * Registered only on the adapter currently set on mList. Every adapter swap, list swap or
     * detach unregisters it from the old adapter first.
     */
    private final RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {

        public void onChanged() {
            handleChange();
        }


        public void onItemRangeInserted(int positionStart, int itemCount) {
            handleChange();
        }


        public void onItemRangeRemoved(int positionStart, int itemCount) {
            handleChange();
        }

        // With no adapter, the empty-hint visibility is left as it was, but the header still
        // becomes INVISIBLE. The see-all check and the title re-measure run after the listener,
        // because the item count can change whether the see-all link shows, and that link takes up
        // title width.
        private void handleChange() {
            RecyclerView.Adapter adapter = getAdapter();
            if (adapter != null) {
                txtEmptyHint.setVisibility((adapter.getItemCount() > 0) ? GONE : VISIBLE);
            }

            mHeader.setVisibility((adapter == null || adapter.getItemCount() <= 0) ? INVISIBLE : VISIBLE);
            if (mListener != null) {
                mListener.onChanged();
            }

            checkSeeAllVisibility();
            updateTitleAttributes();
        }

    };
    private Subscription mLoadAdapterSubcription;
    /**
     * Kept in a field so the same instance can be passed to removeCallbacks on the shared handler.
     * This cancels a pending end-of-loading step before a new load starts or when the view
     * detaches.
     */
    private final Runnable mRunnableFinishLoadingAnimationEnd = new Runnable() {
        @Override
        public void run() {
            finishLoadingAnimationEnd();
        }
    };

    public ListLayoutRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.list_layout, this);
        mStateParent = (ViewGroup) findViewById(R.id.stateParent);
        status = (ProgressBar) findViewById(R.id.status);
        status.setVisibility(GONE);
        txtEmptyHint = (TextView) findViewById(R.id.txtEmptyHint);
        verticalSplitterRoot = findViewById(R.id.verticalSplitterRoot);
        mVerticalSplitter = findViewById(R.id.verticalSplitter);
        mHeader = findViewById(R.id.header);
        txtEmptyHint.setVisibility(GONE);
        txtTitle = (TextView) findViewById(R.id.title);
        // The 18sp default is the size updateTitleAttributes starts from on every pass.
        // mSeeAllFontSp, 15sp on tablets and 14sp otherwise, is also the smaller size the title
        // falls back to when it wraps.
        mTitleFontSpDefault = 18;
        txtTitle.setTextSize(mTitleFontSpDefault);
        seeAllLayout = findViewById(R.id.seeAllLayout);
        txtSeeAll = (TextView) findViewById(R.id.txtSeeAll);
        txtSeeAll.setText(context.getString(R.string.see_all) + " ");
        mSeeAllFontSp = GlobalConfiguration.isTablet() ? 15 : 14;
        txtSeeAll.setTextSize(mSeeAllFontSp);
        toolbarTitle = findViewById(R.id.toolbarTitle);

        // In the layout editor the method returns here, so styled attributes, the layout listener
        // and mList are never set up.
        if (isInEditMode()) {
            return;
        }

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListLayoutType);
            toolbarTitle.setVisibility(a.getBoolean(R.styleable.ListLayoutType_toolbarTopVisible, false) ? VISIBLE : GONE);
            txtTitle.setText(a.getText(R.styleable.ListLayoutType_toolbarTopTitle));
            a.recycle();
        }

        toolbarTitle.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Reacts only when the toolbar's width or height changes, not when it just moves.
                // The re-measure is posted so that the setWidth and setTextSize calls in
                // updateTitleAttributes run after the current layout pass, not inside it.
                if (right - left != oldRight - oldLeft || top - bottom != oldTop - oldBottom) {
                    ListLayoutRecyclerView.this.post(new Runnable() {
                        @Override
                        public void run() {
                            updateTitleAttributes();
                        }
                    });
                }
            }
        });
        ViewGroup root = getRoot();
        // The default list: a vertical, non-reversed LinearLayoutManager, sized to fill viewRoot.
        // Both sizes are set on the same LayoutParams object that addView attached.
        mList = new RecyclerViewEx(getContext(), null);
        root.addView(mList);
        mList.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false));
        ViewGroup.LayoutParams lp = mList.getLayoutParams();
        mList.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * Does nothing until the toolbar has a size and the title has text. Example: the toolbar
     * content is 400px wide and the see-all text plus its padding is 100px, so the title gets
     * about 300px plus the small extra from getDimensionSize(2). If the title wraps at 18sp, it
     * drops to 14 or 15sp. If it still wraps at that size, it is cut off with an ellipsis at the
     * end.
     */
    protected void updateTitleAttributes() {
        final int w = toolbarTitle.getWidth() - toolbarTitle.getPaddingLeft() - toolbarTitle.getPaddingRight();
        final int h = toolbarTitle.getHeight();
        if (w > 0 && h > 0 && !TextUtils.isEmpty(txtTitle.getText())) {
            mTitleTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, mTitleFontSpDefault, getResources().getDisplayMetrics()));
            float seeAllW = 0;
            StaticLayout layout;
            // Measures the see-all text with its own paint. Only the first line's width counts,
            // and only while both the text and its layout are VISIBLE.
            layout = new StaticLayout(txtSeeAll.getText(), txtSeeAll.getPaint(), w,
                    Layout.Alignment.ALIGN_NORMAL, 1, 1, false);
            if (txtSeeAll.getVisibility() == VISIBLE && seeAllLayout.getVisibility() == VISIBLE) {
                seeAllW = layout.getLineWidth(0) + txtSeeAll.getPaddingLeft() + txtSeeAll.getPaddingRight();
            }
            int lineW = (int) (w - seeAllW + GlobalConfiguration.getDimensionSize(2));
            txtTitle.setWidth(lineW);
            layout = new StaticLayout(txtTitle.getText(), mTitleTextPaint, lineW,
                    Layout.Alignment.ALIGN_NORMAL, 1, 1, false);
            float fontSize = mTitleFontSpDefault;
            if (layout.getLineCount() > 1) {
                fontSize = mSeeAllFontSp;
            }
            txtTitle.setTextSize(fontSize);
            mTitleTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize, getResources().getDisplayMetrics()));
            layout = new StaticLayout(txtTitle.getText(), mTitleTextPaint, lineW,
                    Layout.Alignment.ALIGN_NORMAL, 1, 1, false);
            boolean singleLine = layout.getLineCount() <= 1;
            txtTitle.setEllipsize(singleLine ? null : TextUtils.TruncateAt.END);
        }
    }

    public ViewGroup getStateParent() {
        return mStateParent;
    }

    public View getVerticalSplitter() {
        return mVerticalSplitter;
    }

    public TextView getSeeAll() {
        return txtSeeAll;
    }

    public View getToolbarTitle() {
        return toolbarTitle;
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    public int getInitHeight() {
        return mHeight;
    }

    /**
     * An empty or null title hides the whole toolbar. The resource-id overload below always shows
     * it.
     */
    public void setTitle(String title) {
        txtTitle.setText(title);
        toolbarTitle.setVisibility(TextUtils.isEmpty(title) ? GONE : VISIBLE);
    }

    public void setTitle(int resId) {
        txtTitle.setText(resId);
        toolbarTitle.setVisibility(VISIBLE);
    }

    /**
     * mHeight is also applied again after each load finishes, and it is the height a cancelled
     * collapse animation restores.
     */
    public void setHeight(int height) {
        mHeight = height;
        getLayoutParams().height = mHeight;
        requestLayout();
    }

    public void setToolbarTitleMarginLeft(int value) {
        LinearLayout.MarginLayoutParams lp = (LinearLayout.MarginLayoutParams) toolbarTitle.getLayoutParams();
        lp.leftMargin = value;
        toolbarTitle.setLayoutParams(lp);
    }

    /**
     * Returns the layout-param height, not the measured height. A WRAP_CONTENT or MATCH_PARENT
     * param therefore comes back as that negative constant.
     */
    public int getToolbarHeight() {
        if (toolbarTitle.getVisibility() == View.VISIBLE) {
            return toolbarTitle.getLayoutParams().height;
        }
        return 0;
    }

    public ViewGroup getRoot() {
        return (ViewGroup) findViewById(R.id.viewRoot);
    }

    public TextView getEmptyHintTextView() {
        return txtEmptyHint;
    }

    public void setEmptyHint(String hint) {
        txtEmptyHint.setText(hint);
    }

    public void setHideWhenEmpty(boolean hideWhenEmpty) {
        this.mHideWhenEmpty = hideWhenEmpty;
    }

    /**
     * Hides or shows every child of viewRoot, which includes whichever RecyclerView setList placed
     * there.
     */
    protected void setCurrentListVisibility(int visibility) {
        ViewGroup root = getRoot();
        for (int i = 0; i < root.getChildCount(); i++) {
            root.getChildAt(i).setVisibility(visibility);
        }
    }

    public void addHeader(View v) {
        ViewGroup parent = (ViewGroup) findViewById(R.id.headerParent);
        parent.addView(v);
    }

    /**
     * The click target is the whole seeAllLayout. The caller's listener receives txtSeeAll as the
     * clicked view, and that view is marked pressed first. A null listener hides the link and
     * stops checkSeeAllVisibility from ever showing it again.
     */
    public void setOnSeeAllClickListener(final OnClickListener listener) {

        mSeeAllEnabled = listener != null;
        seeAllLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    txtSeeAll.setPressed(true);
                    listener.onClick(txtSeeAll);
                }
            }
        });
        seeAllLayout.setVisibility(listener == null ? GONE : VISIBLE);
    }

    public void addTopView(View v) {
        ViewGroup parent = (ViewGroup) findViewById(R.id.topView);
        parent.addView(v);
    }

    /**
     * Only applies on phones, once a see-all listener is set. Example: an adapter with 2 items
     * hides the link, and one with 3 or more shows it.
     */
    public void checkSeeAllVisibility() {
        RecyclerView.Adapter adapter = getAdapter();
        if (mSeeAllEnabled && !GlobalConfiguration.isTablet() && adapter != null) {
            seeAllLayout.setVisibility(adapter.getItemCount() < 3 ? GONE : VISIBLE);
        }
    }

    /**
     * Detaches mObserver from the outgoing list's adapter, then makes the new list the only child
     * of viewRoot. The new list's adapter gets the observer only when setAdapter is later called
     * with a different adapter.
     */
    public void setList(RecyclerView list) {
        ViewGroup root = getRoot();
        RecyclerView.Adapter oldAdapter = mList != null ? mList.getAdapter() : null;
        if (oldAdapter != null && oldAdapter.hasObservers()) {
            try {
                oldAdapter.unregisterAdapterDataObserver(mObserver);
            } catch (Throwable ignored) {
            }
        }
        root.removeAllViews();
        root.addView(list);
        mList = list;
    }

    /**
     * The pending end-of-loading runnable sits on a handler shared outside this view, so it is
     * removed here. Clearing the adapter drops the observer link between the adapter and this
     * view.
     */
    @Override
    protected void onDetachedFromWindow() {
        cancelLoadAdapter();
        HandlerHolder.getHandler().removeCallbacks(mRunnableFinishLoadingAnimationEnd);
        RecyclerView.Adapter adapter = mList.getAdapter();
        if (adapter != null && adapter.hasObservers()) {
            try {
                adapter.unregisterAdapterDataObserver(mObserver);
            } catch (Throwable ignored) {
            }
        }
        mList.setAdapter(null);
        super.onDetachedFromWindow();
    }

    protected void cancelLoadAdapter() {
        if (mLoadAdapterSubcription != null) {
            mLoadAdapterSubcription.unsubscribe();
            mLoadAdapterSubcription = null;
        }
    }

    public void shutdown() {
        cancelLoadAdapter();
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(mObserver);
        }
        mList.setAdapter(null);
    }

    public void loadAdapterAsync(final ListAdapterLoaderListener listener) {
        loadAdapterAsync(listener, true);
    }

    /**
     * Any earlier load is cancelled first, so its late result cannot replace this one. With async
     * set, loadAdapter runs on an io thread and the result is applied on the main thread; a thrown
     * error is printed and loading still finishes. Without async, loadAdapter runs on the calling
     * thread.
     */
    public void loadAdapterAsync(final ListAdapterLoaderListener listener, final boolean async) {
        cancelLoadAdapter();
        startLoading();

        if (async) {
            mLoadAdapterSubcription = Observable.create(new Observable.OnSubscribe<RecyclerView.Adapter>() {
                @Override
                public void call(final Subscriber<? super RecyclerView.Adapter> sub) {
                    sub.onNext(listener.loadAdapter());
                    sub.onCompleted();
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<RecyclerView.Adapter>() {
                        @Override
                        public void call(RecyclerView.Adapter adapter) {
                            setAdapterInternal(listener, adapter);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            throwable.printStackTrace();
                            finishLoading();
                        }
                    });
        } else {
            setAdapterInternal(listener, listener.loadAdapter());
        }
    }

    /**
     * The result is dropped when no Activity can be found for the context or that Activity is
     * finishing. In that case neither the adapter nor onSetAdapter is applied.
     */
    private void setAdapterInternal(ListAdapterLoaderListener listener, RecyclerView.Adapter adapter) {
        Activity activity = GApp.getActivity(getContext());
        if (activity != null && !activity.isFinishing()) {
            setAdapter(adapter);
            listener.onSetAdapter(adapter);
            checkSeeAllVisibility();
        }
    }

    public RecyclerView getCurrentList() {
        return mList;
    }

    /**
     * Cancels any unfinished finish step and animations from an earlier load before hiding the
     * list and showing the spinner.
     */
    private void startLoading() {
        HandlerHolder.getHandler().removeCallbacks(mRunnableFinishLoadingAnimationEnd);
        clearAnimation();
        mList.clearAnimation();
        status.clearAnimation();
        txtEmptyHint.setVisibility(GONE);

        setCurrentListVisibility(GONE);
        status.setVisibility(VISIBLE);
    }

    public RecyclerView.Adapter getAdapter() {
        return mList.getAdapter();
    }

    public void setAdapter(RecyclerView.Adapter adapter) {

        // Passing the adapter that is already set skips unregistering, swapping and registering.
        // Even then, finishLoading runs and the listener is notified.
        boolean changedWithoutNotfiy = getAdapter() == adapter;

        if (!changedWithoutNotfiy && getAdapter() != null && getAdapter().hasObservers()) {
            try {
                getAdapter().unregisterAdapterDataObserver(mObserver);
            } catch (Throwable ignored) {
            }
        }
        if (!changedWithoutNotfiy) {
            mList.setAdapter(adapter);
        }

        if (!changedWithoutNotfiy && adapter != null) {
            try {
                adapter.registerAdapterDataObserver(mObserver);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
        finishLoading();
        if (mListener != null) {
            mListener.onChanged();
        }
    }

    private void finishLoading() {
        HandlerHolder.getHandler().removeCallbacks(mRunnableFinishLoadingAnimationEnd);
        clearAnimation();
        mList.clearAnimation();

        RecyclerView.Adapter adapter = getAdapter();
        mHeader.setVisibility((adapter != null && adapter.getItemCount() > 0) ? VISIBLE : INVISIBLE);

        // Collapse path: the panel's height shrinks linearly from its measured height to 0 over
        // 500 ms. For example, from 300px it reaches 150px at the halfway point. At the end the
        // view becomes GONE with a height of 1. mHidden marks that a later
        // finishLoadingAnimationEnd must make the view visible again.
        if (mHideWhenEmpty && (adapter == null || adapter.getItemCount() == 0)) {
            mHidden = true;
            Animation animation = new Animation() {
                private final int measuredHeight = getMeasuredHeight();
                private final int height = mHeight > 0 ? mHeight : getLayoutParams().height;

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    if (interpolatedTime == 1) {
                        setVisibility(GONE);
                        getLayoutParams().height = 1;

                    } else {
                        getLayoutParams().height = measuredHeight - (int) (measuredHeight * interpolatedTime);
                    }

                    requestLayout();
                }

                // If cancelled, the view still ends GONE, but its height returns to mHeight, or to
                // the layout height captured when the animation was built.
                @Override
                public void cancel() {
                    setVisibility(GONE);
                    getLayoutParams().height = height;
                    requestLayout();
                    super.cancel();
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            animation.setDuration(500);
            setAnimation(animation);
        } else {
            // Normal path: the list fades in over 400 ms while the spinner fades out over 500 ms.
            final AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setAnimationListener(new AlphaAnimation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    finishLoadingAnimationEnd();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            animation.setDuration(400);
            mList.setAnimation(animation);

            final AlphaAnimation hideStatus = new AlphaAnimation(1.0f, 0.0f);
            hideStatus.setAnimationListener(new AlphaAnimation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    status.setVisibility(GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            hideStatus.setDuration(500);
            status.setAnimation(hideStatus);

            // Posting at 600 ms, after both fades, means finishLoadingAnimationEnd runs even if
            // the list fade never ends, since the list is still GONE from startLoading. The fade's
            // end callback can also run it, so the step may run twice with the same result.
            HandlerHolder.getHandler().postDelayed(mRunnableFinishLoadingAnimationEnd, 600);
        }
    }

    /**
     * The hint shows only for an adapter with zero items. No adapter counts as not empty here. The
     * posted step makes a collapsed panel visible again and reapplies a fixed height, after the
     * children have become visible.
     */
    private void finishLoadingAnimationEnd() {
        status.setVisibility(GONE);

        RecyclerView.Adapter adapter = getAdapter();
        if (adapter != null && adapter.getItemCount() == 0) {
            txtEmptyHint.setVisibility(VISIBLE);
        } else {
            txtEmptyHint.setVisibility(GONE);
        }
        setCurrentListVisibility(VISIBLE);
        post(new Runnable() {
            @Override
            public void run() {
                if (mHideWhenEmpty && mHidden) {
                    mHidden = false;
                    setVisibility(VISIBLE);
                }
                if (mHeight > 0) {
                    setHeight(mHeight);
                }

                requestLayout();
            }
        });
    }

    public interface Listener {
        void onChanged();
    }

    /**
     * loadAdapter may run off the main thread, as loadAdapterAsync calls it on an io thread.
     * onSetAdapter always runs on the thread that applies the adapter.
     */
    public static abstract class ListAdapterLoaderListener {
        public void onSetAdapter(RecyclerView.Adapter adapter) {
        }

        public abstract RecyclerView.Adapter loadAdapter();
    }
}
