/*
 * Draws one newspaper page and owns its state: the current Page, its preview bitmaps and page
 * index, and the tappable regions (highlights and comment bubbles) built from the page layout.
 * setPage swaps pages through recycle, which nulls the region collections so addHighlights and
 * addCommentBubbles rebuild them for the new page. The protected drawHighlights and
 * drawCommentBubbles paint only regions that pass canDrawItem and lie on screen, and mark the
 * region selected by selectNextActiveRegion's key handling. getPreviewBitmaps loads and can merge
 * the background and foreground previews, and needDrawProgressBar decides when a spinner is needed
 * instead.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.View;

import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.NewspaperView;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.graphics.PageBitmapLoader;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.LayoutRect;
import com.evsanor.pressreader.android.core.layout.Link;
import com.evsanor.pressreader.android.core.layout.MediaContent;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.layout.TextBlock;
import com.evsanor.pressreader.android.core.utils.KeyCodes;

import ep.odyssey.PdfDocumentController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class BasePageDisplay {

    /**
     * Screen-space rects of the highlights painted by the last drawHighlights call;
     * getArticleRectList returns this same list object, which is cleared and refilled on each such
     * call.
     */
    private final List<RectF> mArticleRectList = new ArrayList<>();
    /**
     * Null means not built yet: addHighlights fills it only while null and recycle sets it back.
     * Item types used here are 0 for article titles, 1 for links and 3 for media.
     */
    public List<HighlightItem> mHighlightItems;

    public ConcurrentLinkedQueue<CommentsBubble> mCommentsBubbles;

    protected volatile float mPreviewScale = 1.0f;

    public Page mPage;

    protected PageIndex mPageIndex;

    protected volatile Bitmap mPreviewFg;
    protected volatile Bitmap mPreviewBg;
    /**
     * True if the service of the current page is an offline server.
     */
    private boolean mIsOfflineServer;
    private PageDisplayActiveRegion mSelectedActiveRegion;

    /**
     * The expression reduces to: the full-screen highlight setting is on, or the action bar is
     * showing, or the region is neither a comments bubble nor a type-0 highlight. Example: with
     * the setting off and the action bar hidden, a type-1 link highlight is still drawn, but title
     * highlights and bubbles are not. A NullPointerException, such as from a missing action bar,
     * yields false.
     */
    static boolean canDrawItem(BaseActivity activity, PageDisplayActiveRegion activeRegion) {
        try {
            return !(!(GApp.sInstance.getUserSettings().getShowHighlightFullScreen()
                    || activity.getSupportActionBar().isShowing())) || !((activeRegion instanceof CommentsBubble)
                    || ((activeRegion instanceof HighlightItem)
                    && ((HighlightItem) activeRegion).getType() == 0
            ));
        } catch (NullPointerException e) {
            return false;
        }
    }

    public abstract void preloadBitmap(BaseRenderView.TileState tile);

    public PageDisplayActiveRegion getSelectedActiveRegion() {
        return mSelectedActiveRegion;
    }

    public void setSelectedActiveRegion(PageDisplayActiveRegion selectedActiveRegion) {
        mSelectedActiveRegion = selectedActiveRegion;
    }

    public List<RectF> getArticleRectList() {
        return mArticleRectList;
    }

    public abstract NewspaperView getActivity();

    public abstract boolean hasAnythingToDraw();

    /**
     * Builds the list once per page; later calls change nothing until recycle. A page with no
     * articles, links or media still ends with an empty non-null list, so the page is not scanned
     * again.
     */
    public void addHighlights() {
        if (mHighlightItems == null && mPage != null) {
            // Offline availability and, further down, network state are sampled only when the list
            // is built; a later change does not alter the regions until the page is recycled.
            final boolean isOffline = GApp.sInstance.getServiceReachability().isOfflineAvailable();
            mHighlightItems = new ArrayList<>();

            if (mPage.getArticles() == null || mPage.getArticles().size() <= 0) {
                // no attached articles -- do not draw text highlights
                if (mPage.getLinks() == null || mPage.getLinks().size() <= 0) {
                    // no attached link regions -- do not draw link highlights
                    if (mPage.getMediaContent() == null || mPage.getMediaContent().size() <= 0) {
                        // no attached media content -- do not draw media highlights
                        return;
                    }
                }
            }

            if (mPage.getArticles() != null) {
                for (Article article : mPage.getArticles()) {
                    // Each title rect becomes its own type-0 item, so one article can own several
                    // regions; its page and article links become type-1 items.
                    TextBlock title = article.getTitle(false);
                    if (title != null) {
                        List<LayoutRect> rects = title.getRects();

                        if (rects != null && rects.size() > 0) {

                            // add regions
                            for (LayoutRect rect : rects) {
                                mHighlightItems.add(new HighlightItem(new RectF(rect.getRect()), 0, article));
                            }
                        }
                    }

                    // attach linked page
                    if (article.getPageLinkTo() != null) {
                        if (article.getPageLinkTo().getRect() != null) {
                            mHighlightItems.add(new HighlightItem(article.getPageLinkTo().getRect().getRectF(1.0f), 1, article.getPageLinkTo()));
                        }
                    }

                    // attach link from another article
                    if (article.getArticleLinkFrom() != null) {
                        if (article.getArticleLinkFrom().getRect() != null) {
                            mHighlightItems.add(new HighlightItem(article.getArticleLinkFrom().getRect().getRectF(1.0f), 1, article.getArticleLinkFrom()));
                        }
                    }

                    // attach link to another article
                    if (article.getArticleLinkTo() != null) {
                        if (article.getArticleLinkTo().getRect() != null) {
                            mHighlightItems.add(new HighlightItem(article.getArticleLinkTo().getRect().getRectF(1.0f), 1, article.getArticleLinkTo()));
                        }
                    }
                }
            }

            // Add link regions
            List<Link> links = mPage.getLinks();

            if (links != null && links.size() > 0) {
                for (Link link : links) {

                    // Skip email, phone and url links when offline is available
                    if (isOffline && (link.getType().equalsIgnoreCase("Phone") || link.getType().equalsIgnoreCase("Email") || link.getType().equalsIgnoreCase("Url"))) {
                        continue;
                    }

                    // Skip phone links on devices without telephony
                    if (link.getType().equalsIgnoreCase("Phone") && !GlobalConfiguration.HAS_FEATURE_TELEPHONY) {
                        continue;
                    }

                    List<LayoutRect> rects = link.getRects();

                    if (rects != null && rects.size() > 0) {

                        // add regions
                        for (LayoutRect rect : rects) {
                            mHighlightItems.add(new HighlightItem(new RectF(rect.getRect()), 1, link));
                        }
                    }
                }
            }

            // Media regions are added only if the network is up when the list is built.
            if (NetworkConnectionManager.isNetworkAvailable()) {
                List<MediaContent> mediaContentList = mPage.getMediaContent();
                if (mediaContentList != null) {
                    for (MediaContent item : mediaContentList) {
                        mHighlightItems.add(new HighlightItem(new RectF(item.getLayout().getRect()), 3, item));
                    }
                }
            }
        }
    }

    public void addCommentBubbles() {
        // The queue is always replaced first, so any early return leaves an empty queue rather
        // than the previous page's bubbles. A bubble requires comments on the article and a
        // non-null first title rect.
        mCommentsBubbles = new ConcurrentLinkedQueue<>();
        if (mPage == null || !GApp.sInstance.getAppConfiguration().isCommentsEnabled()) {
            return;
        }

        if (mPage.getArticles() == null || mPage.getArticles().size() <= 0) {
            // no attached articles -- no comment bubbles
            return;
        }

        for (Article article : mPage.getArticles()) {
            TextBlock title = article.getTitle(false);
            if (article.getCommentsCount() > 0
                    && title != null
                    && title.getRects() != null
                    && !title.getRects().isEmpty()
                    && title.getRects().get(0) != null) {
                mCommentsBubbles.add(new CommentsBubble(article));
            }
        }
    }

    protected void setPage(Page page) {
        // Do not recycle if page did not change and previews are loaded
        if (mPage == page) {
            if (mPreviewBg != null || mPreviewFg != null) {
                return;
            }
        }

        // The same page without previews also lands here and is rebuilt. recycle nulls mPage, so
        // the assignment must come after it.
        recycle();
        mPage = page;

        // check whether the service of the page is an offline server
        if (mPage == null || mPage.getLayout() == null || mPage.getLayout().getMyLibraryItem() == null) {
            mIsOfflineServer = false;
        } else {
            // The flag feeds needDrawProgressBar; an unknown service name counts as not offline.
            Service service = ServiceManager.getByName(mPage.getLayout().getMyLibraryItem().getServiceName());
            mIsOfflineServer = service != null && service.isOffline();
        }
    }

    /**
     * Frees both preview bitmaps and the page index, and nulls the region collections so the add
     * methods rebuild them for the next page. The selection is cleared as well, because it points
     * at an item of the old list.
     */
    public void recycle() {
        if (mPageIndex != null) {
            mPageIndex.recycle();
        }
        mSelectedActiveRegion = null;
        if (mPreviewBg != null) {
            mPreviewBg.recycle();
            mPreviewBg = null;
        }
        if (mPreviewFg != null) {
            mPreviewFg.recycle();
            mPreviewFg = null;
        }
        if (mHighlightItems != null) {
            mHighlightItems.clear();
            mHighlightItems = null;
        }
        if (mCommentsBubbles != null) {
            mCommentsBubbles.clear();
            mCommentsBubbles = null;
        }
        mPage = null;
    }

    abstract void draw(Canvas canvas, float pageLeft, float pageTop, float scale, boolean isUiVisible);

    /**
     * The output list is cleared first, so it holds only this frame's rects even when nothing is
     * drawn or the page is missing.
     */
    private void drawPageDisplayActiveRegion(Collection<? extends PageDisplayActiveRegion> pageDisplayActiveRegionCollection,
                                             Canvas canvas, float pageLeft, float pageTop, float scale, List<RectF> rectFList) {
        if (rectFList != null) {
            rectFList.clear();
        }

        if (pageDisplayActiveRegionCollection == null || pageDisplayActiveRegionCollection.isEmpty()) {
            return;
        }

        if (mPage == null) {
            return;
        }

        // calculate rect points for drawing.
        final float x = pageLeft + mPage.getRect().x * scale;
        final float y = pageTop + mPage.getRect().y * scale;

        // x and y are the page's top-left on the canvas; shifting the canvas bounds by their
        // negation gives the visible area relative to the page. Example: a 1000x800 canvas with x
        // 200 and y -100 gives a visible rect from (-200, 100) to (800, 900).
        final RectF visibleRect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        visibleRect.offset(-x, -y);
        for (PageDisplayActiveRegion pageDisplayActiveRegion : pageDisplayActiveRegionCollection) {
            // Regions hidden by canDrawItem or outside the visible area are skipped. The selected
            // one is found by equals and drawn as selected, and only non-null returned rects are
            // recorded.
            if (canDrawItem(getActivity(), pageDisplayActiveRegion) &&
                    pageDisplayActiveRegion.intersects(visibleRect, scale)) {
                final boolean selected = pageDisplayActiveRegion.equals(mSelectedActiveRegion);
                final RectF rectF = pageDisplayActiveRegion.draw(canvas, x, y, scale, selected);
                if (rectFList != null && rectF != null) {
                    rectFList.add(rectF);
                }
            }
        }
    }

    /**
     * Highlight rects are recorded into mArticleRectList; comment bubbles are drawn without
     * recording.
     */
    protected void drawHighlights(Canvas canvas, float pageLeft, float pageTop, float scale) {
        drawPageDisplayActiveRegion(mHighlightItems, canvas,
                pageLeft, pageTop, scale,
                mArticleRectList);
    }

    protected void drawCommentBubbles(Canvas canvas, float pageLeft, float pageTop, float scale) {
        drawPageDisplayActiveRegion(mCommentsBubbles, canvas,
                pageLeft, pageTop, scale,
                null);
    }

    /**
     * Returns true when the key changed the selection. Enter or D-pad center toggles: with no
     * selection it picks the highlight nearest the touch point; with a selection it clears it.
     * Escape clears an existing selection, and direction keys move an existing selection.
     */
    public boolean selectNextActiveRegion(final View parentView, final KeyEvent event, final PointF touchLocation, final float newScale) {
        if (mPage == null) {
            return false;
        }
        if (mHighlightItems == null || mHighlightItems.isEmpty()) {
            return false;
        }
        int keyCode = KeyCodes.getKeyCode(event);
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            HighlightNavigator searcher = new HighlightNavigator(mHighlightItems);
            if (mSelectedActiveRegion == null) {
                List<LayoutRect> articleList = new ArrayList<>();
                for (PageDisplayActiveRegion activeRect : mHighlightItems) {
                    articleList.add(new LayoutRect(activeRect.getRect()));
                }
                LayoutRect nearest;
                // A touch point of exactly (0, 0) is treated as no touch, so the first highlight
                // is used.
                if (touchLocation.x == 0 && touchLocation.y == 0) {
                    nearest = new LayoutRect(searcher.getFirstHighlight().getRect());
                } else {
                    nearest = mPage.getNearLayout(parentView, articleList, newScale, touchLocation.x, touchLocation.y);
                }
                if (nearest == null) {
                    return false;
                }
                // The nearest LayoutRect is mapped back to its item by comparing edges after
                // truncating the item's float rect to int; if none matches, the first highlight is
                // chosen.
                for (PageDisplayActiveRegion activeRect : mHighlightItems) {
                    Rect r1 = nearest.getRect();
                    RectF r2 = activeRect.getRect();
                    if (r1.left == (int) r2.left && r1.top == (int) r2.top &&
                            r1.right == (int) r2.right && r1.bottom == (int) r2.bottom) {
                        mSelectedActiveRegion = activeRect;
                        break;
                    }
                }
                if (mSelectedActiveRegion == null) {
                    mSelectedActiveRegion = searcher.getFirstHighlight();
                }
                setSelectedActiveRegion(mSelectedActiveRegion);
                return true;
            } else {
                mSelectedActiveRegion = null;
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            if (mSelectedActiveRegion != null) {
                mSelectedActiveRegion = null;
                return true;
            }
        } else if (mSelectedActiveRegion == null) {
            return false;
        }
        // Reached by Escape with nothing selected, where no case matches and false is returned, or
        // by another key while a selection exists. Each direction key asks a fresh navigator for
        // the next item in that direction from the current one.
        PageDisplayActiveRegion pageDisplayActiveRegion = null;
        switch (KeyCodes.getKeyCode(event)) {
            case KeyEvent.KEYCODE_DPAD_UP:
                pageDisplayActiveRegion = new HighlightNavigator(mHighlightItems).searchNext(mSelectedActiveRegion, false, false, true, false);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                pageDisplayActiveRegion = new HighlightNavigator(mHighlightItems).searchNext(mSelectedActiveRegion, false, true, false, false);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                pageDisplayActiveRegion = new HighlightNavigator(mHighlightItems).searchNext(mSelectedActiveRegion, true, false, false, false);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                pageDisplayActiveRegion = new HighlightNavigator(mHighlightItems).searchNext(mSelectedActiveRegion, false, false, false, true);
                break;
        }
        // If there is no item in that direction, the current selection stays as it was.
        if (pageDisplayActiveRegion == null) {
            return false;
        }
        setSelectedActiveRegion(pageDisplayActiveRegion);
        return true;
    }

    /**
     * Requires mPage with a layout and library item. Slot 0 holds the background and slot 1 the
     * foreground; without merging, the array is returned as loaded. When merging, the background
     * is converted to RGB_565 (two bytes per pixel, no alpha). The foreground is then drawn over
     * it, scaled to the background width, and freed, leaving slot 1 null. Example: a 1200-wide
     * background and a 600-wide foreground give a scale of 2.0 on both axes.
     */
    protected Bitmap[] getPreviewBitmaps(int number) {
        Bitmap[] bitmap = PageBitmapLoader.loadPurgeableBitmaps(mPage.getLayout().getMyLibraryItem().getPagesFile(), number, isMergePreloadedImages());
        if (isMergePreloadedImages()) {
            try {
                if (bitmap[0] != null && bitmap[0].getConfig() != Bitmap.Config.RGB_565) {
                    // convert the background to RGB_565
                    Bitmap bg = Bitmap.createBitmap(bitmap[0].getWidth(), bitmap[0].getHeight(), Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(bg);
                    Paint paint = new Paint();
                    paint.setColor(Color.BLACK);
                    canvas.drawBitmap(bitmap[0], 0, 0, paint);
                    //replace only if conversion is completed
                    bitmap[0].recycle();
                    bitmap[0] = bg;
                }

                if (bitmap[0] != null && bitmap[1] != null) {
                    // draw the foreground, scaled to the background width, onto the background
                    Canvas canvas = new Canvas(bitmap[0] != null ? bitmap[0] : bitmap[1]);
                    Matrix m = new Matrix();
                    if (bitmap[0].getWidth() != bitmap[1].getWidth()) {
                        float scale = (float) bitmap[0].getWidth() / bitmap[1].getWidth();
                        m.postScale(scale, scale);
                    }
                    canvas.drawBitmap(bitmap[1], m, new Paint());
                    bitmap[1].recycle();
                    bitmap[1] = null;
                } else if (bitmap[1] != null && bitmap[1].getConfig() != Bitmap.Config.RGB_565) {
                    // convert the foreground to RGB_565
                    Bitmap fg = Bitmap.createBitmap(bitmap[1].getWidth(), bitmap[1].getHeight(), Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(fg);
                    Paint paint = new Paint();
                    paint.setColor(Color.BLACK);
                    canvas.drawBitmap(bitmap[1], 0, 0, paint);
                    //replace fg
                    bitmap[1].recycle();
                    bitmap[1] = fg;
                }
            } catch (OutOfMemoryError ignore) {
            }
        }

        return bitmap;
    }

    protected abstract boolean isMergePreloadedImages();

    /**
     * True when there is no page or nothing to draw. Otherwise it is true only for an
     * offline-server page whose PDF page is not yet downloaded, and a null controller gives false.
     */
    public boolean needDrawProgressBar(PdfDocumentController pdfDocumentController) {
        if (mPage == null || !hasAnythingToDraw()) {
            //no previews available
            return true;
        }
        return mIsOfflineServer && pdfDocumentController != null && !pdfDocumentController.isDownloadedPage(mPage.getNumber());
    }
}
