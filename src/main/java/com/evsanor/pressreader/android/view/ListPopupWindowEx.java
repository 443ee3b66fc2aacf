/*
 * A modal ListPopupWindow whose content width is capped at the screen width or
 * getDimensionSize(320), whichever is smaller. It is shifted up by the action-bar height. Any
 * Throwable from show is printed and swallowed, so a failed show leaves the popup unshown instead
 * of crashing the caller. createThemed applies the light app theme.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;

import androidx.appcompat.widget.ListPopupWindow;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;

public class ListPopupWindowEx extends ListPopupWindow {
    public static ListPopupWindowEx createThemed(Context context) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.Theme_Pressreader_Light);
        return new ListPopupWindowEx(ctw);
    }

    public ListPopupWindowEx(Context context) {
        super(context);
        init();
    }

    public ListPopupWindowEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ListPopupWindowEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        setModal(true);
        // The screen width comes from the application-wide instance, not from the popup's own
        // context.
        int maxW = Math.min(((WindowManager) GApp.sInstance.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth(),
                GlobalConfiguration.getDimensionSize(320));
        setContentWidth(maxW);
        // A negative vertical offset moves the popup up by one action-bar height from its anchor.
        setVerticalOffset(-GApp.sInstance.getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material));
    }

    @Override
    public void show() {
        try {
            super.show();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }
}
