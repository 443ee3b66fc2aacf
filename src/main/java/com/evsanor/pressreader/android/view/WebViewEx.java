package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that can show what lies behind it where the page has no background of its own.
 */
public class WebViewEx extends WebView {

    public WebViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTransparent(boolean transparent) {
        setBackgroundColor(transparent ? Color.TRANSPARENT : Color.WHITE);
    }
}
