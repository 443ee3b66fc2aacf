/*
 * Shows one article as a full-screen scrolling view with a parallax top image, header texts,
 * paragraphs with inline images placed between them, a block for the remaining images, tools,
 * votes and a comments thread. showArticle is the entry point: it stores the article, service and
 * top image in fields, then calls refreshArticleHeaders and refreshArticleText, which both read
 * mArticle, mArticleImageList and mInlineImages. Top and inline bitmaps are decoded on a
 * computation thread and delivered on the main thread through subscriptions that are cancelled
 * when they are replaced or when the view detaches. A preview article either fetches its full text
 * or shows a paywall order flow. translate swaps only mArticle so that mOriginalArticle can be
 * restored, while show and dismiss animate the view in and out and feed the reading map.
 */
package com.evsanor.pressreader.android.reading.nativeflow;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.collection.LruCache;
import androidx.core.util.Pair;
import androidx.palette.graphics.Palette;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.ReadingMapHelper;
import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.OrderHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.analytics.readingmap.model.ArticleFrame;
import com.evsanor.pressreader.android.core.analytics.readingmap.model.ReadingMapEntity;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Image;
import com.evsanor.pressreader.android.core.resources.TranslationLanguages;
import com.evsanor.pressreader.android.core.sharing.Sharing;
import com.evsanor.pressreader.android.core.sharing.SharingNative;
import com.evsanor.pressreader.android.core.utils.ArticleImageUtils;
import com.evsanor.pressreader.android.core.utils.ArticleUtils;
import com.evsanor.pressreader.android.newspaperview.CommentsBubble;
import com.evsanor.pressreader.android.reading.nativeflow.comments.AddCommentViewFlow;
import com.evsanor.pressreader.android.reading.nativeflow.comments.RawCommentsThreadView;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;
import com.evsanor.pressreader.android.reading.nativeflow.views.ArticleFontSizeManager;
import com.evsanor.pressreader.android.reading.nativeflow.views.ArticleToolsBlock;
import com.evsanor.pressreader.android.reading.nativeflow.views.ArticleVoteController;
import com.evsanor.pressreader.android.reading.simple.ArticleGallery;
import com.evsanor.pressreader.android.reading.simple.ArticleImages;
import com.evsanor.pressreader.android.reading.simple.ArticleLayoutBase;
import com.evsanor.pressreader.android.search.SearchDbAdapter;
import com.evsanor.pressreader.android.view.FontUtil;
import com.evsanor.pressreader.android.view.ParallaxOverScrollView;
import com.evsanor.pressreader.android.view.ToolbarCoordinator;
import com.evsanor.pressreader.android.view.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Host for a single article. Most state is filled in by showArticle and then read by the refresh,
 * load and animation methods below, so those methods assume showArticle has already run.
 */
public class ArticleDetailsView extends ArticleLayoutBase implements TranslatableView {
    /**
     * Backdrop whose alpha is animated from 0 to 1 in show and from 1 to 0 in dismiss, alongside
     * the slide of the scroll view.
     */
    private final View mDetailsTint;
    private ParallaxOverScrollView mScrollView;
    private ImageView mImage;
    private TextView mTitle;
    private TextView mSubTitle;
    private TextView mAuthor;
    private final TextView mCopyright;
    private LinearLayout mText;
    private final View mProgressBar;
    private final View mPaywallButton;
    private ArticleImages mArticleImages;
    private final ArticleToolsBlock mArticleToolsBlock;
    private LinearLayout mArticleContent;
    /**
     * Created once per view with an article entity. showArticle gives it a new ArticleFrame each
     * time, and onDetachedFromWindow adds the article item and finishes it.
     */
    private final ReadingMapHelper mReadingMapHelper;
    /**
     * Untranslated article. translate replaces only mArticle, so the show-original link and
     * updateView can bring this one back.
     */
    protected Article mOriginalArticle;
    private final Toolbar mToolbar;
    private RawCommentsThreadView mCommentsView;

    protected ArticleDetailsView.Listener mListener;
    /**
     * Last touch position, captured in onInterceptTouchEvent and passed as coordinates when a
     * context menu is requested.
     */
    private int mLastTouchX;
    private int mLastTouchY;
    /**
     * Decoded inline bitmaps keyed by their Image, at most 20 entries since sizeOf is not
     * overridden. The gallery reuses them, and they are cleared on detach.
     */
    private LruCache<Image, Bitmap> mImageCache = new LruCache<>(20);
    /**
     * Furthest bottom edge reached while scrolling, measured as view height plus scroll offset.
     * show seeds it with the screen height, and detach uses it as the reading height when the
     * scroll content has no measured height.
     */
    private int mReadingMapMaxScroll;
    private TextView mImageTitle;

    /**
     * Images placed between paragraphs. The list is built only once, on the first
     * refreshArticleText for a non-preview article. Later refreshes (resize, translation, show
     * original) reuse it and do not remove images from mArticleImageList a second time.
     */
    private List<Image> mInlineImages;
    /**
     * Pending top image load. loadTopImage cancels it before starting a new one, and detach
     * cancels it too.
     */
    private Subscription mImageLoad;
    private View mTranslationDisclaimer;

    public ArticleDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is inflated into this view itself, so every findViewById below searches it.
        LayoutInflater.from(context).inflate(R.layout.article_flow_layout, this);

        mDetailsTint = findViewById(R.id.details_tint);
        mScrollView = (ParallaxOverScrollView) findViewById(R.id.scroll_container);
        mImage = (ImageView) findViewById(R.id.image);
        mImageTitle = (TextView) findViewById(R.id.imageTitle);
        mTitle = (TextView) findViewById(R.id.title);
        mSubTitle = (TextView) findViewById(R.id.subTitle);
        mAuthor = (TextView) findViewById(R.id.author);
        mCopyright = (TextView) findViewById(R.id.copyright);
        mText = (LinearLayout) findViewById(R.id.text);
        mProgressBar = findViewById(R.id.progress);
        mPaywallButton = findViewById(R.id.paywall_button);
        mArticleImages = (ArticleImages) findViewById(R.id.articleImages);
        mArticleToolsBlock = (ArticleToolsBlock) findViewById(R.id.articleToolsBlock);

        ArticleFontSizeManager.setTypography(mTitle, mSubTitle, mAuthor, null);
        ArticleFontSizeManager.setTypography(null, null, mCopyright, null);
        mImageTitle.setTypeface(FontUtil.TYPEFACE_MEDIUM);

        mArticleContent = (LinearLayout) findViewById(R.id.article_content);

        mArticleImages.setListener(new ArticleImages.Listener() {
            @Override
            public void onImageClick(Image image) {
                ArticleDetailsView.this.onImageClick(image);
            }
        });

        // The Image comes from the view tag, which loadTopImage sets to mTopImage on each call.
        // When the tag is null, onImageClick returns without doing anything.
        mImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Image image = (Image) v.getTag();
                onImageClick(image);
            }
        });

        // At construction mText has no children yet, so only the header views get sized here.
        updateFontSize();

        mReadingMapHelper = new ReadingMapHelper(ReadingMapEntity.createArticleEntity());
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        mToolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ArticleDetailsView.this.dismissDown();
            }
        });
        // The more item needs mListener to be set before it is tapped. It passes the last touch x,
        // a y of 0 and the menu item view as the anchor.
        mToolbar.inflateMenu(R.menu.article_view_9dots);

        mToolbar.getMenu().findItem(R.id.menu_more).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                mListener.longPress(mLastTouchX, 0, mToolbar.findViewById(R.id.menu_more));
                return true;
            }
        });

        mTranslationDisclaimer = findViewById(R.id.translation_disclaimer);
        TextView showOriginal = (TextView) mTranslationDisclaimer.findViewById(R.id.show_original);
        showOriginal.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        // Puts back the untranslated article and rebuilds the headers and paragraphs only; the top
        // image and the comments stay as they are.
        showOriginal.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mTranslationDisclaimer.setVisibility(GONE);
                mArticle = mOriginalArticle;
                refreshArticleHeaders();
                refreshArticleText();
            }
        });

        mTranslationDisclaimer.findViewById(R.id.translated_info).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                GApp.sInstance.getUserNotification().createAlertDialog(getContext(), null, getContext().getString(R.string.translation_disclaimer)).show();
            }
        });

        // Reacts only when the height or the width changes; left - right is the width negated, so
        // comparing it with oldLeft - oldRight still detects a width change. Zero-sized layouts
        // are ignored. The first real size is only recorded, and each later one reloads the top
        // image and paragraphs for the new width. For example, rotating from 1080x1920 to
        // 1920x1080 changes the height, both sizes are positive, and the flag is already set, so a
        // rebuild is posted.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            private boolean mHandledFirstTime;

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if ((bottom - top != oldBottom - oldTop) || left - right != oldLeft - oldRight) {
                    if (right - left <= 0 || bottom - top <= 0) {
                        return;
                    }

                    if (!mHandledFirstTime) {
                        mHandledFirstTime = true;
                    } else {
                        // Posted so the rebuild runs after this layout pass, when getWidth returns
                        // the new width.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                loadTopImage(getWidth());
                                refreshArticleText();
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Records the coordinates of every intercepted event and then returns the default
        // decision, so interception works exactly as the base class does.
        mLastTouchX = (int) event.getX();
        mLastTouchY = (int) event.getY();
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public int getTopImageHeight() {
        // Reports the height that loadTopImage wrote into the layout params, or 0 while the image
        // is hidden.
        return mImage.getVisibility() == VISIBLE ? mImage.getLayoutParams().height : 0;
    }

    @Override
    public void updateFontSize() {
        // Applies the current font size again to the headers and to every TextView child of mText,
        // which includes the annotation. The inline image slots are ViewGroups and are skipped.
        ArticleFontSizeManager.updateFontSize(mTitle, mSubTitle, mAuthor, null);
        for (int i = 0; i < mText.getChildCount(); i++) {
            View view = mText.getChildAt(i);
            if (view instanceof TextView) {
                ArticleFontSizeManager.updateFontSize(null, null, null, (TextView) view);
            }
        }
    }

    @Override
    public void scrollToTop() {
        mScrollView.scrollTo(0, 0);
    }

    /**
     * The article's images minus the top image, and later minus the inline images. Whatever is
     * left goes to the mArticleImages block.
     */
    private List<Image> mArticleImageList;
    private Subscription mInlineImageLoader;

    @Override
    protected void onDetachedFromWindow() {
        // Prefers the measured height of the scroll content and falls back to the furthest scroll
        // reached.
        int readingHeight = mReadingMapMaxScroll;
        View scrollViewChild = mScrollView.getChildCount() > 0 ? mScrollView.getChildAt(0) : null;
        if (scrollViewChild != null && scrollViewChild.getHeight() > 0) {
            readingHeight = scrollViewChild.getHeight();
        }
        // Don't push an empty article to reading map
        if (readingHeight > 0 && mArticle != null) {
            ((ArticleFrame) mReadingMapHelper.getCurrentFrame()).addItem(mArticle.getBaseLongArticleId(),
                    0f, 1f, 1f, true, mArticle.getLanguageIso(), mArticle.getOriginalLanguageIso());
        }
        // finish runs after the item has been added, so the current frame holds it when the helper
        // finishes.
        mReadingMapHelper.finish();
        // Both loaders are cancelled, so their main-thread callbacks no longer touch this view's
        // image views.
        if (mImageLoad != null) {
            mImageLoad.unsubscribe();
            mImageLoad = null;
        }
        if(mInlineImageLoader != null){
            mInlineImageLoader.unsubscribe();
            mInlineImageLoader = null;
        }

        mArticleImages.clear();
        ViewUtils.clearCache(mImageCache);
        // orderHelper is only set once the paywall button has been clicked.
        if (orderHelper != null) {
            orderHelper.onDestroy();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Width of the parent container, or 0 when the view has no parent. With 0, inline image
     * heights also come out as 0.
     */
    private int getImageMaxWidth() {
        return getParent() != null ? ((ViewGroup) getParent()).getWidth() : 0;
    }

    /**
     * Height of the window's visible display frame, or the display's pixel height when that frame
     * is empty. refreshArticleText uses it to limit the height of inline images.
     */
    private int getImageMaxHeight() {
        Rect rect = new Rect();
        GApp.getActivity(getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.height();
        return statusBarHeight == 0 ? getResources().getDisplayMetrics().heightPixels : statusBarHeight;
    }

    @Override
    public void showArticle(Article article, Service service, String imgUrl, Image topImage) {
        // Read once, before any fields change, and used for both the top image and the image
        // block.
        final int imageMaxWidth = getImageMaxWidth();

        mImageUrl = imgUrl;
        mArticle = article;
        mOriginalArticle = article;
        mService = service;

        // The tool callbacks forward to mListener. Share is handled here with SharingNative and
        // the article passed into this method.
        mArticleToolsBlock.showArticle(mArticle, mService, new ArticleToolsBlock.Listener() {
            @Override
            public void showContextMenu(View anchor) {
                mListener.longPress(mLastTouchX, mLastTouchY, anchor);
            }

            @Override
            public void listen() {
                mListener.listen();
            }

            @Override
            public void showPageView() {
                mListener.showPageView();
            }

            @Override
            public void showShareMenu() {
                SharingNative sharingNative = new SharingNative();
                sharingNative.share(GApp.getActivity(getContext()), mService, Sharing.ShareService.Unspecified, article, null, 0);
            }

            @Override
            public void showBookmarkDialog() {
                mListener.showBookmarkDialog();
            }
        });

        // Both start hidden. loadTopImage shows the image again only when a usable top image
        // exists.
        mImageTitle.setVisibility(GONE);
        mImage.setVisibility(View.GONE);

        mArticleImageList = mArticle.getImages();
        // A topImage passed in by the caller wins. Otherwise the article's own top image is used,
        // but only when the article has images at all. The chosen image is then removed from the
        // list so it is not repeated inline or in the block.
        if (topImage == null && mArticleImageList.size() > 0) {
            topImage = mArticle.getTopImage();
        }

        if (topImage != null) {
            mArticleImageList.remove(topImage);
        }
        mTopImage = topImage;
        loadTopImage(imageMaxWidth);

        // Articles without an issue get no more menu, no tools, no votes and no comments thread.
        if (article.getIssue() == null) {
            mToolbar.getMenu().findItem(R.id.menu_more).setVisible(false);
            mArticleToolsBlock.setVisibility(View.GONE);
            findViewById(R.id.vote_root_view).setVisibility(View.GONE);

        } else if (NetworkConnectionManager.isNetworkAvailable()) {
            // Comments are built only when a network is available. Any earlier thread is removed
            // first, so repeated showArticle calls (for example from updateView) do not stack
            // threads.
            if (mCommentsView != null) {
                mArticleContent.removeView(mCommentsView);
            }
            mCommentsView = new RawCommentsThreadView(getContext(), null, new RawCommentsThreadView.Listener() {
                @Override
                public void requestPostComment(Comment comment, int position) {
                    mListener.showAddCommentView(comment, position);
                }

                @Override
                public void hidePostComment() {
                    mListener.hideAddCommentView();
                    // After the comment box closes, the title is redrawn so the comment bubble
                    // reflects the new count.
                    refreshTitle(article);
                }

                @Override
                public void onCommentDeleted() {
                    refreshTitle(article);
                }

                @Override
                public void requestPickPhoto() {
                    mListener.requestPickPhoto();
                }

                @Override
                public void openUserChannel(String screenName) {
                    mListener.showUserProfile(SearchDbAdapter.SearchParams.createForUserProfile(screenName));
                }

                @Override
                public void openOpinion(String opinionId) {
                    mListener.showOpinion(opinionId);
                }
            });
            mArticleContent.addView(mCommentsView);

            mCommentsView.showArticle(article, null);
        }

        // Attached whatever the issue and network state, so the vote area is bound even when the
        // branch above hid it.
        ArticleVoteController.takeContorOf(article, findViewById(R.id.vote_root_view));

        mScrollView.requestLayout();

        // Each showArticle starts a fresh reading-map frame.
        mReadingMapHelper.setNewFrame(new ArticleFrame());
        mScrollView.setListener(new ParallaxOverScrollView.ParallaxListener() {

            // Moves the toolbar and the disclaimer views as the content scrolls, with the top
            // offset taken from the visible top image height.
            private ToolbarCoordinator coordinator = new ToolbarCoordinator(mToolbar, new LinkedList<View>() {
                {
                    add(findViewById(R.id.translation_disclaimer));
                    add(mTranslationDisclaimer);
                }
            }) {
                @Override
                protected int getMarginTop() {
                    return mImage.getVisibility() == VISIBLE ? mImage.getLayoutParams().height : 0;
                }
            };

            @Override
            public void onScrollChanged(int x, int y) {
                // Parallax: the image moves at half the scroll speed. For example, y = 400 gives a
                // translation of 200, and negative y is clamped to 0.
                mImage.setTranslationY(Math.max(0, y / 2));
                // Bottom edge of what has been seen. For example, a height of 1800 and y = 600
                // give 2400, and only a larger value replaces the stored maximum.
                int scrollHeight = mScrollView.getHeight() + y;
                mReadingMapMaxScroll = Math.max(mReadingMapMaxScroll, scrollHeight);
                coordinator.onScrolled(y, x);
            }

            @Override
            public void overScrollDown() {
                dismissDown();
            }

            @Override
            public void overScrollUp() {
                dismissUp();
            }

            @Override
            public void onOverScrollUpdate(int t, float delta) {
                // While overscrolling, the toolbar follows the drag distance.
                mToolbar.setTranslationY(delta);
            }

            @Override
            public void onInnerScrollStopped(int x, int y) {
                coordinator.onScrollStateChanged(x, y);
            }
        });

        refreshArticleHeaders();
        refreshArticleText();
        // A full article loads its remaining images into the block right away. A preview that may
        // be readable fetches the full text, and any other preview shows the paywall button.
        if (!article.isPreview()) {
            mArticleImages.loadImages(mArticleImageList, mTopImage, mPdfController, imageMaxWidth);
        } else if(article.isPotentiallyAllowedToRead()){
            getFullArticle();
        } else {
            mPaywallButton.setVisibility(View.VISIBLE);
            mPaywallButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Kept in a field so onDetachedFromWindow can destroy it. The order skips
                    // downloading the issue, and a completed purchase hides the button and fetches
                    // the full article.
                    orderHelper = GApp.sInstance.getOrderHelper(GApp.getActivity(getContext()));
                    orderHelper.setIssue(mArticle.getIssue().getId(), mService);
                    orderHelper.setSkipDownload(true);
                    orderHelper.setOrderCompleteListener(new OrderHelper.OnOrderCompleteListener() {
                        @Override
                        public void onOrderComplete(boolean isPurchased) {
                            if (isPurchased) {
                                mPaywallButton.setVisibility(View.GONE);
                                getFullArticle();
                            }
                        }
                    });
                    orderHelper.setAuthorizationListener(new OrderHelper.OnAuthorizationListener() {
                        @Override
                        public void onRegister(GetIssuesResponse issuesResponse) {
                            getContext().startActivity(GApp.sInstance.getPageController().getRegistration(issuesResponse));
                        }

                        @Override
                        public void onAuthorize(GetIssuesResponse issuesResponse) {
                            getContext().startActivity(GApp.sInstance.getPageController().getAuthorization(issuesResponse));
                        }
                    });
                    orderHelper.confirmOrder();
                }
            });
        }
    }

    /**
     * Loads the top image bitmap for the given width, tints it when the checks below say so, and
     * shows it scaled to the view width.
     */
    private void loadTopImage(final int width) {
        // Cancels any earlier load, so a resize never lets an older bitmap land after a newer one.
        if (mImageLoad != null) {
            mImageLoad.unsubscribe();
            mImageLoad = null;
        }

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // The tag is set even when it is null, so a click on a stale image does nothing.
        mImage.setTag(mTopImage);
        // The image is shown only when there is a top image with a rect and a maximum aspect ratio
        // below 7; otherwise the else branch hides it.
        if (mTopImage != null && mTopImage.getRect() != null && mTopImage.getMaxImageAspectRatio() < 7f) {
            // Clears the previous bitmap so the old picture is not shown while the new one loads.
            mImage.setImageBitmap(null);

            // Height follows the rect's aspect ratio and is capped at half the screen height. For
            // example, width 1080 and an 800x600 rect give 810, under a cap of 960 on a 1920
            // screen; a 400x600 rect gives 1620, which is capped to 960.
            int tmpHeight = (int) (1f * width * mTopImage.getRect().height / mTopImage.getRect().width);
            int topImageHeight = (int) Math.min(tmpHeight, metrics.heightPixels * .5f);
            mImage.setVisibility(View.VISIBLE);
            mImage.getLayoutParams().height = topImageHeight;
            mImage.requestLayout();

            mImageLoad = Observable.create(new Observable.OnSubscribe<Bitmap>() {
                @Override
                public void call(Subscriber<? super Bitmap> subscriber) {
                    // mTopImage is read when the background work runs, not when the load was set
                    // up.
                    Image image = mTopImage;
                    if (image != null) {
                        // Renders a file at the target size. A null file, or a cancellation,
                        // completes the stream without emitting anything.
                        File imageFile = ArticleImageUtils.createImageBySize(mPdfController, image, width, topImageHeight);
                        if(imageFile == null || subscriber.isUnsubscribed()){
                            subscriber.onCompleted();
                            return;
                        }

                        Bitmap b = BitmapFactory.decodeFile(imageFile.getAbsolutePath());

                        // Checked again after the decode, which can take a while.
                        if(subscriber.isUnsubscribed()){
                            subscriber.onCompleted();
                            return;
                        }

                        // A null decode emits nothing. An exception inside the try is printed, and
                        // this path then calls neither onNext nor onCompleted.
                        if (b != null) {
                            try {
                                // Wide when the decoded width is at least 4 times the rect width.
                                // For example, a rect width of 250 and a bitmap width of 1080 give
                                // 4.32, so the overlay is forced and tinted with the bitmap's dark
                                // vibrant color.
                                boolean isWide = (1.0f * b.getWidth() / image.getRect().width) >= (4f);
                                // Whether the image gets a tinted overlay
                                boolean needsOverlay = image.getCaption() != null && !TextUtils.isEmpty(image.getCaption().getText());
                                int textColor = Color.BLACK;

                                if (isWide) {
                                    textColor = new Palette.Builder(b)
                                            .generate()
                                            .getDarkVibrantColor(Color.BLACK);
                                    needsOverlay = true;
                                }
                                // Without a caption or width trigger, the top strip (at most 100
                                // dimension units tall) is sampled. Either a light muted or a
                                // light vibrant swatch with an HSL lightness of 0.5 or more turns
                                // the overlay on.
                                if (!needsOverlay) {
                                    Bitmap topPart = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
                                            Math.min(b.getHeight(), GlobalConfiguration.getDimensionSize(100)));
                                    Palette palette = Palette.generate(topPart);
                                    Palette.Swatch lightMuted = palette.getLightMutedSwatch();
                                    if (lightMuted != null) {
                                        needsOverlay = needsOverlay || (lightMuted.getHsl()[2] >= 0.5f);
                                    }

                                    Palette.Swatch lightVibrant = palette.getLightVibrantSwatch();
                                    if (lightVibrant != null) {
                                        needsOverlay = needsOverlay || (lightVibrant.getHsl()[2] >= 0.5f);
                                    }
                                }

                                if (needsOverlay) {
                                    // The overlay copies the image into an RGB_565 bitmap, which
                                    // has no alpha, and then fills it with textColor at alpha 50
                                    // of 255. textColor stays black unless the image was wide.
                                    Bitmap bmp = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.RGB_565);
                                    Canvas canvas = new Canvas(bmp);

                                    Paint imageTitlePaint = new Paint();
                                    imageTitlePaint.setAntiAlias(true);
                                    canvas.drawBitmap(b, 0, 0, imageTitlePaint);

                                    imageTitlePaint = new Paint();
                                    imageTitlePaint.setAntiAlias(true);
                                    imageTitlePaint.setColor(textColor);
                                    imageTitlePaint.setAlpha(50);
                                    imageTitlePaint.setStyle(Paint.Style.FILL);
                                    canvas.drawPaint(imageTitlePaint);
                                    b = bmp;
                                }
                                // Exactly one bitmap is emitted before completion.
                                subscriber.onNext(b);
                                subscriber.onCompleted();
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    }
                }
            }).subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Bitmap>() {
                        @Override
                        public void onCompleted() {
                            // Both terminal callbacks unsubscribe this subscriber.
                            unsubscribe();
                        }

                        @Override
                        public void onError(Throwable e) {
                            unsubscribe();
                        }

                        @Override
                        public void onNext(Bitmap bitmap) {
                            // Reads the tag when the bitmap arrives and shows the caption when the
                            // Image has one.
                            final Image image = (Image) mImage.getTag();
                            if (image.getCaption() != null) {
                                mImageTitle.setVisibility(VISIBLE);
                                mImageTitle.setText(image.getCaption().getText());
                            }
                            // A matrix scales the bitmap to the view width and keeps it aligned at
                            // the top, and the layout height crops the rest. For example, a 1080
                            // px view and a 540 px bitmap give a scale of 2.
                            mImage.setScaleType(ImageView.ScaleType.MATRIX);
                            Matrix m = new Matrix();
                            if (bitmap != null) {
                                float scale = 1f * mImage.getWidth() / bitmap.getWidth();
                                m.preScale(scale, scale);
                            }
                            mImage.setImageMatrix(m);
                            mImage.setImageBitmap(bitmap);
                        }
                    });
        } else {
            // No usable top image, so the view stays hidden and getTopImageHeight reports 0.
            mImage.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds everything inside mText from mArticle: the annotation, one TextView per text line,
     * and inline images spread between them, then starts a background loader for those images.
     */
    private void refreshArticleText() {
        final int imageMaxWidth = getImageMaxWidth();

        try {
            // The old children are removed, so each call starts from an empty container.
            mProgressBar.setVisibility(View.GONE);
            mText.removeAllViews();
            List<String> data = mArticle.getTextLines();

            // Collects only the image views created in this pass; the loader below fills exactly
            // these.
            final List<ImageView> articleImages = new ArrayList<ImageView>(mArticleImageList.size());
            // Inline images are picked only once and only for non-preview articles, so a preview
            // shows no inline images.
            if (mInlineImages == null && !mArticle.isPreview()) {

                mInlineImages = new ArrayList<Image>(mArticleImageList.size());
                int maxHeight = getImageMaxHeight();

                for (Image image : mArticleImageList) {
                    // At most one image fewer than there are paragraphs, so every image has a
                    // paragraph before it. With a single paragraph the loop stops at the first
                    // pass with no inline images.
                    if (mInlineImages.size() >= data.size() - 1) {
                        break;
                    }
                    // An image goes inline when its height, scaled to the full width, stays under
                    // 90% of the visible height and it is taller than a quarter of its width. For
                    // example, with width 1080 and max height 1800, a 600x400 rect scales to 720
                    // (under 1620) and 400 > 150, so it goes inline; a 1000x200 rect fails because
                    // 200 is not above 250.
                    if (image.getRect().height * (1f * imageMaxWidth / image.getRect().width) < maxHeight * 0.9) {
                        if (image.getRect().height > image.getRect().width * 0.25) {
                            mInlineImages.add(image);
                        }
                    }
                }
                // Removes the chosen images from the list, so the image block below the text does
                // not repeat them.
                for (Image image : mInlineImages) {
                    mArticleImageList.remove(image);
                }
            }
            // The annotation, when it has text, goes first, with side and bottom margins and its
            // own background.
            if (mArticle.getAnnotation() != null && !TextUtils.isEmpty(mArticle.getAnnotation().getText())) {
                TextView textView = new TextView(mText.getContext());
                ArticleFontSizeManager.setTypographyAnnotation(textView);
                ArticleFontSizeManager.updateFontSize(null, null, null, textView);
                textView.setTextColor(Color.BLACK);
                textView.setText(mArticle.getAnnotation().getText());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(GlobalConfiguration.getDimensionSize(20), 0, GlobalConfiguration.getDimensionSize(20), GlobalConfiguration.getDimensionSize(20));
                textView.setLayoutParams(layoutParams);
                textView.setBackgroundResource(R.drawable.annotation_background);
                textView.setPadding(GlobalConfiguration.getDimensionSize(18), 0, 0, 0);
                mText.addView(textView);
            }

            // k is how many paragraphs fall into each slot, computed as lines / (inline images +
            // 1). After each paragraph, h = floor(item / k), and the next image is placed whenever
            // h passes imgIndex. For example, with 9 paragraphs and 2 images, k = 3: image 0
            // follows paragraph 3, image 1 follows paragraph 6, and after paragraph 9 no images
            // remain.
            float item = 0;
            float k = 0;
            int imgIndex = 0;
            if (mInlineImages != null && mInlineImages.size() > 0 && data.size() > 0) {
                k = 1f * data.size() / (mInlineImages.size() + 1);
            }
            for (final String s : data) {
                TextView textView = new TextView(mText.getContext(), null, R.style.TextAppearanceAppCompatBody1);
                ArticleFontSizeManager.setTypographyText(textView);
                ArticleFontSizeManager.updateFontSize(null, null, null, textView);
                textView.setText(s);
                textView.setPadding(GlobalConfiguration.getDimensionSize(20), 0, GlobalConfiguration.getDimensionSize(20), GlobalConfiguration.getDimensionSize(10));
                mText.addView(textView);
                item++;
                if (mInlineImages != null && mInlineImages.size() > 0 && k != 0) {
                    int h = (int) (item / k);
                    if (h > imgIndex && imgIndex < mInlineImages.size()) {
                        final Image image = mInlineImages.get(imgIndex);
                        imgIndex++;
                        ViewGroup imageSlot = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.article_flow_layout_text_image, mText, false);
                        ImageView imageView = (ImageView) imageSlot.findViewById(R.id.image);
                        // Width is the container width and height keeps the rect's aspect ratio,
                        // so the slot has its final size before any bitmap arrives.
                        FrameLayout.LayoutParams imgLayout = new FrameLayout.LayoutParams(imageMaxWidth, (int) (image.getRect().height * (1f * imageMaxWidth / image.getRect().width)));
                        imageView.setLayoutParams(imgLayout);
                        // The tag carries the Image, which the loader uses to render the file and
                        // which serves as the cache key.
                        imageView.setTag(image);
                        imageSlot.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onImageClick(image);
                            }
                        });

                        if (image.getCaption() != null && !TextUtils.isEmpty(image.getCaption().getText())) {
                            TextView imageTitle = (TextView) imageSlot.findViewById(R.id.imageTitle);
                            imageTitle.setVisibility(VISIBLE);
                            imageTitle.setText(image.getCaption().getText());
                        }
                        articleImages.add(imageView);
                        mText.addView(imageSlot);
                    }
                }
            }

            // The previous loader targets image views that were just removed, so it is cancelled
            // before a new one starts.
            if (mInlineImageLoader != null) {
                mInlineImageLoader.unsubscribe();
            }
            mInlineImageLoader = Observable.create(new Observable.OnSubscribe<Pair<ImageView, Bitmap>>() {
                @Override
                public void call(Subscriber<? super Pair<ImageView, Bitmap>> subscriber) {
                    if(subscriber.isUnsubscribed()){
                        subscriber.onCompleted();
                        return;
                    }

                    for(ImageView imageView : articleImages){
                        if(subscriber.isUnsubscribed()){
                            break;
                        }
                        Image image = (Image) imageView.getTag();
                        // Each file is rendered at the view's layout size. Missing or empty files
                        // are skipped, and cancellation is checked between the slow steps.
                        File imageFile = ArticleImageUtils.createImageBySize(mPdfController, image, imageView.getLayoutParams().width, imageView.getLayoutParams().height);

                        if(subscriber.isUnsubscribed()){
                            break;
                        }

                        if(imageFile == null || !imageFile.exists() || imageFile.length() <= 0){
                            continue;
                        }

                        Bitmap b = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                        if(subscriber.isUnsubscribed()){
                            break;
                        }

                        if (b != null) {
                            subscriber.onNext(new Pair<>(imageView, b));
                        }
                    }

                    subscriber.onCompleted();
                }
            })
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Pair<ImageView, Bitmap>>() {
                        @Override
                        public void call(Pair<ImageView, Bitmap> data) {
                            // Delivered on the main thread: the bitmap is cached for the gallery
                            // and then shown in its image view.
                            mImageCache.put((Image) data.first.getTag(), data.second);
                            data.first.setImageBitmap(data.second);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each header is shown only when its text is non-empty and hidden otherwise, so text from an
     * earlier article never remains visible.
     */
    private void refreshArticleHeaders() {
        if (mArticle.getTitle() != null && mArticle.getTitle().getText() != null && !TextUtils.isEmpty(mArticle.getTitle().getText())) {
            refreshTitle(mArticle);
            mTitle.setVisibility(View.VISIBLE);
        } else {
            mTitle.setVisibility(View.GONE);
        }
        if (mArticle.getSubtitle() != null && mArticle.getSubtitle().getText() != null
                && !TextUtils.isEmpty(mArticle.getSubtitle().getText())) {
            mSubTitle.setText(mArticle.getSubtitle().getText());
            mSubTitle.setVisibility(View.VISIBLE);
        } else {
            mSubTitle.setVisibility(View.GONE);
        }

        if (mArticle.getByline() != null && !TextUtils.isEmpty(mArticle.getByline().getText())) {
            mAuthor.setText(mArticle.getByline().getText());
            mAuthor.setVisibility(VISIBLE);
        } else {
            mAuthor.setVisibility(GONE);
        }
        if (mArticle.getCopyright() != null && !TextUtils.isEmpty(mArticle.getCopyright().getText())) {
            mCopyright.setText(mArticle.getCopyright().getText());
            mCopyright.setVisibility(View.VISIBLE);
        } else {
            mCopyright.setVisibility(View.GONE);
        }
    }

    protected void refreshTitle(Article article) {
        String title = mArticle.getTitle() != null ? mArticle.getTitle().getText() : "";
        if (article.getCommentsCount() > 0) {
            // The bubble scale is the title line height divided by DPI and by 20, so the bubble
            // follows the font size.
            Bitmap bmp = new CommentsBubble(article).getBitmap((1f * mTitle.getLineHeight()) / GlobalConfiguration.DPI / 20f);
            if (bmp != null) {
                SpannableString exclamationMark = new SpannableString(title + "\u00A0!");
                exclamationMark.setSpan(new ImageSpan(mTitle.getContext(), bmp, ImageSpan.ALIGN_BOTTOM), title.length() + 1, title.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                exclamationMark.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        mListener.addCommentsView();
                    }
                }, title.length() + 1, title.length() + 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                mTitle.setText(exclamationMark);
                // LinkMovementMethod is what delivers taps to the ClickableSpan that opens the
                // comments.
                mTitle.setMovementMethod(LinkMovementMethod.getInstance());
            }
        } else {
            mTitle.setText(title);
        }
    }

    private Service mService;
    private OrderHelper orderHelper;

    /**
     * Fetches the article by its long id and fills mArticle in place, so after showArticle (when
     * mOriginalArticle is the same object) the original gets the full content too. It then
     * rebuilds the headers and text and loads the block images.
     */
    public void getFullArticle() {
        mProgressBar.setVisibility(View.VISIBLE);
        ArticleUtils.getArticle(mService, String.valueOf(mArticle.getLongArticleId()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Article>() {
                    @Override
                    public void onCompleted() {
                        unsubscribe();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the spinner is hidden and the error message is shown in an
                        // alert.
                        mProgressBar.setVisibility(View.GONE);
                        GApp.sInstance.getUserNotification().createAlertDialog(getContext(), GApp.sInstance.getResources().getString(R.string.error_connection), e.getMessage()).show();
                    }

                    @Override
                    public void onNext(final Article article) {
                        unsubscribe();
                        mArticle.fillWith(article);
                        refreshArticleHeaders();
                        refreshArticleText();
                        mArticleImages.loadImages(mArticleImageList, mTopImage, mPdfController, getImageMaxWidth());
                    }
                });
    }

    /**
     * Requests the article translated into the given language and replaces only mArticle. The
     * disclaimer then names the target language in the user's locale; for example, "de" is shown
     * as German for an English locale.
     */
    @Override
    public void translate(final TranslationLanguages.Translation tr) {
        mListener.showProgressDialog(true);
        ArticleUtils.getTranslatedArticle(mService, String.valueOf(mArticle.getLongArticleId()), tr.name2ISO)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Article>() {
                    @Override
                    public void onCompleted() {
                        unsubscribe();
                        mListener.showProgressDialog(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        mListener.showProgressDialog(false);
                        GApp.sInstance.getUserNotification().createAlertDialog(getContext(), GApp.sInstance.getResources().getString(R.string.error_connection), e.getMessage()).show();
                    }

                    @Override
                    public void onNext(final Article article) {
                        unsubscribe();
                        mListener.showProgressDialog(false);

                        mArticle = article;
                        refreshArticleHeaders();
                        refreshArticleText();

                        mTranslationDisclaimer.setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.translated_into)).setText(GApp.sInstance.getString(R.string.translated_into, new Locale(tr.name2ISO).getDisplayLanguage(Locale.getDefault())));
                    }
                });
    }

    private int getStatusBarHeight() {
        return GlobalConfiguration.getStatusBarHeight();
    }

    @Override
    public void updateView() {
        // showArticle sets mOriginalArticle to the current, possibly translated, article, so the
        // saved original is put back afterwards.
        Article original = mOriginalArticle;
        showArticle(mArticle, mService, mImageUrl, mTopImage);
        mOriginalArticle = original;
    }

    /**
     * Opens a full-screen dialog gallery over all of the article's images, starting at the clicked
     * one. The gallery shares the inline bitmap cache and is cleared when the dialog is dismissed.
     */
    private void onImageClick(Image image) {
        if (image == null) {
            return;
        }

        Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar);
        final ArticleGallery gallery = new ArticleGallery(getContext(), null);
        dialog.setContentView(gallery);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                gallery.clear();
            }
        });

        gallery.showImages(mArticle.getImages(), image, mImageCache, mPdfController);
        dialog.show();
    }

    public void dismissDown() {
        // The target is one view height below, counted from where the scroll view already sits.
        // For example, a height of 1800 and a translation of 100 give 1700; dismissUp gives -1700
        // in the same case.
        float y = getHeight() - mScrollView.getTranslationY();
        dismiss(y);
    }

    public void dismissUp() {
        float y = -getHeight() + mScrollView.getTranslationY();
        dismiss(y);
    }

    /**
     * Fades the backdrop and slides the content together over 350 ms. At the end the view removes
     * itself from its parent, which, while that parent is attached, leads to onDetachedFromWindow
     * and its cleanup.
     */
    private void dismiss(float y) {
        ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(mDetailsTint, "alpha", 1f, 0f);
        fadeAnim.setDuration(350).setInterpolator(new LinearInterpolator());

        ObjectAnimator scrollAnim = ObjectAnimator.ofFloat(mScrollView, "translationY", mScrollView.getTranslationY(), y);
        scrollAnim.setDuration(350).setInterpolator(new AccelerateInterpolator());
        scrollAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (getParent() != null) {
                    ((ViewGroup) getParent()).removeView(ArticleDetailsView.this);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

        });

        AnimatorSet animSet = new AnimatorSet();
        animSet.play(scrollAnim).with(fadeAnim);
        animSet.start();
    }

    public void show() {
        ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(mDetailsTint, "alpha", 0f, 1f);
        fadeAnim.setDuration(350).setInterpolator(new LinearInterpolator());
        // Before the first layout the height is 0, so the display height is used as the starting
        // offset.
        int h = getHeight() == 0 ? ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight() : getHeight();
        ObjectAnimator scrollAnim = ObjectAnimator.ofFloat(mScrollView, "translationY", h, 0);
        scrollAnim.setDuration(350).setInterpolator(new AccelerateDecelerateInterpolator());

        AnimatorSet animSet = new AnimatorSet();
        animSet.play(scrollAnim).with(fadeAnim);
        animSet.start();
        // Seeds the furthest-scroll value with the start height and starts the reading timer when
        // the view appears.
        mReadingMapMaxScroll = h;
        mReadingMapHelper.startReadingMapPlayingTime();
    }

    public void readingStatStartStop(boolean isStart) {
        mReadingMapHelper.readingStatStartStop(isStart);
    }

    public AddCommentViewFlow initAddCommentView(Comment comment, int position) {
        // Works only after showArticle has built a comments thread, which needs an issue and a
        // network connection; otherwise mCommentsView is null.
        return mCommentsView.initAddCommentView(comment, position);
    }

    /**
     * Must be set before any user interaction, because the toolbar, tools, comments and translate
     * callbacks all call mListener.
     */
    public void setListener(ArticleDetailsView.Listener listener) {
        mListener = listener;
    }

    /**
     * Callbacks the host supplies for actions this view cannot perform itself, such as menus,
     * navigation, the comment editor and the progress dialog.
     */
    public interface Listener {
        void longPress(int x, int y, View anchor);

        void showPageView();

        void listen();

        void addCommentsView();

        void hideAddCommentView();

        void onScrollChanged(int x, int y);

        void showUserProfile(SearchDbAdapter.SearchParams searchParams);

        void showOpinion(String opinionId);

        void requestPickPhoto();

        void showBookmarkDialog();

        void showAddCommentView(final Comment comment, final int position);

        void showProgressDialog(boolean show);
    }

}
