/*
 * Represents a section heading row in the article flow that shows only a title. A static factory
 * inflates the row layout into a SectionFlowObjectViewHolder, and bindViewHolder later copies the
 * stored title into that holder's text view. The page number is kept only for callers to read.
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.reading.nativeflow.FlowListener;
import com.evsanor.pressreader.android.reading.nativeflow.views.ArticlePreviewLayoutManager;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;

public class FlowSectionView implements FlowObject {

    private String mTitle;
    private int pageNumber;

    public FlowSectionView(int pageNumber, String title) {
        this.pageNumber = pageNumber;
        mTitle = title;
    }

    /**
     * The cast only succeeds when the holder came from createViewHolder, which ViewHolderFactory
     * guarantees for TYPE_SECTION.
     */
    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, FlowListener flowListener, FlowArticleView.IssueImageCacheManager imageCacheManager,
                       ArticlePreviewLayoutManager articlePreviewLayoutManager, ArticleHtmlController.Mode mode) {
        ((SectionFlowObjectViewHolder)viewHolder).title.setText(mTitle);
    }

    /**
     * hashCode is not overridden here, so the id is per instance: two sections with the same title
     * and page still get different ids.
     */
    @Override
    public long getItemId() {
        return hashCode();
    }

    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * The row is inflated with the parent for layout params but not attached (false), because
     * RecyclerView attaches holders itself.
     */
    public static RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        View holder = LayoutInflater.from(context).inflate(R.layout.article_flow_section, parent, false);
        return new SectionFlowObjectViewHolder(holder);
    }

    @Override
    public int getType() {
        return TYPE_SECTION;
    }

    /**
     * Holds the title view looked up once at construction, so binding does not repeat findViewById
     * on each recycle.
     */
    public static class SectionFlowObjectViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;

        public SectionFlowObjectViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
        }
    }
}
