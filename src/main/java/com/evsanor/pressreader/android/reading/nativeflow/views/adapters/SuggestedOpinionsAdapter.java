/*
 * Shows suggested opinions in two sections, each led by a header row. setItems flattens the model
 * into one list with a null slot where each header goes. getItemViewType places the headers by
 * position arithmetic that has to agree with that list. Opinion rows are handed to
 * OpinionController, whose open callback forwards the opinion to the given Handler as message
 * 100006 with the opinion attached.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.opinion.OpinionController;
import com.evsanor.pressreader.android.opinion.OpinionHolder;
import com.evsanor.pressreader.android.reading.nativeflow.model.SuggestedOpinions;

import java.util.ArrayList;
import java.util.List;

public class SuggestedOpinionsAdapter extends RecyclerView.Adapter {

    public static final int TYPE_HEADER = 1;
    public static final int TYPE_OPINION = 0;
    /**
     * Raw list mixing Opinion objects with null header slots; the index of each entry equals its
     * adapter position.
     */
    private List mAllOpinions;

    private SuggestedOpinions mSuggestedOpinions;
    private Handler mHandler;

    public SuggestedOpinionsAdapter(SuggestedOpinions suggestedOpinions, Handler handler) {
        setItems(suggestedOpinions);
        mHandler = handler;
    }

    public void setItems(SuggestedOpinions suggestedOpinions) {
        mSuggestedOpinions = suggestedOpinions;
        mAllOpinions = new ArrayList<>();

        // With 2 of my opinions and 3 others the list is [null, m1, m2, null, a1, a2, a3], giving
        // 7 rows with headers at positions 0 and 3.
        if (mSuggestedOpinions.hasMyOpinions()) {
            mAllOpinions.add(null);
        }
        mAllOpinions.addAll(mSuggestedOpinions.getMyOpinions());

        if (mSuggestedOpinions.hasAllOpinions()) {
            mAllOpinions.add(null);
        }
        mAllOpinions.addAll(mSuggestedOpinions.getAllOpinions());
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case TYPE_HEADER: {
                View view = inflater.inflate(R.layout.add_opinion_header, parent, false);
                return new HeaderViewHolder(view);
            }

            default: {
                View view = inflater.inflate(R.layout.add_opinion_item, parent, false);
                return new OpinionHolder(view);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The second header sits one past my opinions plus their header, which is 2 + 1 = 3 in the
        // example above; without my opinions, only position 0 is a header.
        if (position == 0 ||
                (mSuggestedOpinions.hasMyOpinions() && position == mSuggestedOpinions.getMyOpinions().size() +1)) {
            return TYPE_HEADER;
        }

        return TYPE_OPINION;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        int viewType = holder.getItemViewType();
        if (viewType == TYPE_HEADER) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.bind(position);
        } else {
            // Only non-header positions reach this line, and they hold Opinion objects, so the
            // cast holds while getItemViewType and setItems agree.
            final Opinion opinion = (Opinion) mAllOpinions.get(position);
            OpinionHolder opinionHolder = (OpinionHolder) holder;
            opinionHolder.setOpinion(opinion);
            opinionHolder.itemView.findViewById(R.id.opinion_root_container).setVisibility(View.VISIBLE);

            // The listener captures this holder and opinion; its notifyDataSetChanged re-sets the
            // opinion on this row only and does not notify the adapter.
            OpinionController.takeControfOf(opinionHolder, new OpinionController.Listener() {
                @Override
                public void open(Opinion opinion) {
                    mHandler.sendMessage(mHandler.obtainMessage(100006, opinion));
                }

                @Override
                public void notifyDataSetChanged() {
                    ((OpinionHolder) holder).setOpinion(opinion);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Counts one row per header flag plus both lists, which matches the size of mAllOpinions
        // built in setItems.
        return (mSuggestedOpinions.hasMyOpinions() ? 1 : 0) + (mSuggestedOpinions.hasAllOpinions() ? 1 : 0)
                + mSuggestedOpinions.getMyOpinions().size() +  mSuggestedOpinions.getAllOpinions().size();
    }


    /**
     * Header row whose title depends only on its position and on whether my opinions exist.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.title);
        }

        public void bind(int position) {
            // The title is picked by position: 0 shows my opinions when there are any, any other
            // header shows related ones.
            mTitle.setText(GApp.sInstance.getString(position == 0 && mSuggestedOpinions.hasMyOpinions() ? R.string.my_opinions : R.string.related_opinions).toUpperCase());
        }
    }
}
