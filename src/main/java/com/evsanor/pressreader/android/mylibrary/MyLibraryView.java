/*
 * A library tile that extends NewspaperItemView. buildItem turns the group's item into title
 * lines, a date format and list-mode extras, then hands them to buildItemInternal. The overridden
 * drawing hooks choose overlays from the item's state: tint, download button, progress bar, lock,
 * new label and advertisement bag images. Nearly every hook reads the group through
 * getMyLibraryGroupItem without a null check, so they assume mParams already holds
 * MyLibraryThumbnailParams. needDrawSelectedInEditMode also needs the controller that buildItem
 * stores.
 */
package com.evsanor.pressreader.android.mylibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.advertisement.AdvertisementPlasticBag.StretchingEnum;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.localstore.NewspaperItemView;
import com.evsanor.pressreader.android.localstore.NewspapersBaseAdapter.ViewMode;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyLibraryView extends NewspaperItemView {

    /**
     * Set only by buildItem; needDrawSelectedInEditMode dereferences it, so it stays null until
     * buildItem has run.
     */
    private MyLibraryController mMyLibraryController;

    public MyLibraryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setShowFreeIcon(false);
        setIsMyLibrary(true);
    }

    @Override
    protected void loadImage(ImageLoaderManager imageLoader, ImageLoaderManager.NewspapersThumbnailParams params) {
        // The cast means any params object other than MyLibraryThumbnailParams fails here with a
        // ClassCastException.
        imageLoader.loadMyLibraryThumbnail(this, (ImageLoaderManager.MyLibraryThumbnailParams) params);
    }

    public void buildItem(int width, int height, ImageLoaderManager.MyLibraryThumbnailParams params,
                          MyLibraryController controller, ViewMode viewMode, MyLibraryFilter filterMode) {

        // Smart is enabled only when the item both enables it and has a smart layout, but it is
        // visible whenever the item enables it, so an item without a layout shows a disabled smart
        // control.
        setSmartEnabled(params.group.item.getEnableSmart() && params.group.item.hasSmartLayout());
        setSmartVisible(params.group.item.getEnableSmart());

        mMyLibraryController = controller;
        Date date = params.group.item.getIssueDate();
        params.issueDate = date;

        // A non-empty cid in the filter counts as search mode, which rearranges the two title
        // lines below.
        boolean isSearch = !TextUtils.isEmpty(filterMode.cid);
        String titleText = params.group.item.getTitle();
        String dateText = "";

        // Schedules with a full date use mFormatter, or mFormatterSmall in GridSmall; any other
        // schedule uses mFormatterNoDate in every view mode.
        SimpleDateFormat fmt = mFormatter;
        if (Newspaper.showFullDate(params.group.item.getSchedule())) {
            if (viewMode.equals(ViewMode.GridSmall)) {
                fmt = mFormatterSmall;
            }
        } else {
            fmt = mFormatterNoDate;
        }
        setDateFormatCurrent(fmt);
        // A null issue date yields a single space instead of formatted text.
        if (params.issueDate == null) {
            dateText = " ";
        } else {
            dateText = fmt.format(params.issueDate);
        }

        mCid = params.group.item.getCid();
        String titleText2 = dateText;
        // Size text is shown only in edit mode and never in GridSmall; otherwise the empty string
        // is passed on as additionalInfo.size.
        String sizeText = controller.isEditMode() && viewMode != ViewMode.GridSmall? params.group.item.getSizeFormatted(): "";
        // In search mode GridSmall drops the title and keeps the date as the second line; other
        // modes move the date to the first line with a space below. Outside search the lines are
        // title, then date.
        if(isSearch) {
            if(viewMode.equals(ViewMode.GridSmall)) {
                titleText = "";
            } else {
                titleText = dateText;
                titleText2 = " ";
            }
        } else {
            titleText2 = dateText;
        }

        AdditionalInfo additionalInfo = new AdditionalInfo();

        // Country, language and page count are filled only in List mode; other modes leave those
        // AdditionalInfo fields untouched. Pages appear only for a positive count, e.g. 48 is
        // formatted through count_pages with "48".
        if(viewMode.equals(ViewMode.List)) {
            if (!TextUtils.isEmpty(params.group.item.getCountry())) {
                additionalInfo.country = params.group.item.getCountry();
            }
            if (!TextUtils.isEmpty(params.group.item.getLanguage())) {
                additionalInfo.language = params.group.item.getLanguage();
            }
            int pagesCount = params.group.item.getPagesCount();
            if (pagesCount > 0) {
                additionalInfo.pages = GApp.sInstance.getString(
                        R.string.count_pages, String.valueOf(pagesCount));
            }
        }

        additionalInfo.size = sizeText;

        buildItemInternal(width,
                height,
                controller.getImageLoader(),
                params,
                false,
                viewMode,
                titleText,
                titleText2,
                0,
                additionalInfo
        );
    }

    @Override
    public MyLibraryGroup getMyLibraryGroupItem() {
        // Returns null before any params are set; most callers below dereference the result
        // directly.
        return mParams == null? null : ((ImageLoaderManager.MyLibraryThumbnailParams) mParams).group;
    }

    @Override
    protected void drawNewLabel(Canvas canvas, Rect drawableRect) {
        // The custom unread bag replaces the base new label only once a cover bitmap exists; until
        // then the base label is drawn.
        if (mBitmap != null && useCustomUnreadBag()) {
            drawAdvertisementPlasticBag(canvas, drawableRect, getMyLibraryGroupItem().item.getAdvertisementUnreadBag().getAbsolutePath());

        } else {
            super.drawNewLabel(canvas, drawableRect);
        }
    }

    protected boolean isShowAdvertisement() {
        return getMyLibraryGroupItem().item.getAdvertisementPlasticBag() != null;
    }

    /**
     * Needs both a configured advertisement plastic bag and an unread-bag file that exists on
     * disk.
     */
    protected boolean useCustomUnreadBag() {
        File file = getMyLibraryGroupItem().item.getAdvertisementUnreadBag();
        return isShowAdvertisement() && file != null && file.exists();
    }

    @Override
    protected boolean needDrawPlasticBag() {
        // Turns off the base plastic bag whenever the custom unread bag applies, so the two are
        // never both drawn.
        return !useCustomUnreadBag();
    }

    /**
     * Loads the image from the file on every call. A file that fails to decode, or a non-bitmap
     * drawable in newsstand mode, raises an exception here that is caught and printed, and nothing
     * is drawn.
     */
    protected void drawAdvertisementPlasticBag(Canvas canvas, Rect drawableRect, String path) {
        try {
            Drawable unreadBag = Drawable.createFromPath(path);
            // Outside newsstand the bag is drawn one dimension unit beyond every edge of the rect.
            int px = GlobalConfiguration.getDimensionSize(1);
            if(isNewstandViewMode()) {
                StretchingEnum stretching = getMyLibraryGroupItem().item.getAdvertisementPlasticBag().getNewstandStretching();
                // Position indexes a 3x3 grid row by row: position % 3 picks left, center or
                // right, and position / 3 picks top, middle or bottom. Any other value leaves the
                // bag at the top-left corner.
                int position = getMyLibraryGroupItem().item.getAdvertisementPlasticBag().getNewstandBagPosition();
                BitmapDrawable icon = (BitmapDrawable) unreadBag;

                // FULL_SIZE stretches both axes, while WIDTH or HEIGHT stretch one; an unstretched
                // axis uses the bitmap's own size.
                boolean widthStretch = stretching == StretchingEnum.WIDTH || stretching == StretchingEnum.FULL_SIZE;
                boolean heightStretch = stretching == StretchingEnum.HEIGHT || stretching == StretchingEnum.FULL_SIZE;

                int left = drawableRect.left;
                int top = drawableRect.top;
                int right = widthStretch ? drawableRect.right : left + icon.getBitmap().getWidth();
                int bottom = heightStretch ? drawableRect.bottom : top + icon.getBitmap().getHeight();

                if(!widthStretch) {
                    // With rect left 0, right 300 and a bitmap 100 wide, right alignment gives
                    // 200..300; center gives w2 = (300 - 100) / 2 = 100, so 100..200.
                    if(position == 2 || position == 5 || position == 8) { //right
                        int w = right - drawableRect.left;
                        left = drawableRect.right - w;
                        right = left + w;
                    } else if(position == 1 || position == 4 || position == 7) { //center
                        int w2 = (drawableRect.right - right) / 2;
                        left = left + w2;
                        right = right + w2;
                    }
                }

                if(!heightStretch) {
                    // Same placement on the vertical axis: bottom alignment keeps the height h,
                    // and middle shifts by half the free space.
                    if(position == 6 || position == 7 || position == 8) { //bottom
                        int h = bottom - drawableRect.top;
                        top = drawableRect.bottom - h;
                        bottom = top + h;
                    } else if(position == 3 || position == 4 || position == 5) { //middle
                        int h2 = (drawableRect.bottom - bottom) / 2;
                        top = top + h2;
                        bottom = bottom + h2;
                    }
                }

                unreadBag.setBounds(left, top, right, bottom);

            } else {
                unreadBag.setBounds(drawableRect.left - px, drawableRect.top - px, drawableRect.right + px, drawableRect.bottom + px);
            }
            unreadBag.draw(canvas);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void drawAdditionalLayer(Canvas canvas, Rect rect) {
        // The base layer is drawn first, so the advertisement bag lands on top of it.
        super.drawAdditionalLayer(canvas, rect);
        MyLibraryGroup group = getMyLibraryGroupItem();
        // The plain advertisement bag is drawn only when neither the tint nor the new label
        // applies, since those states draw their own overlays.
        if (!needDrawTintLayer(group) && !needDrawNewLabel()) {
            // The flag passed in selects between the newsstand bag file and the bag file used by
            // the other view modes.
            File advertisement = getMyLibraryGroupItem().item.getAdvertisementBag(isNewstandViewMode());
            if (isShowAdvertisement() && advertisement != null && advertisement.exists()) {
                drawAdvertisementPlasticBag(canvas, rect, advertisement.getAbsolutePath());
            }
        }
    }

    @Override
    protected boolean needDrawNewLabel() {
        return getMyLibraryGroupItem().item.needShowNewLabel();
    }

    @Override
    protected boolean needDrawLocked() {
        // The lock overlay marks items flagged to be kept from cleanup.
        return getMyLibraryGroupItem().item.isPreventCleanup();
    }

    @Override
    protected boolean needDrawSelectedInEditMode() {
        // Needs mMyLibraryController to be non-null, so it must not be called before buildItem.
        return mMyLibraryController.isEditMode() && getMyLibraryGroupItem().isSelected;
    }

    @Override
    protected void drawTint(Canvas canvas, Rect drawableRect) {
        MyLibraryGroup group = getMyLibraryGroupItem();

        // A tile selected in edit mode gets no tint and no advice bag.
        if(needDrawSelectedInEditMode()) {
            return;
        }

        if (needDrawTintLayer(group)) {
            // In newsstand mode a tile with no cover yet skips the tint and the advice bag
            // entirely.
            if(mBitmap == null && mViewMode.equals(ViewMode.Newsstand))
                return;

            canvas.drawRect(drawableRect, PAINT_TINT);
            File advertisement = getMyLibraryGroupItem().item.getAdvertisementAdviceBag();
            if (isShowAdvertisement() && advertisement != null && advertisement.exists()) {
                drawAdvertisementPlasticBag(canvas, drawableRect, advertisement.getAbsolutePath());
            }
        }
    }

    private boolean needDrawTintLayer(MyLibraryGroup group) {
        // Tinted when the item is not semi-ready, or is advice, virtual or paused.
        return !group.item.isSemiReady() || group.item.isAdvice() || group.item.isVirtual() || group.item.isPaused();
    }

    private boolean isNewstandViewMode() {
        return mViewMode == ViewMode.Newsstand;
    }

    @Override
    protected boolean needDrawDownloadButton() {
        MyLibraryGroup group = getMyLibraryGroupItem();
        // Shown for items that are not ready and are advice or paused. drawDownloadButton still
        // returns early unless the item is advice or virtual.
        return !group.item.isReady() && (group.item.isAdvice() || group.item.isPaused());
    }

    @Override
    protected void drawDownloadButton(Canvas canvas, Rect drawableRect) {
        MyLibraryGroup group = getMyLibraryGroupItem();
        if (!group.item.isAdvice() && !group.item.isVirtual()) {
            return;
        }

        // The horizontal center comes from the data rect, except in List mode, which uses the
        // drawable rect; the vertical center always comes from the drawable rect.
        Rect dataRect = getDataRect();
        if (ViewMode.List.equals(mViewMode)) {
            dataRect = new Rect(drawableRect);
        }
        int xCircle = (int) (dataRect.left + dataRect.width() / 2F);
        int xSize = sDrawableDownload.getIntrinsicWidth();
        int ySize = sDrawableDownload.getIntrinsicHeight();

        // The icon is scaled to 60% in Grid and GridHorizontal and to 50% in GridSmall and List,
        // and keeps full size in Newsstand. Compound assignment truncates, e.g. 48 * 0.6 = 28.8
        // becomes 28.
        if (ViewMode.Grid.equals(mViewMode) || ViewMode.GridHorizontal.equals(mViewMode)) {
            xSize *= 0.6f;
            ySize *= 0.6f;
        } else if (ViewMode.GridSmall.equals(mViewMode) || ViewMode.List.equals(mViewMode)) {
            xSize *= 0.5f;
            ySize *= 0.5f;
        }

        int left = (int) (xCircle - xSize / 2F);
        int top = (int) (drawableRect.centerY() - ySize / 2F);
        Rect downloadRect = new Rect(left, top, left + xSize, top + ySize);

        // The margin both pads the circle's radius and sets the minimum gap above the progress
        // bar: 5 dp, or 20 dp for newsstand on tablets.
        float margin = 5 * GlobalConfiguration.DPI;
        if (GlobalConfiguration.isTablet() && mViewMode.equals(ViewMode.Newsstand)) {
            margin = 20 * GlobalConfiguration.DPI;
        }

        // The bar's position is taken from getDataRect rather than drawableRect, then raised by 2
        // dp.
        float progressTop = getProgressRect(getDataRect()).top - (2 * GlobalConfiguration.DPI);

        // The button is pulled up to clear the bar. With bottom 200, margin 10 and progressTop
        // 205: 210 >= 205, so overlap is 5 and the bottom moves to 195.
        if (downloadRect.bottom + margin >= progressTop) {
            float overlap = downloadRect.bottom + margin - progressTop; // bigger - more to pull.
            downloadRect.bottom -= overlap;
            downloadRect.top -= overlap;
        }

        canvas.drawCircle(downloadRect.centerX(), downloadRect.centerY(), downloadRect.width() / 2 + margin, PAINT_DOWNLOAD_BG);
        sDrawableDownload.setBounds(downloadRect);
        sDrawableDownload.draw(canvas);
    }

    @Override
    protected boolean canDrawSampleLabel() {
        return needDrawDownloadButton();
    }

    /**
     * Each mode insets a copy of the rect differently. Grid modes sit above the title, Newsstand
     * sits 25 dp from the bottom with 60 dp side insets, and GridHorizontal uses a fixed 10 dp
     * height. List measures from getDataRect instead of the argument. Any other mode returns the
     * copy unchanged.
     */
    private Rect getProgressRect(Rect drawableRect) {
        Rect progressRect = new Rect(drawableRect);
        if (ViewMode.Grid.equals(mViewMode) || ViewMode.GridSmall.equals(mViewMode)) {
            progressRect.bottom = (int) (progressRect.bottom - getTitleHeight() - 10 * GlobalConfiguration.DPI);
            progressRect.top = (int) (progressRect.bottom - PROGRESS_HEIGHT);
            progressRect.left = (int) (progressRect.left + TEXT_PADDING_LEFT * GlobalConfiguration.DPI);
            progressRect.right = (int) (progressRect.right - TEXT_PADDING_LEFT * GlobalConfiguration.DPI);
        } else if (ViewMode.Newsstand.equals(mViewMode)) {
            progressRect.bottom = (int) (progressRect.bottom - 25 * GlobalConfiguration.DPI);
            progressRect.top = (int) (progressRect.bottom - PROGRESS_HEIGHT);
            progressRect.left = (int) (progressRect.left + 60 * GlobalConfiguration.DPI);
            progressRect.right = (int) (progressRect.right - 60 * GlobalConfiguration.DPI);
        } else if (ViewMode.GridHorizontal.equals(mViewMode)) {
            progressRect.bottom = (int) (progressRect.bottom - getTitleHeight() - 5 * GlobalConfiguration.DPI);
            progressRect.top = (int) (progressRect.bottom - 10 * GlobalConfiguration.DPI);
            progressRect.left = (int) (progressRect.left + TEXT_PADDING_LEFT * GlobalConfiguration.DPI);
            progressRect.right = (int) (progressRect.right - TEXT_PADDING_LEFT * GlobalConfiguration.DPI);
        } else if (ViewMode.List.equals(mViewMode)) {
            progressRect.bottom = getDataRect().bottom - GlobalConfiguration.getDimensionSize(14);
            progressRect.top = (int) (progressRect.bottom - PROGRESS_HEIGHT);
            progressRect.left = progressRect.left + GlobalConfiguration.getDimensionSize(3);
            progressRect.right = progressRect.right - GlobalConfiguration.getDimensionSize(3);
        }

        return progressRect;
    }

    @Override
    protected void drawDownloadProgress(Canvas canvas, Rect drawableRect) {
        Rect progressRect = getProgressRect(drawableRect);
        drawProgress(canvas, getMyLibraryGroupItem().item.getProgress(), progressRect);
    }

    private void drawProgress(Canvas canvas, int progress, Rect progressRect) {
        // Nothing is drawn for zero or negative progress or for a paused item.
        if (progress <= 0 || getMyLibraryGroupItem().item.isPaused()) {
            return;
        }
        canvas.drawRect(progressRect, PAINT_PROGRESS_BG);

        // The fill width is proportional to the percentage: progress 50 on a 200 px bar gives
        // right = left + 100.
        progressRect.right = (int) (progressRect.left + progress * progressRect.width() / 100f);
        if (getMyLibraryGroupItem().item.isPaused()) {
            canvas.drawRect(progressRect, PAINT_PROGRESS_PAUSED);

        } else {
            canvas.drawRect(progressRect, PAINT_PROGRESS);
        }
    }

    @Override
    protected TextPaint getListModePaint(int yPos) {
        // Dark text paints are used while the download button or progress is shown: yPos 1 or less
        // takes the first, 2 the second, and anything higher the third.
        if (this.needDrawDownloadButton() || this.needShowDownloadProgress()) {
            if (yPos <= 1)
                return PAINT_TITLE_TEXT_LIST_DARK_1;
            else if (yPos == 2)
                return PAINT_TITLE_TEXT_LIST_DARK_2;
            else
                return PAINT_TITLE_TEXT_LIST_DARK_3;
        } else {
            return super.getListModePaint(yPos);
        }

    }
}
