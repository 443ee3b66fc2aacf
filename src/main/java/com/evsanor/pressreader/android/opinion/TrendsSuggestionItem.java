package com.evsanor.pressreader.android.opinion;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;

/**
 * Search suggestion row that shows trends as a flowing list of tappable labels.
 */
public class TrendsSuggestionItem extends LinearLayout {

    private final ViewGroup mTrends;

    public TrendsSuggestionItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.trends_suggestion_item, this);
        mTrends = (ViewGroup) findViewById(R.id.trends_list);
    }

    /**
     * Appends one trend label. A tap on the label calls listener.
     */
    public void addItem(String text, View.OnClickListener listener) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.opinion_trend_label, mTrends, false);
        TextView textView = (TextView) view.findViewById(R.id.title);
        textView.setText(text);
        textView.setOnClickListener(listener);
        mTrends.addView(view);
    }

    public void removeAllItems() {
        mTrends.removeAllViews();
    }
}
