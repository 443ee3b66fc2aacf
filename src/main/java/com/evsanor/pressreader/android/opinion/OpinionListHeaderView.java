/*
 * Header of the opinion list, showing the opinion count and three sort buttons. The selected sort
 * is read from user settings when the view is built and drawn as the only green, opaque button. A
 * tap marks the chosen button, and only when the choice differs from the stored one does it save
 * the setting and post OpinionSortChangedEvent for the list to reload.
 */
package com.evsanor.pressreader.android.opinion;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;

public class OpinionListHeaderView extends RelativeLayout {

    public ProgressBar progressBar;
    private TextView txtCount;

    /**
     * The layout must be inflated before the lookups below, and the buttons must be found before
     * setSortButtonImages runs.
     */
    public OpinionListHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.opinion_listview_header, this);
        progressBar = findViewById(R.id.progressBar);
        txtCount = findViewById(R.id.listview_header_text);

        // sort
        sortRate = findViewById(R.id.sortRate);
        sortDate = findViewById(R.id.sortDate);
        sortTopGrowing = findViewById(R.id.sortTopGrowing);
        setSortButtonImages(GApp.sInstance.getUserSettings().getOpinionsSort());
        sortRate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sort(OpinionController.SortType.Rate);
            }
        });
        sortDate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sort(OpinionController.SortType.Date);
            }
        });
        sortTopGrowing.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sort(OpinionController.SortType.TopGrowing);
            }
        });
    }

    /**
     * For 12 the text is "(12)"; for 0 or less it is hidden but keeps its space.
     */
    public void setOpinionCount(int opinionCount) {
        txtCount.setText(String.format("(%d)", opinionCount));
        txtCount.setVisibility(opinionCount <= 0 ? INVISIBLE : VISIBLE);
    }


    // Sort Opinions
    private ImageView sortRate, sortDate, sortTopGrowing;

    /**
     * The images are always redrawn, but a tap on the current sort saves nothing and posts no
     * event.
     */
    private void sort(OpinionController.SortType sort) {
        setSortButtonImages(sort);

        if (!sort.equals(GApp.sInstance.getUserSettings().getOpinionsSort())) {
            GApp.sInstance.getUserSettings().setOpinionsSortType(sort);
            GApp.sInstance.getBus().postEvent(new OpinionSortChangedEvent());
        }
    }

    /**
     * Resets all three buttons to grey at 0.45 alpha, then lifts the chosen one to full alpha and
     * green, so exactly one stands out.
     */
    private void setSortButtonImages(OpinionController.SortType sort) {
        sortRate.setAlpha(0.45f);
        sortDate.setAlpha(0.45f);
        sortTopGrowing.setAlpha(0.45f);

        int grey = getResources().getColor(R.color.grey_light_2);
        int green = getResources().getColor(R.color.pressreader_main_green);
        sortRate.setColorFilter(grey);
        sortDate.setColorFilter(grey);
        sortTopGrowing.setColorFilter(grey);

        switch (sort) {
            case Rate:
                sortRate.setAlpha(1.0f);
                sortRate.setColorFilter(green);
                break;
            case Date:
                sortDate.setAlpha(1.0f);
                sortDate.setColorFilter(green);
                break;
            case TopGrowing:
                sortTopGrowing.setAlpha(1.0f);
                sortTopGrowing.setColorFilter(green);
                break;
        }
    }

    public static class OpinionSortChangedEvent {
    }
}
