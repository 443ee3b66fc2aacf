/*
 * A newspaper-view toolbar that inflates one layout and then wires either a tablet control set
 * (home, page slider, page mode) or a phone set (more, back, title, page/text view switch, page
 * slider), chosen by GlobalConfiguration.isTablet(). Clicks become PageViewEvent objects posted on
 * the application bus through sendEvent, and back is the only button handled in place. Fields of
 * the branch not taken stay null, which is why the public setters check for null first.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.newspaperview.PageViewEvent.Actions;
import com.evsanor.pressreader.android.search.SearchView;

public class PageViewToolbar extends RelativeLayout {

	private View mTopView;
	private View mBottom;

	private SearchView mSearchView;

	private TextView mTitle;

	private ImageView mBack;
	private ImageView mMore;

	private ImageView mIcPageView;
	private TextView mTxtPageView;
	private ImageView mIcTextView;
	private TextView mTxtTextView;

	private ImageView mPageMode;

	private MyLibraryItem mItem;
	private ImageView mHome;

	public PageViewToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.page_view_toolbar, this);

		mTopView = findViewById(R.id.pageViewToolbarTop);

        // The toolbar background drawable is applied on phones, and on tablets only when
        // single-tap zoom toggling is off.
        if (!GlobalConfiguration.isTablet() || !GApp.sInstance.getUserSettings().isSingleTapToggleZoom())
            mTopView.setBackgroundResource(R.drawable.newspaper_view_toolbar);

		mSearchView = (SearchView) findViewById(R.id.searchView);
		// Null-checked, so getSearchView returns null when the inflated layout has no searchView
		// view.
		if (mSearchView != null) {
			mSearchView.setIconifiedByDefault(true);
		}

		mTitle = (TextView) findViewById(R.id.title);

		if(GlobalConfiguration.isTablet()){
			mHome = (ImageView) findViewById(R.id.icHome);
			mHome.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
			mHome.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendEvent(Actions.Title);
				}
			});

			findViewById(R.id.icPageSlider).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendEvent(Actions.PageSlider);
				}
			});

			mPageMode = (ImageView) findViewById(R.id.icPageMode);
			mPageMode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendEvent(Actions.PageMode);
				}
			});
		}
		else{
			mBottom = findViewById(R.id.bottom);
			mMore = (ImageView) findViewById(R.id.moreIcon);
			mMore.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
			mMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// More is the only event that carries the tapped view; the other buttons go
					// through sendEvent(action), which passes null as sender.
					sendEvent(Actions.More, v);
				}
			});

			mBack = (ImageView) findViewById(R.id.back);
			mBack.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

			findViewById(R.id.titleParent).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendEvent(Actions.Title);
				}
			});

			mIcPageView = (ImageView) findViewById(R.id.icPageView);
			mTxtPageView = (TextView) findViewById(R.id.txtPageView);

			mIcTextView = (ImageView) findViewById(R.id.icTextView);
			mTxtTextView = (TextView) findViewById(R.id.txtTextView);

			findViewById(R.id.pageView).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The highlight is updated here before the event is posted, so the toolbar
					// shows the choice without waiting for a listener.
					switchToPageViewMode(true);
					sendEvent(Actions.PageView);
				}
			});

			findViewById(R.id.textView).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					switchToPageViewMode(false);
					sendEvent(Actions.TextView);
				}
			});

			((ImageView) findViewById(R.id.pageSliderIcon)).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

			findViewById(R.id.pageSliderIcon).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendEvent(Actions.PageSlider);
				}
			});

			findViewById(R.id.backParent).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Back goes straight to the hosting activity rather than through the event
					// bus.
					GApp.getActivity(getContext()).onBackPressed();
				}
			});

		}

		// Starts with the page-view controls highlighted and the page-mode icon as for
		// setDoublePage(false); on each branch one of these calls does nothing because its views
		// are null.
		switchToPageViewMode(true);
		setDoublePage(false);
	}

	public void setBottomVisibility(boolean visible){
		// mBottom exists only on phones, so this does nothing on tablets; GONE also frees the
		// space it took.
		if(mBottom != null)
			mBottom.setVisibility(visible ? VISIBLE : GONE);
	}


	public void setItem(MyLibraryItem item){
		mItem = item;
        // Requires a non-null item. On tablets the left-hand group is aligned to the parent's
        // right edge for right-to-left items, otherwise the right-hand group is.
        if (GlobalConfiguration.isTablet()) {
            ((RelativeLayout.LayoutParams) findViewById(mItem.isRightToLeft() ? R.id.pageViewToolbarTopLeft : R.id.pageViewToolbarTopRight).getLayoutParams()).addRule(ALIGN_PARENT_RIGHT);
        }
	}

	public void setTopVisibility(boolean visible){
		// INVISIBLE rather than GONE keeps the top bar's space in the layout, so views below it do
		// not shift.
		mTopView.setVisibility(visible ? VISIBLE : INVISIBLE);
	}

	public SearchView getSearchView() {
		return mSearchView;
	}

	private void sendEvent(Actions action) {
		sendEvent(action, null);
	}

	private void sendEvent(Actions action, View sender) {
		GApp.sInstance.getBus().postEvent(new PageViewEvent(action, sender));
	}

	public void setDoublePageVisibility(boolean visible) {
		if (mPageMode != null)
			mPageMode.setVisibility(visible ? VISIBLE : GONE);
	}

	public void setDoublePage(boolean value) {
		if (mPageMode != null)
			mPageMode.setImageResource(value ? R.drawable.i_singlepage : R.drawable.i_doublepage);
	}

	public View getMoreView() {
		return mMore;
	}

	public void setTitle(String title) {
		if (mTitle != null)
			mTitle.setText(title);
	}

	/**
	 * true highlights the page-view icon and label and dims the text-view pair; false does the
	 * reverse. On tablets both pairs are null and nothing changes.
	 */
	public void switchToPageViewMode(boolean text) {
		updateTextAppearance(text, mIcPageView, mTxtPageView);
		updateTextAppearance(!text, mIcTextView, mTxtTextView);
	}

	private void updateTextAppearance(boolean selected, ImageView imageView, TextView textView) {
		// Returns early for the tablet layout, where these views were never looked up.
		if (imageView == null || textView == null)
			return;

		// Unselected items are tinted plain white; selected ones take the
		// navigation_text_color_selected color, and the label style switches to match.
		int color = Color.WHITE;
		if (selected)
			color = getResources().getColor(R.color.navigation_text_color_selected);

		imageView.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
		textView.setTextAppearance(getContext(), selected ? R.style.NavigationListItemSelected : R.style.NavigationListItem);
	}

	public void show(boolean visible) {
		// Hides the whole toolbar while keeping its size in the parent layout.
		setVisibility(visible ? VISIBLE : INVISIBLE);
	}
}
