/*
 * Reuses the bookmark label list to browse collections. It keeps the same header, row layout and
 * delete, more and selection messages. Each row hides its checkbox, and a tap on a row's content
 * sends message 100006 with that row's label.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.reading.nativeflow.model.Label;

import java.util.List;

public class CollectionsAdapter extends BookmarkLabelsAdapter {

    public CollectionsAdapter(Handler handler, List<Label> labels) {
        super(handler, labels);
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
        return new CollectionViewHolder(layoutInflater.inflate(R.layout.labels_list_label, parent, false));
    }

    protected class CollectionViewHolder extends LabelViewHolder {

        public CollectionViewHolder(View convertView) {
            super(convertView);
        }

        @Override
        public void bind(final int position) {
            super.bind(position);
            // INVISIBLE rather than GONE keeps the checkbox's space in the row; the listener set
            // by super.bind stays attached.
            mSelection.setVisibility(View.INVISIBLE);
            mContentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The label is looked up in mLabels when the click happens, using the position
                    // captured at bind minus one for the header.
                    mHandler.sendMessage(mHandler.obtainMessage(100006, mLabels.get(position - 1)));
                }
            });
        }
    }
}
