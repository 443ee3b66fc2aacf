/*
 * A static flow item that shows the search "nothing found" layout; it holds no data and binds
 * nothing.
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.reading.nativeflow.FlowListener;
import com.evsanor.pressreader.android.reading.nativeflow.views.ArticlePreviewLayoutManager;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;

public class EmptyResultView implements FlowObject {

    @Override
    public int getType() {
        // Type 5 is the value that identifies this item kind; EndOfStreamView uses 6.
        return 5;
    }

    @Override
    public long getItemId() {
        // Every instance reports id 0, the same as EndOfStreamView, so ids cannot tell these items
        // apart.
        return 0;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, FlowListener flowListener, FlowArticleView.IssueImageCacheManager imageCacheManager, ArticlePreviewLayoutManager previewLayoutManager, ArticleHtmlController.Mode mode) {
        //noop
    }

    public static RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        // Inflated with attachToRoot false, leaving the RecyclerView to attach the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_nothing, parent, false);
        return new ViewHolder(view);
    }

    /**
     * A bare holder that keeps no child view references, since nothing is bound.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
