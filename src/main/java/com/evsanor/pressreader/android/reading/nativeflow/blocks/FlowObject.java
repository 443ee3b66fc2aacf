/*
 * Defines the contract each item in the article flow list follows: a fixed view type code that
 * picks the holder layout, a stable list id, and a bind step that fills a recycled holder.
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.reading.nativeflow.FlowListener;
import com.evsanor.pressreader.android.reading.nativeflow.views.ArticlePreviewLayoutManager;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;

public interface FlowObject {

    /**
     * Type codes are what getType returns and what ViewHolderFactory switches on, so each value
     * must stay unique.
     */
    int TYPE_SECTION = 1;
    int TYPE_ARTICLE = 2;
    int TYPE_CHANNEL_HEADER = 3;
    int TYPE_OPINION_HEADER = 4;
    int TYPE_SEARCH_NOTHING = 5;
    int TYPE_END_OF_STREAM = 6;

    /**
     * The holder passed in was created for this object's getType value, so implementations may
     * cast it to their own holder class.
     */
    void bindViewHolder(RecyclerView.ViewHolder viewHolder, FlowListener flowListener, FlowArticleView.IssueImageCacheManager imageCacheManager,
                        ArticlePreviewLayoutManager articlePreviewLayoutManager, ArticleHtmlController.Mode mode);

    long getItemId();

    int getType();
}
