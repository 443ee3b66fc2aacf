/*
 * Chooses which article image a preview card shows and sizes the image and description to fit a
 * height budget. init sets the budget from the column width and 80% of the item height, or from
 * the screen size when either is zero. setBestImage measures the title, status and description,
 * then picks the image whose scaled height best fits the room left. It writes the chosen image
 * back to the article and sets the image layout params and description line limits. A false result
 * means no image was chosen and only the description line cap was set.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views;

import android.text.Layout;
import android.text.StaticLayout;
import android.view.View;
import android.view.ViewGroup;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.layout.Image;
import com.evsanor.pressreader.android.core.logger.Timber;
import com.evsanor.pressreader.android.reading.nativeflow.blocks.FlowArticleView;

public class ArticlePreviewLayoutManager {

    /**
     * Share of the item or screen height the card may fill; an item height of 1000px gives an
     * 800px budget.
     */
    public static final float MAX_HEIGHT_FACTOR = .8f;

    private static final int MIN_TEXT_LINES_COUNT = 3;
    private static final int MAX_TEXT_LINES_COUNT = 10;

    public static final float MIN_IMAGE_CROP = 0.5f;

    /**
     * Spacing in pixels, counted twice around the title and the description and once below the
     * status, the text block and the image.
     */
    private static final int margin = GlobalConfiguration.getDimensionSize(16);
    public int maxWidth;
    public int maxHeight;

    public ArticlePreviewLayoutManager(int columnWidth, int itemHeight) {
        init(columnWidth, itemHeight);
    }

    public void init(int columnWidth, int itemHeight) {
        // A zero width or height stands for no measured column, so the whole display is used
        // instead.
        if (columnWidth != 0 && itemHeight != 0) {
            this.maxWidth = columnWidth;
            this.maxHeight = (int) (itemHeight * MAX_HEIGHT_FACTOR);
        } else {
            this.maxWidth = GApp.sInstance.getResources().getDisplayMetrics().widthPixels;
            this.maxHeight = (int) (GApp.sInstance.getResources().getDisplayMetrics().heightPixels * MAX_HEIGHT_FACTOR);
        }
    }

    public boolean setBestImage(FlowArticleView.ArticleViewHolder holder) {
        Image image = holder.mArticle.getTopImage();
        int maxHeightWithText = 0;
        int paragraphsHeight = 0;
        int lines = 0;
        int maxHeightWithOnlyStatus = 0;
        // Heights are measured only when there is an image to place. Otherwise both room values
        // stay 0, and only the no-image branch below uses them.
        if (image != null || holder.mArticle.getImages().size() > 0) {

            Layout layout = holder.title.getLayout();
            // Before the first layout pass the view has no Layout, so the text is laid out at
            // maxWidth to get its height.
            if (layout == null)
                layout = new StaticLayout(holder.title.getText(), holder.title.getPaint(), maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, true);
            final int titleHeight = layout.getHeight() + margin * 2;

            final int statusHeight;
            if (holder.status.getVisibility() == View.VISIBLE) {
                layout = holder.status.getLayout();
                if (layout == null)
                    layout = new StaticLayout(holder.status.getText(), holder.status.getPaint(), maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, true);
                statusHeight = layout.getHeight() + margin;
            } else {
                statusHeight = 0;
            }

            if (holder.description.getVisibility() == View.VISIBLE) {
                layout = holder.description.getLayout();
                if (layout == null)
                    layout = new StaticLayout(holder.description.getText(), holder.description.getPaint(), maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, true);
                paragraphsHeight = layout.getHeight() + margin * 2;
                lines = layout.getLineCount();
            }

            // Height of just three description lines, from the average line height: 10 lines in
            // 420px give 42px per line, so 126px.
            int paragraphsHeightForMinLines = paragraphsHeight;
            if (lines > MIN_TEXT_LINES_COUNT)
                paragraphsHeightForMinLines = paragraphsHeight / lines * MIN_TEXT_LINES_COUNT;

            // maxHeightWithOnlyStatus is the room for an image when the description is dropped.
            // maxHeightWithText also reserves space for three description lines.
            maxHeightWithOnlyStatus = maxHeight - titleHeight - statusHeight - margin;
            maxHeightWithText = maxHeightWithOnlyStatus - paragraphsHeightForMinLines;
        }

        Image bestImage = null;
        if (image == null) {
            Image biggestImageUnderSize = null;
            Image smallestImageUnderSize = null;
            Image biggestImageUnderSize300 = null;
            Image smallestImageUnderSize300 = null;
            int minHeightUnderSize = Integer.MAX_VALUE;
            int maxHeightOverSize = Integer.MIN_VALUE;
            for (Image img : holder.mArticle.getImages()) {
                if (img.getRect() == null)
                    continue;
                // The scale fits the image to the column width, and deltaH is the room left below
                // the scaled image; it is positive when the image fits with text.
                final float scale = maxWidth / img.getRect().width;
                int deltaH = maxHeightWithText - (int) (img.getRect().height * scale);
                // Among images that fit, the one leaving the least room wins; among those that
                // don't, the one overflowing least wins. Images scaled more than five times go to
                // separate picks. The fit and overflow thresholds are each shared by the normal
                // and enlarged picks, so a pick changes only when it beats every image of either
                // kind seen so far.
                if (deltaH > 0) {
                    if (deltaH < minHeightUnderSize) {
                        if (scale > 5)
                            biggestImageUnderSize300 = img;
                        else
                            biggestImageUnderSize = img;
                        minHeightUnderSize = deltaH;
                    }
                } else {
                    if (deltaH > maxHeightOverSize) {
                        if (scale > 5)
                            smallestImageUnderSize300 = img;
                        else
                            smallestImageUnderSize = img;
                        maxHeightOverSize = deltaH;
                    }
                }
            }

            // Order of preference: a fitting normal image, then an overflowing normal image, then
            // a fitting enlarged image, then an overflowing enlarged image.
            if (biggestImageUnderSize != null) {
                Timber.d("PREVIEW", holder.mArticle.getTitle() + ": BIGGESTUNDERSIZE scale=" + (maxWidth / biggestImageUnderSize.getRect().width) + ", width=" + biggestImageUnderSize.getRect().width);
                bestImage = biggestImageUnderSize;
            } else if (smallestImageUnderSize != null) {
                Timber.d("PREVIEW", holder.mArticle.getTitle() + ": SMALLESTOVERSIZE scale=" + (maxWidth / smallestImageUnderSize.getRect().width) + ", width=" + smallestImageUnderSize.getRect().width);
                bestImage = smallestImageUnderSize;
            } else if (biggestImageUnderSize300 != null) {
                Timber.d("PREVIEW", holder.mArticle.getTitle() + ": BIGGESTUNDERSIZE300 scale=" + (maxWidth / biggestImageUnderSize300.getRect().width) + ", width=" + biggestImageUnderSize300.getRect().width);
                bestImage = biggestImageUnderSize300;
            } else if (smallestImageUnderSize300 != null) {
                Timber.d("PREVIEW", holder.mArticle.getTitle() + ": SMALLESTOVERSIZE300 scale=" + (maxWidth / smallestImageUnderSize300.getRect().width) + ", width=" + smallestImageUnderSize300.getRect().width);
                bestImage = smallestImageUnderSize300;
            }
        } else {
            bestImage = image;
        }

        if (bestImage != null) {
            holder.mArticle.setTopImage(bestImage);

            // Multiplying by 1.0f forces float division, so the full height is computed exactly
            // before it is truncated.
            float scale = maxWidth * 1.0f / bestImage.getRect().width;
            int fullImageHeight = (int) (scale * bestImage.getRect().height);

            ViewGroup.LayoutParams lp = holder.image.getLayoutParams();
            lp.width = maxWidth;

            // When the image fits together with three description lines, it is shown whole and the
            // description is cut to three lines.
            if (maxHeightWithText - fullImageHeight > 0) {
                holder.description.setMaxLines(MIN_TEXT_LINES_COUNT);
                lp.height = fullImageHeight;
            } else {
                holder.description.setVisibility(View.GONE);

                // With no room for text the description is hidden. On a landscape budget the image
                // keeps at least half its full height, so a 900px image with 300px of room gets
                // 450px. A portrait budget clips the image to the room.
                if (maxWidth > maxHeight)
                    lp.height = Math.max((int) (fullImageHeight * MIN_IMAGE_CROP), Math.min(fullImageHeight, maxHeightWithOnlyStatus));
                else
                    lp.height = Math.min(fullImageHeight, maxHeightWithOnlyStatus);
            }
            // The image's layout params must be MarginLayoutParams. The gap below the image is
            // kept only when a status or description follows it.
            if (holder.status.getVisibility() == View.VISIBLE || holder.description.getVisibility() == View.VISIBLE)
                ((ViewGroup.MarginLayoutParams) lp).bottomMargin = margin;
            else
                ((ViewGroup.MarginLayoutParams) lp).bottomMargin = 0;
            holder.image.setLayoutParams(lp);

            return true;
        } else {
            // Counts how many lines fit in the image-free room at the average line height, capped
            // at ten: 500px of room with 40px lines gives 12, capped to 10. When there is no
            // description, ten is used.
            int linesCount = paragraphsHeight != 0 ? maxHeightWithOnlyStatus / (paragraphsHeight / lines) : MAX_TEXT_LINES_COUNT;
            holder.description.setMaxLines(Math.min(MAX_TEXT_LINES_COUNT, linesCount));
            return false;
        }
    }
}
