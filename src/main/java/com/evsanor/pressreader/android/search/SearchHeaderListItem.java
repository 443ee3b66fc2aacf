/*
 * Builds a search list section header by inflating search_header into itself and exposing its
 * title. It is disabled and not clickable, so it does not respond to taps, and it uses a white
 * background on tablets and a light theme colour otherwise.
 */
package com.evsanor.pressreader.android.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;

public class SearchHeaderListItem extends LinearLayout {

    public final TextView txtTitle;

    public SearchHeaderListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.search_header, this);
        txtTitle = (TextView) findViewById(R.id.title);
        this.setEnabled(false);
        this.setClickable(false);
        this.setBackgroundResource(GlobalConfiguration.isTablet() ? android.R.color.white : R.color.pressreader_main_background_light);
    }

}
