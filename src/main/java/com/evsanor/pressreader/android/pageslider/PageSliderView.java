/*
 * Shows an overlay with two linked lists, a strip of section entries and a strip of page
 * thumbnails, both fed by a PageSliderController. build() hands the controller its data and
 * installs both adapters, and show() toggles visibility and moves the selection. Scrolling one
 * list drives the other through a ratio of their scrollable extents. mTouchedList records which
 * list started the scroll, so the follower's own scroll callback does not drive the leader back.
 * On tablets a floating section label is repositioned after every page scroll, and most work
 * returns early until isReady() sees both adapters non-empty.
 */
package com.evsanor.pressreader.android.pageslider;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import ep.odyssey.PdfDocumentController;

import java.lang.ref.WeakReference;
import java.util.List;

import static com.evsanor.pressreader.android.core.configuration.GlobalConfiguration.getDimensionSize;
import static com.evsanor.pressreader.android.core.configuration.GlobalConfiguration.isTablet;

/**
 * The only constructor takes an AttributeSet, so the view is created from XML; every child id
 * looked up below must exist in R.layout.page_slider.
 */
public class PageSliderView extends RelativeLayout {
    public PageSliderController getPageSliderController() {
        return mPageSliderController;
    }

    /**
     * Receives page changes and visibility changes; it is null-checked before each call and
     * cleared by destroy().
     */
    public Listener listener;

    /**
     * Written by show() before its destroyed check, so after destroy() this can say showing while
     * the visibility was never changed.
     */
    private boolean mIsShowing;

    /**
     * The list the user last touched, or one chosen by code. Each scroll listener compares its
     * list against this, so a programmatic scroll of the follower list only refreshes the label
     * and never feeds back into the leader.
     */
    private View mTouchedList;

    public interface Listener {
        void onPageChanged(int pageNumber);

        void onChangeVisibility(boolean visibility);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the view; the listener
     * callbacks and the delayed hide all run through it.
     */
    private Handler handler = new Handler();

    /**
     * Forwards page updates to the page adapter by posting to the handler, and drops them when
     * isReady() is false at the moment the post runs.
     */
    private final PageSliderController mPageSliderController = new PageSliderController() {
        @Override
        protected void handleUpdatedPages(final List<Page> pages) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isReady()) {
                        PageSliderPageAdapter adapter = (PageSliderPageAdapter) mPagesView.getAdapter();
                        adapter.handleUpdatedPages(mPagesView, pages);
                    }
                }
            });
        }
    };
    private final RecyclerView mSectionsView;
    private final RecyclerView mPagesView;
    /**
     * Gap kept between the floating section label and the edge of the next section in
     * syncTopSections().
     */
    private final int mTopSectionMargin;

    /**
     * Floating label whose text and translationX are recomputed by syncTopSections(); it is only
     * moved on tablets.
     */
    private TextView mTxtTopSection;

    public PageSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.page_slider, this);
        // Giving the root a click listener makes it clickable, so taps on empty parts of the
        // slider are consumed instead of reaching views behind it.
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Tapping on the control does nothing
            }
        });

        ImageView imgBack = (ImageView) findViewById(R.id.back);
        ImageView imgHide = (ImageView) findViewById(R.id.hide_page_slider);

        imgHide.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        // The back button is shown only on tablets; both buttons go through the activity's
        // onBackPressed(), so hiding depends on how the activity handles back.
        imgBack.setVisibility(isTablet() ? VISIBLE : GONE);
        imgBack.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        imgBack.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                GApp.getActivity(getContext()).onBackPressed();
            }
        });
        imgHide.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                GApp.getActivity(getContext()).onBackPressed();
            }
        });
        setFocusable(true);
        // Scaled through getDimensionSize, like every pixel distance in this class.
        mTopSectionMargin = getDimensionSize(5);
        mTxtTopSection = (TextView) findViewById(R.id.txtSection);

        // Tablets get a horizontal section strip with prev/next buttons. Phones get a vertical
        // list whose end items are padded so they can reach the middle.
        if (isTablet()) {
            findViewById(R.id.sectionViewParent).setVisibility(VISIBLE);
            mSectionsView = (RecyclerView) findViewById(R.id.sectionView);
            mSectionsView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

            findViewById(R.id.btnSectionPrev).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scrollSection(true);
                }
            });
            findViewById(R.id.btnSectionNext).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scrollSection(false);
                }
            });
        } else {
            mSectionsView = (RecyclerView) findViewById(R.id.sectionViewPhone);
            mSectionsView.setVisibility(VISIBLE);
            mSectionsView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            // Recomputed for each laid-out child, so the first and last items get their extra
            // space even after the list height changes.
            mSectionsView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
                    setSectionItemOffset(outRect, position);
                }
            });
        }

        ViewGroup.LayoutParams pageSectionLayout = findViewById(R.id.pageViewParent).getLayoutParams();
        // The page strip's height follows the thumbnail height plus a fixed margin, so thumbnails
        // are not clipped.
        pageSectionLayout.height = PageSliderPageView.sImageHeight + getDimensionSize(50);

        mPagesView = (RecyclerView) findViewById(R.id.pageView);
        mPagesView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        // Pads only the outer ends of the strip with the item's extraPadding. With a single item,
        // position 0 wins the if, so it gets left padding only.
        mPagesView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
                PageSliderPages item = ((PageSliderPageAdapter) parent.getAdapter()).getItemByPosition(position);
                int marginLeft = 0;
                int marginRight = 0;
                if (position == 0) {
                    marginLeft = item.extraPadding;
                } else if (position == parent.getAdapter().getItemCount() - 1) {
                    marginRight = item.extraPadding;
                }
                outRect.set(marginLeft, 0, marginRight, 0);
            }
        });

        mPagesView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                onPagesScrollChanged();
            }
        });

        // A section scroll may move the pages and rescale phone section items, which change size
        // by position.
        mSectionsView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                onSectionScrollChanged();
                scaleSections();
            }
        });

        // Returning false leaves the gesture to the RecyclerView; the listener only records that
        // this list is now the leader.
        mPagesView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mTouchedList = v;
                return false;
            }
        });

        mSectionsView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mTouchedList = v;
                return false;
            }
        });

        // Acts only when the size really changes and is non-zero. Work is posted so it runs after
        // this layout pass.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom - top != oldBottom - oldTop || right - left != oldRight - oldLeft) {
                    if (right - left > 0 && bottom - top > 0) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (isReady() && isShowing()) {
                                    final PageSliderSectionAdapter sectionAdapter = (PageSliderSectionAdapter) mSectionsView.getAdapter();
                                    // Item sizes must be recalculated first; the rebind at 100 ms
                                    // and the rescale at 200 ms then work on views that already
                                    // have the new sizes.
                                    sectionAdapter.calculateItemsSize();

                                    postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            sectionAdapter.notifyDataSetChanged();
                                        }
                                    }, 100);

                                    postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            scaleSections();
                                        }
                                    }, 200);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Phone only; each child currently attached is scaled, so views scrolled off are handled when
     * they come back and a scroll fires.
     */
    private void scaleSections() {
        if (!isTablet()) {
            for (int i = 0; i < mSectionsView.getChildCount(); i++) {
                PageSliderSectionViewHolder vh = (PageSliderSectionViewHolder) mSectionsView.findContainingViewHolder(mSectionsView.getChildAt(i));
                if (vh != null) {
                    vh.scaleView();
                }
            }
        }
    }

    /**
     * Silently does nothing without an item or its layout. Each call replaces both adapters, which
     * resets scroll positions.
     */
    public void build(MyLibraryItem myLibraryItem, PdfDocumentController controller) {
        if (myLibraryItem == null || myLibraryItem.getLayout() == null) {
            return;
        }
        mPageSliderController.build(myLibraryItem, controller);
        mSectionsView.setAdapter(new PageSliderSectionAdapter(GApp.getActivity(getContext()), mPageSliderController) {
            @Override
            protected void onItemClick(PageSliderSectionViewHolder vh) {
                // The page change is posted even when the tapped section is already selected; only
                // the selection steps are skipped.
                notifyListenerPageChanged(vh.item.page.getNumber());
                // only hide if section item already selected
                if (vh.isSelected()) {
                    hideDelayed();
                    return;
                }

                // Set current section and hide page slider
                mTouchedList = mSectionsView;
                // The current page must be set before updateSelection(), which reads it to find
                // the page to scroll to.
                mPageSliderController.setCurrentPage(vh.item.page);
                updateSelection(true, true);

                // On tablets a section with several pages stays open so a page can be picked from
                // the strip; a single-page section hides at once.
                if (!isTablet() || vh.item.getPagesCount() == 1) {
                    hideDelayed();
                }
            }
        });
        mPagesView.setAdapter(new PageSliderPageAdapter(GApp.getActivity(getContext()), mPageSliderController) {
            @Override
            protected void onItemClick(PageSliderPageView pageView) {
                // The finally block makes sure the page change is reported and the slider hides
                // even if setting the page or the selection throws.
                try {
                    mPageSliderController.setCurrentPage(pageView.page);
                    mTouchedList = mPagesView;
                    // Not animated, so this only rebinds both lists and never scrolls the page
                    // strip.
                    updateSelection(false, false);
                } finally {
                    notifyListenerPageChanged(pageView.page.getNumber());
                    hideDelayed();
                }
            }
        });
    }

    /**
     * 300 ms is longer than the 200 ms listener delay, and both run on the same handler, so
     * onPageChanged fires before the slider hides.
     */
    private void hideDelayed() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                show(false);
            }
        }, 300);
    }

    private void notifyListenerPageChanged(final int number) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPageChanged(number);
                }
            }
        }, 200);
    }

    /**
     * Lets the first and last items reach about the middle of the vertical list. With a measured
     * height of 400 and getDimensionSize(44) returning 44, the first item gets 156 on top and the
     * last gets 200 below; a single item gets both.
     */
    private void setSectionItemOffset(Rect outRect, int position) {
        int dimensionSize = 0;
        int dimensionsize2 = 0;
        if (position == 0) {
            dimensionSize = (int) (mSectionsView.getMeasuredHeight() / 2.0f - getDimensionSize(44));
        }
        if (position == mSectionsView.getAdapter().getItemCount() - 1) {
            dimensionsize2 = (int) (mSectionsView.getMeasuredHeight() / 2.0f);
        }
        outRect.set(0, dimensionSize, 0, dimensionsize2);
    }

    /**
     * Moves one item beyond the edge. If the first fully visible item is 3, going left calls
     * scrollToPosition(2); going right uses the last fully visible item plus one.
     */
    private void scrollSection(boolean isLeft) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mSectionsView.getLayoutManager();
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        int lastVisible = layoutManager.findLastCompletelyVisibleItemPosition();

        if (isLeft) {
            firstVisible--;
            layoutManager.scrollToPosition(firstVisible);
        } else {
            lastVisible++;
            layoutManager.scrollToPosition(lastVisible);
        }
    }

    public void downloadedThumbnails() {
        mPageSliderController.downloadedThumbnails();
    }

    /**
     * With the adapters removed, isReady() turns false, so posted runnables and scroll callbacks
     * that arrive later return early. The flag also makes show() skip listener and visibility
     * changes.
     */
    public void destroy() {
        mPageSliderController.clear();
        mTouchedList = null;
        mSectionsView.setAdapter(null);
        mPagesView.setAdapter(null);
        mCurrentPageViewHolder = null;
        mDestroyInvoked = true;
        listener = null;
    }

    /**
     * Gives the scrollable range of the section list. Horizontally that is content minus visible
     * width, so 1200 content in an 800 view gives 400. If that is zero or less, for example 600
     * content, the full 600 is used so the divisor stays positive whenever the content size is.
     */
    private int getSectionContentSize() {
        PageSliderSectionAdapter adapter = (PageSliderSectionAdapter) mSectionsView.getAdapter();
        boolean isHoriz = ((LinearLayoutManager) mSectionsView.getLayoutManager()).getOrientation() == LinearLayoutManager.HORIZONTAL;
        int sectionContentSize = adapter.getContentSize();
        int pcSectionContentSize = isHoriz ? sectionContentSize - mSectionsView.getWidth() : sectionContentSize;
        if (pcSectionContentSize <= 0) {
            pcSectionContentSize = adapter.getContentSize();
        }
        return pcSectionContentSize;
    }

    /**
     * Weak, so a recycled holder is not kept alive just to restore its label alpha later.
     */
    private WeakReference<PageSliderPageViewHolder> mCurrentPageViewHolder;

    /**
     * Restores full alpha on the previous holder's three section labels, then hides the labels on
     * the new holder that duplicate the floating label. The double label is always hidden; the
     * left and right labels are hidden only when their page is the given page. Passing null only
     * restores.
     */
    private void setCurrentCategoryRow(PageSliderPageViewHolder layout, Page page) {
        if (mCurrentPageViewHolder != null) {
            PageSliderPageViewHolder oldLayout = mCurrentPageViewHolder.get();
            if (oldLayout!= null) {
                oldLayout.txtSectionName.setAlpha(1);
                oldLayout.txtSectionNameRight.setAlpha(1);
                oldLayout.txtSectionNameDouble.setAlpha(1);
            }

            mCurrentPageViewHolder = null;
        }

        if (layout != null) {
            mCurrentPageViewHolder = new WeakReference<>(layout);
            layout.txtSectionNameDouble.setAlpha(0);

            if (page != null && page.equals(layout.item.page)) {
                layout.txtSectionName.setAlpha(0);
            } else {
                layout.txtSectionName.setAlpha(1);
            }

            if (page != null && page.equals(layout.item.pageNext)) {
                layout.txtSectionNameRight.setAlpha(0);
            } else {
                layout.txtSectionNameRight.setAlpha(1);
            }

        }
    }

    /**
     * Maps the section scroll onto the pages. k is the pages' scrollable width over the sections'
     * range. With pages content 3000, width 1000 and section range 400, k is 5, so a section
     * scroll of 80 gives var 400. With 300-wide items the running sum reaches 600 at i = 1, so
     * item 1 is placed at offset 600 - 300 - 400 = -100.
     */
    private void onSectionScrollChanged() {
        if (mSectionsView != mTouchedList) {
            return;
        }

        if (!isReady()) return;
        PageSliderPageAdapter pageAdapter = (PageSliderPageAdapter) mPagesView.getAdapter();

        float k = (pageAdapter.getContentSize() - getPagesWidth()) * 1.f / getSectionContentSize();

        int var = (int) (getSectionScroll() * k);

        int x = 0;
        for (int i = 0; i < pageAdapter.getItemCount(); i++) {
            int size = pageAdapter.getItemByPosition(i).getWidth();
            x += size;

            if (x >= Math.abs(var)) {
                ((LinearLayoutManager) mPagesView.getLayoutManager()).scrollToPositionWithOffset(i, x - size - var);
                break;
            }
        }
        // Posted so the label is placed after the programmatic page scroll has been laid out.
        post(new Runnable() {
            @Override
            public void run() {
                syncTopSections();
            }
        });
    }

    private void onPagesScrollChanged() {
        if (mPagesView != mTouchedList) {
            // Even when the pages are only following, the label must track them.
            syncTopSections();
            return;
        }

        if (!isReady()) return;
        PageSliderPageAdapter pageAdapter = (PageSliderPageAdapter) mPagesView.getAdapter();

        // The inverse of onSectionScrollChanged(). A page scroll of 1000 with k = 5 gives 200,
        // applied as a negative offset from item 0.
        float k =  (pageAdapter.getContentSize() - getPagesWidth()) * 1.f / getSectionContentSize();
        int newSectionScroll = (int)(getPageViewScrollX() / k);

        LinearLayoutManager sectionLayoutManager = (LinearLayoutManager) mSectionsView.getLayoutManager();
        sectionLayoutManager.scrollToPositionWithOffset(0, -newSectionScroll);
        syncTopSections();
    }

    /**
     * Rebuilds the section list's scroll offset from child positions, because RecyclerView offers
     * no absolute scroll. Positions with no holder add their full itemSize. Horizontally, items
     * wholly left of the edge add their size, and the first one that reaches the edge adds how far
     * it is cut off, then the loop stops.
     */
    private int getSectionScroll() {
        if (!isReady()) return 0;
        PageSliderSectionAdapter sectionAdapter = (PageSliderSectionAdapter) mSectionsView.getAdapter();
        LinearLayoutManager sectionLayoutManager = (LinearLayoutManager) mSectionsView.getLayoutManager();
        float x = 0;
        int sideWidth = getDimensionSize(20);
        float yCenter = mSectionsView.getMeasuredHeight() / 2.f;
        for (int i = 0; i < sectionAdapter.getItemCount(); i++) {
            RecyclerView.ViewHolder vh = mSectionsView.findViewHolderForLayoutPosition(i);
            if (vh != null) {
                if (sectionLayoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL) {
                    if (vh.itemView.getRight() <= 0) {
                        x += sectionAdapter.getItemByPosition(i).itemSize;
                    } else {
                        x += Math.abs(vh.itemView.getLeft());
                    }

                    if (vh.itemView.getRight() >= 0) {
                        break;
                    }
                } else {
                    // Vertical lists are measured against the centre line, where the selected item
                    // sits after scaling.
                    if (vh.itemView.getTop() >= yCenter) {
                        break;
                    }

                    RectF full = new RectF(0, vh.itemView.getTop(), sideWidth, vh.itemView.getBottom());
                    RectF scaled = new RectF(0, yCenter - sectionAdapter.getItemByPosition(i).itemSize, sideWidth, yCenter);
                    // RectF.intersect replaces full with the overlap when it returns true. So
                    // full.top > scaled.top holds only if the item started below the top of the
                    // scaled box. Example: item 100 to 180, centre 200, itemSize 60 gives overlap
                    // 140 to 180; full.top equals scaled.top, so x grows by 60 - 40 = 20.
                    if (full.intersect(scaled)) {
                        RectF lower = new RectF(0, Math.max(full.top, scaled.top), sideWidth, Math.min(full.bottom, scaled.bottom));
                        if (full.top > scaled.top || i == sectionAdapter.getItemCount() - 1) {
                            x += lower.height();
                        } else {
                            x += sectionAdapter.getItemByPosition(i).itemSize - lower.height();
                        }
                    } else {
                        x += sectionAdapter.getItemByPosition(i).itemSize;
                    }

                    if (vh.itemView.getBottom() >= yCenter) {
                        break;
                    }
                }
            } else {
                x += sectionAdapter.getItemByPosition(i).itemSize;
            }
        }

        return Math.max(0, (int) x);
    }

    /**
     * Absolute horizontal scroll of the page strip. With first visible item 2, earlier widths of
     * 300 each and a left edge of -50, the result is 650. Item 0 also counts its decoration: with
     * left 30 and extraPadding 100 the result is 70.
     */
    private int getPageViewScrollX() {
        if (!isReady()) return 0;
        PageSliderPageAdapter pageAdapter = (PageSliderPageAdapter) mPagesView.getAdapter();
        int x = 0;
        int areaFirstItemPosition = ((LinearLayoutManager) mPagesView.getLayoutManager()).findFirstVisibleItemPosition();
        for (int i = 0; i < areaFirstItemPosition; i++) {
            x += pageAdapter.getItemByPosition(i).getWidth();
        }

        if (areaFirstItemPosition >= 0) {
            RecyclerView.ViewHolder pageViewHolder = mPagesView.findViewHolderForAdapterPosition(areaFirstItemPosition);
            if (pageViewHolder != null) {
                x += Math.abs(pageViewHolder.itemView.getLeft());
                if (areaFirstItemPosition == 0) {
                    if (pageViewHolder.itemView.getLeft() >= 0) {
                        x = Math.abs(pageViewHolder.itemView.getLeft() - pageAdapter.getItemByPosition(0).extraPadding);
                    } else {
                        x += pageAdapter.getItemByPosition(0).extraPadding;
                    }
                }
            }
        }

        return Math.max(0, x);
    }

    /**
     * Places the floating label over the first page seen in reading order and pushes it aside when
     * the next section's start comes near.
     */
    private void syncTopSections() {
        if (!isTablet()) {
            return;
        }

        // Clearing first means every early return below leaves no labels hidden.
        setCurrentCategoryRow(null, null);

        PageSliderSectionAdapter sectionAdapter = (PageSliderSectionAdapter) mSectionsView.getAdapter();
        PageSliderPageAdapter pageAdapter = (PageSliderPageAdapter) mPagesView.getAdapter();

        if(sectionAdapter == null || pageAdapter == null){
            return;
        }

        LinearLayoutManager pageLayoutManager = (LinearLayoutManager) mPagesView.getLayoutManager();
        MyLibraryItem myLibraryItem = mPageSliderController.getMyLibraryItem();
        int pageMargin = getDimensionSize(15);
        // Right-to-left items read from the right end of the strip, so the last visible item is
        // used.
        int pos = myLibraryItem.isRightToLeft() ? pageLayoutManager.findLastVisibleItemPosition() : pageLayoutManager.findFirstVisibleItemPosition();
        if (pos == RecyclerView.NO_POSITION) {
            return;
        }

        PageSliderPageViewHolder vh = (PageSliderPageViewHolder) mPagesView.findViewHolderForAdapterPosition(pos);
        if (vh == null) return;

        PageSliderPages item = pageAdapter.getItemByPosition(pos);

        PageSliderPageView viewToSet = vh.pageView;

        if (myLibraryItem.isRightToLeft()) {
            if (vh.pageViewRight.page != null && vh.itemView.getRight() <= mPagesView.getMeasuredWidth() + vh.pageViewRight.getImageWidth() + pageMargin) {
                viewToSet = vh.pageViewRight;
            }
        } else {
            // Switches to the right half of a spread once the left page is scrolled past its width
            // plus margin. With viewWidth 200 and margin 15, a left edge of -220 picks the right
            // page.
            if (vh.pageViewRight.page != null && vh.itemView.getLeft() < -(item.viewWidth + pageMargin)) {
                viewToSet = vh.pageViewRight;
            }
        }

        Page targetPage = viewToSet.page;

        setCurrentCategoryRow(vh, targetPage);

        // The label is only re-measured when the section text changes; otherwise the last measured
        // width is reused.
        if (!mTxtTopSection.getText().equals(targetPage.getSection())) {
            PageSliderPageViewHolder.setSectionName(targetPage, mTxtTopSection);

            // limit the section name width to the pages of the section item
            PageSliderPages sectionPageWidthItem = pageAdapter.getItemByPosition(pageAdapter.getPositionByPage(mPageSliderController.getSectionItemByPage(targetPage).page));
            if (sectionPageWidthItem.page != null && sectionPageWidthItem.pageNext != null && sectionPageWidthItem.page.getSection().equals(sectionPageWidthItem.pageNext.getSection())) {
                mTxtTopSection.setMaxWidth(sectionPageWidthItem.viewWidth + sectionPageWidthItem.viewWidthRight);
            } else if (sectionPageWidthItem.page != null && sectionPageWidthItem.page.getSection().equals(targetPage.getSection())) {
                mTxtTopSection.setMaxWidth(sectionPageWidthItem.viewWidth);
            } else if (sectionPageWidthItem.pageNext != null && sectionPageWidthItem.pageNext.getSection().equals(targetPage.getSection())) {
                mTxtTopSection.setMaxWidth(sectionPageWidthItem.viewWidthRight);
            }

            // Measuring with UNSPECIFIED updates getMeasuredWidth() for the new text and max width
            // before the position below uses it.
            mTxtTopSection.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        }

        int pagesWidth = getPagesWidth();
        int x;
        // Right-to-left: the label's right edge is aligned to the item's right edge less the
        // margin, and it is clamped so it never goes past the strip's right edge.
        if (myLibraryItem.isRightToLeft()) {

            x = vh.itemView.getRight() - mTxtTopSection.getMeasuredWidth() - pageMargin;
            x = Math.min(pagesWidth - mTxtTopSection.getMeasuredWidth(), x);

            // present full current page Section name if the next page belongs to the same section
            if (targetPage.getNextPage() != null && targetPage.getNextPage().getSection().equals(targetPage.getSection())) {
                x = pagesWidth - mTxtTopSection.getMeasuredWidth();
            }
        } else {
            // Left-to-right: the label starts at the chosen page's left edge plus the margin and
            // never goes left of 0.
            x = vh.itemView.getLeft() + pageMargin;

            x += viewToSet.getLeft();

            x = Math.max(0, x);

            // present full current page Section name if the previous page belongs to the same section
            if (targetPage.getPrevPage() != null && targetPage.getPrevPage().getSection().equals(targetPage.getSection())) {
                x = 0;
            }
        }

        // Neighbour page in reading direction, used to find where the next section begins.
        Page page = myLibraryItem.isRightToLeft() ? targetPage.getPrevPage() : targetPage.getNextPage();

        // correct prev/next page if it is second page of section spread
        if (page != null && vh.item.page != null && vh.item.pageNext != null && vh.item.page.getSection().equals(vh.item.pageNext.getSection())) {
            // Uses identity, so only the same Page object as a half of this spread is skipped.
            if (vh.item.page == page || vh.item.pageNext == page) {
                page = myLibraryItem.isRightToLeft() ? page.getPrevPage() : page.getNextPage();
            }
        }

        // Keeps the label from running over the next section's first page. Left-to-right with a
        // label 120 wide, margin 5 and section edge 100, x becomes -25 and the label slides off to
        // the left. Right-to-left, it is pushed right to the edge plus the margin.
        if (page != null && !page.getSection().equals(targetPage.getSection())) {
            vh = (PageSliderPageViewHolder) mPagesView.findViewHolderForAdapterPosition(pageAdapter.getPositionByPage(page));
            if (vh != null) {
                if (myLibraryItem.isRightToLeft()) {
                    int sectionEdge = vh.itemView.getRight() - pageMargin;

                    if (page.equals(vh.pageView.page) && vh.pageViewRight.page != null) {
                        sectionEdge -= vh.pageViewRight.getWidth();
                    }

                    if (mTopSectionMargin + sectionEdge > mPagesView.getMeasuredWidth() - mTxtTopSection.getMeasuredWidth()) {
                        x = sectionEdge + mTopSectionMargin;
                    }
                } else {
                    int sectionEdge = vh.itemView.getLeft() + pageMargin;

                    if (page.equals(vh.pageViewRight.page)) {
                        sectionEdge += vh.pageViewRight.getLeft();
                    }

                    int topSectionWidthWithMargin = mTxtTopSection.getMeasuredWidth() + mTopSectionMargin;
                    if (topSectionWidthWithMargin > sectionEdge) {
                        x = sectionEdge - topSectionWidthWithMargin;
                    }

                }

            }
        }

        // A translation moves the label without requesting a new layout, so this can run on every
        // scroll frame.
        mTxtTopSection.setTranslationX(x);

        // A section named only by the page number, such as page 7 in section "7", gets an empty
        // label.
        if (TextUtils.equals(String.valueOf(targetPage.getNumber()), targetPage.getSection())) {
            mTxtTopSection.setText("");
        }
    }

    /**
     * Both adapters must exist and be non-empty; this is false before build() and after destroy().
     */
    private boolean isReady() {
        PageSliderSectionAdapter sectionAdapter = (PageSliderSectionAdapter) mSectionsView.getAdapter();
        PageSliderPageAdapter pageAdapter = (PageSliderPageAdapter) mPagesView.getAdapter();

        return sectionAdapter != null &&
                pageAdapter != null &&
                sectionAdapter.getItemCount() > 0 &&
                pageAdapter.getItemCount() > 0;
    }

    /**
     * Volatile so the flag written by destroy() is seen at once by readers on other threads.
     */
    private volatile boolean mDestroyInvoked;

    /**
     * Also true whenever the controller has no library item, for example before build() has run.
     */
    private boolean isDestroyed() {
        return mDestroyInvoked || mPageSliderController.getMyLibraryItem() == null;
    }

    private Page getCurrentPage() {
        return mPageSliderController.getCurrentPage();
    }

    /**
     * Returns without changes when the lists are empty, or when asked to show with no current
     * page.
     */
    public void show(boolean show) {
        if (!isReady()) {
            return;
        }
        if (show && getCurrentPage() == null) {
            return;
        }
        mIsShowing = show;
        if (isDestroyed()) {
            return;
        }

        if (listener != null) {
            listener.onChangeVisibility(show);
        }

        if(show) {
            // force section adapter to update latest item size
            PageSliderSectionAdapter sectionAdapter = (PageSliderSectionAdapter) mSectionsView.getAdapter();
            // Sizes are recalculated on each show because the width may have changed while the
            // slider was hidden.
            if(sectionAdapter != null && sectionAdapter.getItemCount() > 0) {
                sectionAdapter.calculateItemsSize();
            }

            // Marks the pages as leader for the scroll that updateSelection() may start.
            mTouchedList = mPagesView;
            mPageSliderController.setCurrentPage(null);
            syncTopSections();
            updateSelection(false, true);
            mPageSliderController.onShow();

            // rescale section items once they are laid out
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    scaleSections();
                }
            }, 100);
        }

        // Visibility is set last, after the lists are positioned for the current page.
        setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Rebinds both lists so their selected states refresh. If animated and the current page is not
     * fully visible, the strip scrolls to it.
     */
    private void updateSelection(boolean fromSection, boolean animated) {
        if (!isReady()) {
            return;
        }

        PageSliderSectionAdapter sectionAdapter = (PageSliderSectionAdapter) mSectionsView.getAdapter();
        PageSliderPageAdapter pageAdapter = (PageSliderPageAdapter) mPagesView.getAdapter();

        sectionAdapter.notifyDataSetChanged();
        pageAdapter.notifyDataSetChanged();

        if (animated) {
            int currentPageIndex = pageAdapter.getPositionByPage(getCurrentPage());
            PageSliderPages currentPageItem = pageAdapter.getItemByPosition(currentPageIndex);

            LinearLayoutManager layoutManager = (LinearLayoutManager) mPagesView.getLayoutManager();
            final int firstVisiblePageIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            final int lastVisiblePageIndex = layoutManager.findLastCompletelyVisibleItemPosition();
            if (currentPageIndex < firstVisiblePageIndex || currentPageIndex > lastVisiblePageIndex) {
                // With a 1000-wide strip and a 200-wide page, the offset is 300, so the page ends
                // at the centre.
                final int position = (int) (getPagesWidth() / 2.f);
                final int offset = position - currentPageItem.viewWidth;

                // After a section tap neither list leads, so the page scroll does not move the
                // section list the user just used.
                if (fromSection) {
                    mTouchedList = null;
                } else {
                    mTouchedList = mPagesView;
                }
                ((LinearLayoutManager) mPagesView.getLayoutManager()).scrollToPositionWithOffset(currentPageIndex, offset);
                post(new Runnable() {
                    @Override
                    public void run() {
                        syncTopSections();
                    }
                });
            }
        }
    }

    /**
     * Before the first layout the width is 0, so the usable screen width is used instead.
     */
    private int getPagesWidth() {
        int pagesWidth = mPagesView.getWidth();
        if (pagesWidth <= 0) {
            return GlobalConfiguration.getAppUsableScreenSize(getContext()).x;
        }

        return pagesWidth;
    }

    public boolean isShowing() {
        return mIsShowing;
    }

}
