/*
 * Adapts the speech player to the RadioPlayer contract used by radio playback: initMediaPlayer
 * builds the speech player, and every other method forwards to it, so initMediaPlayer must run
 * first. Engine events reach the listener and are passed on to the handler as bare messages with
 * what codes 102, 103 and 104, and setDataSource sends 105.
 */
package com.evsanor.pressreader.android.radio;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.evsanor.pressreader.android.core.RadioItem;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.radio.tts.TextToSpeechPlayer;

public class RadioTtsPlayer implements RadioPlayer {

	private TextToSpeechPlayer mTextToSpeechPlayer;
	private Handler mHandler;

	public RadioTtsPlayer(Handler handler) {
		mHandler = handler;
	}

	@Override
	public void initMediaPlayer(Context context, String articleLanguage, boolean umlautsReplaced) {
		mTextToSpeechPlayer = new TextToSpeechPlayer(context, articleLanguage, umlautsReplaced, new TextToSpeechPlayer.TextToSpeachListener() {

			@Override
			public void onInitialized() {
			}

			@Override
			public void onTextToSpeechNotInitialized() {
				mHandler.sendMessage(Message.obtain(null, 103));
			}

			@Override
			public void onLanguageInstallationRequested() {
				mHandler.sendMessage(Message.obtain(null, 104));
			}

			@Override
			public void onArticleCompleted() {
				mHandler.sendMessage(Message.obtain(null, 102));
			}
		});
	}

	@Override
	public boolean isPlaying() {
		return mTextToSpeechPlayer.isPlaying();
	}

	@Override
	public void pause() {
		mTextToSpeechPlayer.pause();
	}

	@Override
	public void start() {
		mTextToSpeechPlayer.play();
	}

	/**
	 * Stops the engine, empties the queued text, then shuts the engine down; after shutdown the
	 * engine cannot speak again until initMediaPlayer creates a new player.
	 */
	@Override
	public void release() {
		mTextToSpeechPlayer.stop();
		mTextToSpeechPlayer.clearData();
		mTextToSpeechPlayer.shutdown();
	}

	@Override
	public void reset() {
		mTextToSpeechPlayer.clearData();
	}

	@Override
	public int getCurrentPosition() {
		return 0;
	}

	@Override
	public int getDuration() {
		return 0;
	}

	@Override
	public void seekTo(Integer i) {
	}

	/**
	 * Looks the article up in the issue layout by the radio item's long id and appends its text to
	 * the speech queue, which also starts speaking unless paused; the 105 message goes out only
	 * after the text is queued.
	 */
	@Override
	public void setDataSource(Context context, RadioItem.RadioArticle song, MyLibraryItem issue) throws Exception {
		mTextToSpeechPlayer.setData(issue.getLayout().getArticle(song.getLongId()));
		mHandler.sendMessage(Message.obtain(null, 105));
	}
}
