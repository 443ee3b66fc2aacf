/*
 * Adds a ReadingMapHelper to the navigation bar base and forwards the timing calls to it. The
 * helper is built before super.onCreate from the subclass's initReadingMapEntity, so it already
 * exists while the base class is created. It is finished in onDestroy before the base teardown.
 */
package com.evsanor.pressreader.android;

import android.os.Bundle;

import com.evsanor.pressreader.android.core.analytics.readingmap.model.ReadingMapEntity;

public abstract class BaseReadingMapActivity extends BaseNavigationBarActivity {

    protected ReadingMapHelper mReadingMapHelper;

    @Override
    protected void onDestroy() {
        mReadingMapHelper.finish();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initReadingMapEntity runs before super.onCreate, so overrides cannot rely on state that
        // onCreate sets up.
        mReadingMapHelper = new ReadingMapHelper(this.initReadingMapEntity());
        super.onCreate(savedInstanceState);
    }

    protected void startReadingMapPlayingTime(){
        mReadingMapHelper.startReadingMapPlayingTime();
    }

    protected void startReadingMapPausingTime(){
        mReadingMapHelper.startReadingMapPausingTime();
    }

    protected void stopReadingMapPausingTime(){
        mReadingMapHelper.stopReadingMapPausingTime();
    }

    protected abstract ReadingMapEntity initReadingMapEntity();

    protected abstract void addFrames();
}
