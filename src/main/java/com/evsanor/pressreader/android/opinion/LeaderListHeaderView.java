/*
 * Header bar above the leader list. It starts with a processing message and a white spinner, and
 * setCount later replaces that text with the leader and opinion counts. Phones get a smaller 14sp
 * text.
 */
package com.evsanor.pressreader.android.opinion;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;

public class LeaderListHeaderView extends RelativeLayout {

    public TextView text;
    public ProgressBar progressBar;

    public LeaderListHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.leader_header, this);
        text = (TextView) findViewById(R.id.text);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        text.setText(R.string.dlg_processing);
        // SRC_IN paints the indeterminate spinner in the filter colour, here opaque white.
        progressBar.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);

        if (!GlobalConfiguration.isTablet()) {
            text.setTextSize(14f);
        }
    }

    public void setCount(int leaderCount, int opinionCount) {
        String leaderText = GApp.sInstance.getString(R.string.option_leaders_count, String.valueOf(leaderCount));
        // Opinions are appended only when there are any, e.g. 5 leaders and 12 opinions give the
        // leaders string plus " & 12 " and the opinions string, then uppercased.
        String opinionText = opinionCount > 0 ? leaderText + " & " + String.format("%d ", opinionCount) +
                GApp.sInstance.getString(R.string.opinions) : leaderText;
        text.setText(opinionText.toUpperCase());
    }
}
