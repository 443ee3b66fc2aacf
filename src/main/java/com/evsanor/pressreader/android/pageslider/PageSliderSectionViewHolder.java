/*
 * Binds a section to a text row and colours it by selection. On phones, scaleView shrinks,
 * recolours and hides rows by their distance from a point slightly above the parent's vertical
 * centre, and the selected row keeps the accent colour.
 */
package com.evsanor.pressreader.android.pageslider;

import android.animation.ArgbEvaluator;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.layout.Page;

class PageSliderSectionViewHolder extends RecyclerView.ViewHolder {

    /**
     * The evaluator blends between these two colours in scaleView.
     */
    private static final ArgbEvaluator mArgbEvaluator = new ArgbEvaluator();
    private static final int startColor = Color.WHITE;
    private static final int endColor = Color.parseColor("#262626");

    public static final int sSelectedColor = GApp.sInstance.getResources().getColor(R.color.pressreader_main_green);

    public final View view;
    public final TextView txtSection;
    public View rootView;
    public PageSliderSection item;
    private final ViewGroup parentView;

    public PageSliderSectionViewHolder(View v, ViewGroup parentView) {
        super(v);
        this.view = v;
        this.parentView = parentView;
        rootView = this.view.findViewById(R.id.root);
        // Tablets and phones use different text views from the same layout.
        txtSection = (TextView) v.findViewById(GlobalConfiguration.isTablet() ? R.id.text : R.id.textPhone);
        txtSection.setVisibility(View.VISIBLE);
        if (!GlobalConfiguration.isTablet()) {
            v.setBackgroundResource(0);
        }
    }

    public void bind(PageSliderSection item) {
        this.item = item;
        txtSection.setText(this.item.sectionName);
        // The view's tag is set to this holder so the holder can be reached from the view.
        itemView.setTag(this);
    }

    public void setIsSelected(Page page) {
        item.setIsSelected(page);
        view.setSelected(item.isSelected);
        txtSection.setTextColor(item.isSelected ? sSelectedColor : Color.WHITE);
    }

    public boolean isSelected() {
        return item.isSelected;
    }

    /**
     * The target point is half the parent's height minus a fixed size. The scale is 1 minus the
     * distance from that point over the room below it. For example, with a height of 800 and an
     * offset of 100, the point is 300 and the room is 500, so a row whose top is at 50 gets a
     * scale of 0.5. The colour fades from white toward dark as the scale falls. A scale of 0 or
     * below makes the row fully transparent.
     */
    void scaleView() {
        if (!GlobalConfiguration.isTablet()) {
            int parentHeight = parentView.getMeasuredHeight();
            int selectedViewPosition = (int) (parentHeight / 2f) - GlobalConfiguration.getDimensionSize(44);
            float topItemLatitude = Math.abs(selectedViewPosition - itemView.getTop());
            float maxDist = (parentHeight - selectedViewPosition) * 1.0f;
            float scale = 1 - (topItemLatitude / maxDist);

            if (isSelected()) {
                txtSection.setTextColor(sSelectedColor);
            } else {
                txtSection.setTextColor((int) mArgbEvaluator.evaluate(scale, endColor, startColor));
            }
            rootView.setScaleX((float) scale);
            rootView.setScaleY((float) scale);
            rootView.setAlpha(scale <= 0 ? 0 : 1);
        }
    }
}
