/*
 * Compound view that inflates the filter_panel_view layout into itself and caches its header, view
 * switcher, two lists and second-list title. FilterPanelController then sizes, shows and filters
 * them through the getters.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.view.ListLayoutRecyclerView;

public class FilterPanelView extends RelativeLayout {
    private ViewSwitcher mSwitcher;
    private ListLayoutRecyclerView mList;
    private ListLayoutRecyclerView mList2;
    private TextView mList2Title;
    private View mHeader;

    public FilterPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this view as the root attaches the layout's views as children, so the
        // findViewById lookups below search this view's own hierarchy. The layout must contain all
        // five ids, or the matching fields end up null.
        LayoutInflater.from(context).inflate(R.layout.filter_panel_view, this);
        mHeader =  findViewById(R.id.header);
        mSwitcher = (ViewSwitcher) findViewById(R.id.switcher);
        mList = (ListLayoutRecyclerView) findViewById(R.id.list);
        mList2 = (ListLayoutRecyclerView) findViewById(R.id.list2);
        mList2Title = (TextView) findViewById(R.id.list2Title);
    }

    public TextView getList2Title() {
        return mList2Title;
    }

    @Deprecated
    public ViewSwitcher getSwitcher() {
        return mSwitcher;
    }

    public void setHeaderVisibility(int visibility) {
        mHeader.setVisibility(visibility);
    }

    public ListLayoutRecyclerView getListLayout() {
        return mList;
    }

    @Deprecated
    public ListLayoutRecyclerView getListLayout2() {
        return mList2;
    }
}
