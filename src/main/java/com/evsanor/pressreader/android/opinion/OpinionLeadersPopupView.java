/*
 * Filter popup for opinion leaders that draws vertical dividers between list items and puts an
 * empty-data view, set to the leaders texts, hidden and centred, as a top view over the list.
 */
package com.evsanor.pressreader.android.opinion;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.localstore.LocalStoreFilterPopup;
import com.evsanor.pressreader.android.view.decoration.DividerItemDecoration;

public class OpinionLeadersPopupView extends LocalStoreFilterPopup{
	public OpinionEmptyDataView emptyDataView;

	public OpinionLeadersPopupView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Dividers go on the list's current RecyclerView, as returned by getCurrentList.
		getList().getCurrentList().addItemDecoration(new DividerItemDecoration(getContext(), RecyclerView.VERTICAL));
		emptyDataView = new OpinionEmptyDataView(getContext(), null);
		emptyDataView = new OpinionEmptyDataView(getContext(), null);
		emptyDataView.setLeadersType();
		emptyDataView.setVisibility(View.GONE);
		// The view is added before its layout params are cast, as the params exist only once it is
		// attached.
		getList().addTopView(emptyDataView);
		((RelativeLayout.LayoutParams) emptyDataView.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
	}
}
