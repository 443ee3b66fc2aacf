/*
 * Inflates the logoloader layout and gives access to its logo image and two progress bars. The
 * getters and setters just pass through to those views. In the layout editor the lookups are
 * skipped, so all three fields stay null.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.evsanor.pressreader.android.R;

public class LogoLoaderLayout extends LinearLayout {
    private ImageView logoImage;
    private ProgressBar logoProgress;
    private ProgressBar logoProgress2;

    public LogoLoaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.logoloader, this);

        if (isInEditMode())
            return;

        logoImage = (ImageView) findViewById(R.id.logoImage);
        logoProgress = (ProgressBar) findViewById(R.id.logoProgress);
        logoProgress2 = (ProgressBar) findViewById(R.id.logoProgress2);
    }

    /**
     * Returns the width from the layout params, not the measured width.
     */
    public int getLogoWidth() {
        return logoImage.getLayoutParams().width;
    }

    public ProgressBar getProgressBar() {
        return logoProgress;
    }

    public ProgressBar getProgressBar2() {
        return logoProgress2;
    }

    public void setLogoVisibility(int visibility) {
        logoImage.setVisibility(visibility);
    }

    public void setLogoProgressVisibility(int visibility) {
        logoProgress.setVisibility(visibility);
    }

}
