package com.evsanor.pressreader.android;

import com.evsanor.pressreader.android.core.analytics.readingmap.model.ReadingMapEntity;

/**
 * Times the reading of a view for its reading statistics. The view sets a new frame whenever what
 * is on screen changes; the time read while a frame is current is recorded with it. finish()
 * hands the recorded frames to ReadingMapService and starts a new entity of the same type.
 * Playing time runs from startReadingMapPlayingTime until a pause, a new frame or finish;
 * pausing stops it and stopReadingMapPausingTime lets it run again. Called on the main thread.
 */
public class ReadingMapHelper {

    private ReadingMapEntity mEntity;
    private ReadingMapEntity.Frame mCurrentFrame;
    /**
     * Milliseconds read in the current frame before the running stretch.
     */
    private long mFrameTime;
    /**
     * Start of the running stretch, 0 while the time is not running.
     */
    private long mPlayingSince;

    public ReadingMapHelper(ReadingMapEntity entity) {
        mEntity = entity;
    }

    public ReadingMapEntity.Frame getCurrentFrame() {
        return mCurrentFrame;
    }

    /**
     * Records the current frame with its reading time and makes the given one current. Its time
     * starts with the next startReadingMapPlayingTime.
     */
    public void setNewFrame(ReadingMapEntity.Frame frame) {
        closeFrame();
        mCurrentFrame = frame;
    }

    /**
     * Starts (or restarts) the time of the current frame.
     */
    public void startReadingMapPlayingTime() {
        stopTime();
        mPlayingSince = System.currentTimeMillis();
    }

    public void startReadingMapPausingTime() {
        stopTime();
    }

    /**
     * Lets the time run again after a pause; running time is left as it is.
     */
    public void stopReadingMapPausingTime() {
        if (mPlayingSince == 0) {
            mPlayingSince = System.currentTimeMillis();
        }
    }

    /**
     * true resumes the time after a pause, false pauses it.
     */
    public void readingStatStartStop(boolean isStart) {
        if (isStart) {
            stopReadingMapPausingTime();
        } else {
            startReadingMapPausingTime();
        }
    }

    /**
     * Records the current frame and hands the entity to ReadingMapService, which sends or stores
     * it. The current frame stays current with its time reset and stopped, so the view can go on
     * with it.
     */
    public void finish() {
        closeFrame();
        GApp.sInstance.getReadingMapService().processStatisticsAsync(mEntity);
        mEntity = ReadingMapEntity.createEntity(mEntity.getType());
    }

    private void stopTime() {
        if (mPlayingSince != 0) {
            mFrameTime += System.currentTimeMillis() - mPlayingSince;
            mPlayingSince = 0;
        }
    }

    private void closeFrame() {
        stopTime();
        if (mCurrentFrame != null) {
            mEntity.addFrame(mCurrentFrame, mFrameTime);
        }
        mFrameTime = 0;
    }
}
