/*
 * Builds a thin horizontal divider used between flow items. The divider fills the parent's width,
 * uses configured sizes for its height and side insets, and takes a grey background.
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;

public class ViewUtils {

    static FrameLayout createItemSeparator(Context context) {
        FrameLayout separator = new FrameLayout(context);
        // These are LinearLayout params, so the separator must be added to a LinearLayout for the
        // height and margins to apply.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, GlobalConfiguration.getDimensionSize(1));
        layoutParams.setMargins(GlobalConfiguration.getDimensionSize(16), 0,
                GlobalConfiguration.getDimensionSize(16), 0);
        separator.setLayoutParams(layoutParams);
        separator.setBackgroundResource(R.color.grey_10);
        return separator;
    }

}
