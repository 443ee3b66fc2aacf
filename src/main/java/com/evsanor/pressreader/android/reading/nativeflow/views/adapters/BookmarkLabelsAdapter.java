/*
 * Shows a list of bookmark labels below a fixed "create new collection" row and turns user taps
 * into Handler messages. Adapter position 0 is always the header, and position p (p >= 1) shows
 * mLabels.get(p - 1), so the count is one more than the list size. Each label row has a checkbox
 * and a swipe-out action area with delete and more icons, and reports clicks as messages carrying
 * a label or its id. Subclasses change the row holder through createItemViewHolder.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters;

import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.reading.nativeflow.model.Label;

import java.util.List;

public class BookmarkLabelsAdapter extends RecyclerView.Adapter {

    private final int TYPE_LABEL = 0;
    private final int TYPE_HEADER = 1;
    protected Handler mHandler;
    /**
     * Backing list supplied by the caller; the adapter reads it by index, removes from it in
     * onItemRemoved, and stores 1-based adapter positions on its labels.
     */
    protected List<Label> mLabels;

    public BookmarkLabelsAdapter(Handler handler, List<Label> labels) {
        mHandler = handler;
        mLabels = labels;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            // The header needs no layout file: a bare TextView is created here and styled in
            // HeaderViewHolder.bind.
            TextView createLabelButton = new TextView(parent.getContext());
            return new HeaderViewHolder(createLabelButton);
        } else {
            return createItemViewHolder(layoutInflater, parent);
        }
    }

    /**
     * Hook for subclasses to supply a different row holder; it must return a LabelViewHolder or
     * subclass, because onBindViewHolder casts every non-header holder to that type.
     */
    protected RecyclerView.ViewHolder createItemViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
        return new LabelViewHolder(layoutInflater.inflate(R.layout.labels_list_label, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder.getItemViewType() == TYPE_HEADER) {
            ((HeaderViewHolder) holder).bind();
        } else {
            ((LabelViewHolder) holder).bind(position);
        }
    }

    @Override
    public int getItemCount() {
        // The extra item is the header, so an empty list still shows the create row.
        return mLabels.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? TYPE_HEADER : TYPE_LABEL;
    }

    /**
     * Removes the label and renumbers the rest 1, 2, 3 to match their new adapter positions. The
     * removed label keeps the position written by its last bind, and that row is the one notified:
     * removing B from [A, B, C] leaves A=1, C=2 and notifies position 2.
     */
    public void onItemRemoved(Label label) {
        mLabels.remove(label);
        int position = 1;
        for (Label l : mLabels) {
            l.setPosition(position++);
        }
        notifyItemRemoved(label.getPosition());
    }

    protected class LabelViewHolder extends RecyclerView.ViewHolder {
        private TextView mName;
        protected CheckBox mSelection;
        private SwipeLayout mSwipeLayout;
        private View mActionView;
        protected View mContentView;
        private View mDeleteIcon;
        private View mMoreIcon;

        public LabelViewHolder(View convertView) {
            super(convertView);
            mName = (TextView) convertView.findViewById(R.id.label_name);
            mSelection = (CheckBox) convertView.findViewById(R.id.selection);
            mDeleteIcon = convertView.findViewById(R.id.delete);
            mMoreIcon = convertView.findViewById(R.id.more);
            mSwipeLayout = (SwipeLayout) convertView.findViewById(R.id.collection_view);
            mActionView = convertView.findViewById(R.id.bottom_wrapper);
            mContentView = convertView.findViewById(R.id.content_view);

        }

        public void bind(final int position) {

            // Minus one skips the header, so position 1 shows the first label.
            final Label label = mLabels.get(position - 1);
            // Records the adapter position on the label so onItemRemoved can later notify the
            // right row.
            label.setPosition(position);
            mName.setText(label.getName());
            mSelection.setChecked(label.isBookmarkAssigned());
            // Listeners are replaced on every bind because holders are recycled, and each closure
            // captures the label bound now.
            mSelection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // By the time onClick runs the checkbox has already toggled, so 100000 means
                    // it became checked and 100001 unchecked. This message carries only the label
                    // id, while the delete and more icons send the whole Label.
                    mHandler.sendMessage(mHandler.obtainMessage(mSelection.isChecked() ? 100000 : 100001, label.getId()));
                }
            });
            mDeleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHandler.sendMessage(mHandler.obtainMessage(100002, label));
                }
            });
            mMoreIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHandler.sendMessage(mHandler.obtainMessage(100005, label));
                }
            });

            // Swiping from the right pulls out the delete and more action view; the left edge has
            // no view attached.
            mSwipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            mSwipeLayout.addDrag(SwipeLayout.DragEdge.Right, mActionView);
            mSwipeLayout.addDrag(SwipeLayout.DragEdge.Left, null);
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView mText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            mText = (TextView) itemView;
        }

        public void bind() {
            // Text style and margins are reapplied on each bind; a tap on the header sends the
            // empty message 100003.
            mText.setTextColor(GApp.sInstance.getResources().getColor(R.color.blue));
            mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            mText.setText(R.string.create_new_collection);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = GlobalConfiguration.getDimensionSize(16);
            layoutParams.bottomMargin = GlobalConfiguration.getDimensionSize(16);
            layoutParams.leftMargin = GlobalConfiguration.getDimensionSize(20);
            layoutParams.rightMargin = GlobalConfiguration.getDimensionSize(20);
            mText.setLayoutParams(layoutParams);
            mText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHandler.sendEmptyMessage(100003);
                }
            });
        }
    }
}
