/*
 * Playback engine interface driven by the radio service, which chooses a MediaPlayer or
 * text-to-speech implementation. For each article it calls reset, then setDataSource, then start
 * once preparation is reported.
 */
package com.evsanor.pressreader.android.radio;

import android.content.Context;

import com.evsanor.pressreader.android.core.RadioItem;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

public interface RadioPlayer {

    void initMediaPlayer(Context context, String languageIso, boolean isCockpit);

    int getCurrentPosition();

    boolean isPlaying();

    void pause();

    void start();

    void release();

    void seekTo(Integer msec);

    void reset();

    void setDataSource(Context mContext, RadioItem.RadioArticle article, MyLibraryItem myLibraryItem) throws Exception;

    int getDuration();
}
