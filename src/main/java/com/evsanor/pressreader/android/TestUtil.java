/*
 * Declares test hooks for ordering newspapers and for auto-rotating an activity's screen.
 */
package com.evsanor.pressreader.android;

import android.app.Activity;

import java.util.concurrent.TimeUnit;

public interface TestUtil {
    void orderNewspapers(BaseActivity activity, int amount, int requestCode);

    void autoRotateScreen(Activity activity, long timeout, TimeUnit unit);
}
