/*
 * Activity base that owns a ReadingMapHelper, built from the subclass's entity before
 * super.onCreate so it already exists during the base activity's creation. finish is called on the
 * helper before super.onDestroy, and the protected timing methods delegate straight to it.
 */
package com.evsanor.pressreader.android.view;

import android.os.Bundle;

import com.evsanor.pressreader.android.BaseNavigationBarActivity;
import com.evsanor.pressreader.android.ReadingMapHelper;
import com.evsanor.pressreader.android.core.analytics.readingmap.model.ReadingMapEntity;

public abstract class BaseReadingMapActivityNavigationBar extends BaseNavigationBarActivity {

    protected ReadingMapHelper mReadingMapHelper;

    @Override
    protected void onDestroy() {
        mReadingMapHelper.finish();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initReadingMapEntity runs before super.onCreate, so it cannot rely on anything the base
        // onCreate sets up.
        mReadingMapHelper = new ReadingMapHelper(initReadingMapEntity());
        super.onCreate(savedInstanceState);
    }

    protected abstract void addFrames();
    protected abstract ReadingMapEntity initReadingMapEntity();

    protected void startReadingMapPlayingTime() {
        mReadingMapHelper.startReadingMapPlayingTime();
    }

    protected void startReadingMapPausingTime() {
        mReadingMapHelper.startReadingMapPausingTime();
    }

    protected void stopReadingMapPausingTime() {
        mReadingMapHelper.stopReadingMapPausingTime();
    }
}
