/*
 * Container for the opinion list that builds a different layout on tablets and on phones. On
 * tablets it inflates a layout with a header and a list and adds the empty view centred above the
 * list. On phones it only creates and adds a bare list, leaving headerView null. The load and
 * count methods pass on to the list's OpinionAdapter.
 */
package com.evsanor.pressreader.android.opinion;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.view.ListLayoutRecyclerView;

public class OpinionListView extends RelativeLayout {
	public ListLayoutRecyclerView listView;
	/**
	 * Field initializers run after the super constructor, so getContext is already set here.
	 */
	public OpinionEmptyDataView emptyDataView = new OpinionEmptyDataView(getContext(), null);
	public OpinionListHeaderView headerView;

	public OpinionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		emptyDataView.setOpinionType();
		emptyDataView.setVisibility(View.GONE);

		// Only the tablet branch attaches emptyDataView and sets headerView.
		if (GlobalConfiguration.isTablet()) {
			LayoutInflater.from(getContext()).inflate(R.layout.opinion_listview, this);
			listView = findViewById(R.id.listview);
			headerView = findViewById(R.id.headerView);

			listView.addTopView(emptyDataView);
			((RelativeLayout.LayoutParams) emptyDataView.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
		}else{
			listView = new ListLayoutRecyclerView(getContext(), null);
			addView(listView);
		}
	}

	/**
	 * These calls expect the list's adapter to already be set to an OpinionAdapter; the cast fails
	 * otherwise.
	 */
	public void loadOpinions(){
		((OpinionAdapter)listView.getAdapter()).loadOpinions();
	}
	public void loadLeaders(){
		((OpinionAdapter)listView.getAdapter()).loadLeaders();
	}

	public int getOpinionCount() {
		return ((OpinionAdapter)listView.getAdapter()).getLoadedItemCount();
	}

	public int getLeadersCount() {
		return  ((OpinionAdapter)listView.getAdapter()).getLeadersCount();
	}
}
