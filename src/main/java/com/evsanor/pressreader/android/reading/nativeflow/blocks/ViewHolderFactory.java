/*
 * Maps a flow view type code to a new RecyclerView holder by delegating to the static factory of
 * the matching flow object class. The adapter uses it to build holders that each FlowObject's
 * bindViewHolder can later cast and fill.
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class ViewHolderFactory {

    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {

        switch (viewType) {
            case FlowObject.TYPE_SECTION:
                return FlowSectionView.createViewHolder(parent);
            case FlowObject.TYPE_ARTICLE:
                return FlowArticleView.createViewHolder(parent);
            case FlowObject.TYPE_CHANNEL_HEADER:
                return ChannelProfileHeader.createViewHolder(parent);
            case FlowObject.TYPE_OPINION_HEADER:
                return OpinionHeader.createViewHolder(parent);
            case FlowObject.TYPE_SEARCH_NOTHING:
                return EmptyResultView.createViewHolder(parent);
            case FlowObject.TYPE_END_OF_STREAM:
                return EndOfStreamView.createViewHolder(parent);
            // Any code not listed in FlowObject, including zero, fails fast instead of returning a
            // null holder.
            default:
                throw new IllegalArgumentException("Invalid view type");
        }
    }
}
