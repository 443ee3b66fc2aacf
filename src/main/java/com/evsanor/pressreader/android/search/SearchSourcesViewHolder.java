package com.evsanor.pressreader.android.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;

/**
 * Suggestion row for a source (publication): its title and, below it, a description line such
 * as the latest issue date.
 */
public class SearchSourcesViewHolder extends RelativeLayout {

    public final TextView txtTitle;
    public final TextView txtDescription;

    public SearchSourcesViewHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.search_sources_item, this);
        txtTitle = (TextView) findViewById(R.id.title);
        txtDescription = (TextView) findViewById(R.id.description);
    }
}
