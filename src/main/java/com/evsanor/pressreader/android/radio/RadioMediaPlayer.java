/*
 * Plays radio articles from their audio URL through Android's MediaPlayer and reports player
 * events as messages on the handler the service supplies. Preparation, completion and errors each
 * become a RadioService message code, so the service reacts on its handler's thread and not inside
 * MediaPlayer callbacks. Every other method needs initMediaPlayer to have run first, because the
 * MediaPlayer is only created there. After that the service resets the player and sets a data
 * source for each article, and it starts playback only once the prepared message arrives.
 */
package com.evsanor.pressreader.android.radio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.evsanor.pressreader.android.core.RadioItem;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

public class RadioMediaPlayer implements RadioPlayer,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnBufferingUpdateListener {
    private MediaPlayer mMediaPlayer;
    private Handler mHandler;

    public RadioMediaPlayer(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void initMediaPlayer(Context context, String languageIso, boolean isCockpit) {
        // The player is created only once, so repeated calls are harmless: a second call keeps the
        // existing instance and its listeners.
        if (mMediaPlayer != null)
            return;

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running while audio plays with the screen off.
        mMediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);

        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int j) {
                // For what 1 with extra -1, the player is reset and the service is told. Returning
                // false makes MediaPlayer also call onCompletion. Every other error is reported to
                // the service and returns true, so no completion follows.
                if (i == 1 && j == -1) { // unknown error: reset the instance
                    mediaPlayer.reset();
                    mHandler.sendMessage(Message.obtain(null, RadioService.MSG_PLAYER_UNKNOWN_ERROR));
                    return false;
                }

                mHandler.sendMessage(Message.obtain(null, RadioService.MSG_PLAYER_UNKNOWN_ERROR));
                return true;
            }
        });
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
    }

    @Override
    public int getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    @Override
    public void pause() {
        mMediaPlayer.pause();
    }

    @Override
    public void start() {
        mMediaPlayer.start();
    }

    @Override
    public void release() {
        mMediaPlayer.release();
    }

    @Override
    public void seekTo(Integer msec) {
        mMediaPlayer.seekTo(msec);
    }

    @Override
    public void reset() {
        mMediaPlayer.reset();
    }

    @Override
    public void setDataSource(Context context, RadioItem.RadioArticle article, MyLibraryItem myLibraryItem)
            throws Exception {
        // Preparation is asynchronous, so this returns before the stream is ready. onPrepared
        // later posts MSG_ON_PLAYBACK_PREPARED, and MediaPlayer does not allow start before that.
        // Exceptions from parsing or setting the source propagate to the caller, which reports a
        // playback error.
        mMediaPlayer.setDataSource(context, Uri.parse(article.getAudioUrl()));
        mMediaPlayer.prepareAsync();
    }

    @Override
    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The service acts on this only if the current article finished preparing, and then it
        // moves on to the next article.
        mHandler.sendMessage(Message.obtain(null, RadioService.MSG_ARTICLE_COMPLETED));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mHandler.sendMessage(Message.obtain(null, RadioService.MSG_ON_PLAYBACK_PREPARED));
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
    }
}
