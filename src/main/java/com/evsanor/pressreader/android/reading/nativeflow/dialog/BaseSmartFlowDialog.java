/*
 * Dialog base that lets subclasses widen a root view to at least 90 percent of the real screen
 * width.
 */
package com.evsanor.pressreader.android.reading.nativeflow.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.view.View;

import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;

public class BaseSmartFlowDialog extends Dialog {

    public BaseSmartFlowDialog(Context context) {
        super(context);
    }

    protected void setRootViewSize(View view) {
        Point sizeTemp = GlobalConfiguration.getRealScreenSize(getContext());
        // On a screen 1080 pixels wide, 0.9 * 1080 gives a minimum width of 972.
        view.setMinimumWidth((int)(0.9 * sizeTemp.x));
    }

}
