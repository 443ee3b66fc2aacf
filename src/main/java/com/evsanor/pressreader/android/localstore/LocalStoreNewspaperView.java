/*
 * Item view for one newspaper issue in local store lists, built on NewspaperItemView. buildItem
 * works out the title line, the date text and, in list mode with a filter, extra info, then passes
 * them to buildItemInternal. The overrides widen the data area for supplement stacks, load
 * thumbnails as issue thumbnails, and limit the free icon, the favorite icon and the tint to what
 * the issue's newspaper says.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;

import java.text.SimpleDateFormat;

public class LocalStoreNewspaperView extends NewspaperItemView {

    public LocalStoreNewspaperView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Rect getDataRect() {
        // Outside List mode, when supplements are shown, the rect is widened on the right by
        // PAPER_STACK_WIDTH.
        Rect rect = super.getDataRect();
        if (mShowSupplements && !mViewMode.equals(NewspapersBaseAdapter.ViewMode.List)) {
            rect.right += PAPER_STACK_WIDTH;
        }
        return rect;
    }

    @Override
    protected void loadImage(ImageLoaderManager imageLoader, ImageLoaderManager.NewspapersThumbnailParams params) {
        // The params are cast to LoadIssueThumbnailParams, so callers must pass that subtype.
        imageLoader.loadIssueThumbnail(this, (ImageLoaderManager.LoadIssueThumbnailParams) params);
    }

    public void buildItem(int position, int count, ImageLoaderManager imageLoader, Newspaper previousIssue, ImageLoaderManager.LoadIssueThumbnailParams params, boolean showName, NewspapersBaseAdapter.ViewMode viewMode, NewspaperFilter filter) {
        Newspaper current = params.newspaper;
        mCid = current.getCid();

        setSmartEnabled(true);
        setSmartVisible(current.getEnableSmart());

        // The title is used by default and always when there is no previous issue. It is blanked
        // when the previous item is the same newspaper and this issue date differs from that one's
        // latestIssueDate. Otherwise a supplement shows its supplement name.
        String format = current.getTitle();
        if (previousIssue != null) {
            if (previousIssue.getCid().equals(current.getCid()) && params.issueDate != null && !params.issueDate.equals(previousIssue.latestIssueDate)) {
                format = "";
            } else if (current.isSupplement()) {
                format = current.getSupplementName();
            }
        }

        // mFormatter by default, mFormatterSmall in GridSmall when the schedule allows a full
        // date, and mFormatterNoDate when it does not.
        SimpleDateFormat formatter = mFormatter;
        if (Newspaper.showFullDate(current.getSchedule())) {
            if (viewMode.equals(NewspapersBaseAdapter.ViewMode.GridSmall)) {
                formatter = mFormatterSmall;
            }
        } else {
            formatter = mFormatterNoDate;
        }

        setDateFormatCurrent(formatter);
        String date;
        // Groups and undated issues get a single space as their date.
        if (params.issueDate != null && !current.isGroup()) {
            date = formatter.format(params.issueDate);
        } else {
            date = " ";
        }
        AdditionalInfo additional = null;
        // Extra info only in List mode with a filter: a supplement count phrase in singular or
        // plural form, and country or language names only when the filter has none or a different
        // one.
        if (filter != null && viewMode.equals(NewspapersBaseAdapter.ViewMode.List)) {
            additional = new AdditionalInfo();
            if (current.getSupplementsCount() > 0) {
                if (current.getSupplementsCount() == 1) {
                    additional.supplementCount = GApp.sInstance.getString(R.string.suppliment_count_one, current.getSupplementsCount());
                } else {
                    additional.supplementCount = GApp.sInstance.getString(R.string.suppliment_count_huge, current.getSupplementsCount());
                }
            }
            if (current.getCountry() != null && (filter.country == null || !filter.country.getISOCode().equals(current.getCountry().getISOCode()))) {
                additional.country = current.getCountry().getName();
            }
            if (current.getLanguage() != null && (filter.language == null || !filter.language.getIsoName().equals(current.getLanguage().getIsoName()))) {
                additional.language = current.getLanguage().getName();
            }
            // A supplement count takes the date's place, so the date is blanked.
            if (!TextUtils.isEmpty(additional.supplementCount)) {
                date = "";
            }
        }
        buildItemInternal(position, count, imageLoader, params, showName, viewMode, format, date, current.getSupplementsCount(), additional);
    }

    @Override
    protected boolean needDrawFreeIcon() {
        // Both icon checks need the base condition and the newspaper's own flag.
        return super.needDrawFreeIcon() && (((ImageLoaderManager.LoadIssueThumbnailParams) mParams).newspaper.isFree());
    }

    @Override
    protected boolean needDrawFavoriteIcon() {
        return super.needDrawFavoriteIcon() && (((ImageLoaderManager.LoadIssueThumbnailParams) mParams).newspaper.isFavorite());
    }

    @Override
    protected void drawTint(Canvas c, Rect rect) {
        // Items with mFilterCompliant false get PAINT_TINT over the rect; compliant items are left
        // untinted.
        if (!((ImageLoaderManager.LoadIssueThumbnailParams) mParams).newspaper.mFilterCompliant) {
            c.drawRect(rect, PAINT_TINT);
        }
    }
}
