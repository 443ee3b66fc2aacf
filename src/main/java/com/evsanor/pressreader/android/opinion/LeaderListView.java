/*
 * Composite view that holds the leader list, its header, a click overlay and an empty-state view
 * of the leaders type. The empty view starts hidden, is added as a top view of the list and is
 * then centred. Tablets switch the inner RecyclerView to a grid of two or three columns.
 * getLeadersCount reports the adapter's item count.
 */
package com.evsanor.pressreader.android.opinion;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.view.ListLayoutRecyclerView;

public class LeaderListView extends RelativeLayout {
    public ListLayoutRecyclerView listView;
    public LeaderListHeaderView headerView;
    public OpinionEmptyDataView emptyDataView;
    public View clickView;

    public LeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.opinion_leader_listview, this);
        emptyDataView = new OpinionEmptyDataView(getContext(), null);
        emptyDataView.setLeadersType();
        emptyDataView.setVisibility(View.GONE);
        clickView = findViewById(R.id.clickListView);
        listView = (ListLayoutRecyclerView) findViewById(R.id.listview);
        headerView = (LeaderListHeaderView) findViewById(R.id.header);
        if (GlobalConfiguration.isTablet()) {
            // A SCREEN_SIZE of 3 or less gives 2 columns, and anything larger gives 3.
            int columnsCount = (GlobalConfiguration.SCREEN_SIZE <= 3) ? 2 : 3;
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), columnsCount);
            listView.getCurrentList().setLayoutManager(layoutManager);
        }
        listView.addTopView(emptyDataView);
        // The params are read after addTopView, because a newly built view has none until it is
        // attached to a parent.
        RelativeLayout.LayoutParams lp = (LayoutParams) emptyDataView.getLayoutParams();
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
    }

    public int getLeadersCount() {
        // Returns 0 until an adapter is set.
        int count = 0;
        if (listView.getAdapter() != null) {
            count = listView.getAdapter().getItemCount();
        }
        return count;
    }
}
