/*
 * Shows a centred empty-list message with a title, description and link, and a progress bar, all
 * from the list_item_empty layout. setOpinionType and setLeadersType fill in the texts for the
 * opinion list or the leaders list, and make a tap on the view post an EmptyDataClick event on the
 * app bus.
 */
package com.evsanor.pressreader.android.opinion;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;

public class OpinionEmptyDataView extends RelativeLayout {
	public View emptyTextParent;
	public ProgressBar progressBar;
	public TextView title;
	public TextView description;
	public TextView link;

	/**
	 * Inflates the layout into this view and keeps references to its children; callers show or
	 * hide them through these public fields.
	 */
	public OpinionEmptyDataView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.list_item_empty, this);

		title = findViewById(R.id.title);
		description = findViewById(R.id.description);
		link = findViewById(R.id.link);
		emptyTextParent = findViewById(R.id.emptyTextParent);
		progressBar = findViewById(R.id.progressBar);
	}

	/**
	 * Texts for an empty opinion list; each call replaces the click listener with one that posts
	 * EmptyDataClick.
	 */
	public void setOpinionType() {
		title.setText(R.string.opinion_list_empty);
		description.setText(R.string.try_zooming_different_place);
		link.setText(R.string.what_is_opinion);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GApp.sInstance.getBus().postEvent(new EmptyDataClick());
			}
		});
	}

	/**
	 * Same as setOpinionType, but with the leaders texts.
	 */
	public void setLeadersType() {
		title.setText(R.string.opinion_leaders_empty);
		description.setText(R.string.try_zooming_different_place);
		link.setText(R.string.who_is_opinion_leader);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GApp.sInstance.getBus().postEvent(new EmptyDataClick());
			}
		});
	}

	/**
	 * Carries no data; a receiver only learns that the empty view was tapped.
	 */
	public static class EmptyDataClick {
	}
}
