/*
 * Speaks an article one queued portion at a time through the platform TextToSpeech engine. setData
 * splits the title and each text line into sentences and pause markers, playLineByLine hands the
 * queue head to the engine, and the utterance-completed callback removes that head and starts the
 * next until the queue empties, then reports the article as completed. A latch released in onInit
 * keeps anything from being spoken before the engine is ready. The paused and part-finished flags,
 * guarded by the instance lock, decide whether a finished utterance advances the queue.
 */
package com.evsanor.pressreader.android.radio.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.utils.Extensions;

import java.text.BreakIterator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;

import rx.Observable;
import rx.functions.Action1;

@SuppressWarnings("deprecation")
public class TextToSpeechPlayer {

	public static final String ARTICLE_PAUSE = "<article_pause>";
	public static final String PARAGRAPH_PAUSE = "<paragraph_pause>";

	private static final int PARAGRAPH_DELAY = 250;
	private static final int ARTICLE_DELAY = 2000;

	private Locale mLanguage;
	private TextToSpeech mTextToSpeechObject;
	private Queue<String> mTextToSpeechPortions = new LinkedList<String>();
	private boolean mIsPlayPaused;
	/**
	 * True once the queue head has been handed to the engine; stop clears it, so a completion
	 * caused by stopping does not drop the head, and the next play speaks that same portion again
	 * from its start.
	 */
	private boolean mIsPartFinished;
	private String mArticleUID;
	private HashMap<String, String> mSpeechParams = new HashMap<String, String>();

	/**
	 * Count 1 until onInit succeeds with a usable language; zero means initialized. It is not
	 * counted down on engine failure, or on a missing or unsupported language when umlauts are not
	 * replaced, so playback then stays blocked.
	 */
	private CountDownLatch mTtsEngineInitialization = new CountDownLatch(1);

	public TextToSpeechPlayer(Context context, String articleLanguage, final boolean umlautsReplaced, final TextToSpeachListener listener) {

		mLanguage = (umlautsReplaced) ? Locale.ENGLISH : new Locale(articleLanguage);

		mTextToSpeechObject = new TextToSpeech(context, new TextToSpeech.OnInitListener() {

			@Override
			public void onInit(int i) {
				if (i == TextToSpeech.SUCCESS && mTextToSpeechObject != null) {
					int result = mTextToSpeechObject.setLanguage(mLanguage);
					if (!umlautsReplaced && Extensions.oneOf(result, TextToSpeech.LANG_MISSING_DATA, TextToSpeech.LANG_NOT_SUPPORTED)) {
						if (listener != null) {
							safeShutdown();
							listener.onLanguageInstallationRequested();
						}
					} else {
						if (listener != null) {
							listener.onInitialized();
						}
						// The user playback rate is divided by 20, so a setting of 20 gives the
						// engine's normal rate 1.0 and 30 gives 1.5.
						mTextToSpeechObject.setSpeechRate(GApp.sInstance.getUserSettings().getPlaybackRate() / 20.0f);
						mTtsEngineInitialization.countDown();
						// Clear the engine before the first portion is spoken
						mTextToSpeechObject.stop();

						// play may have been called before the engine was ready; it already
						// cleared the paused flag, so queued text starts here.
						if (!mIsPlayPaused) {
							play();
						}
					}

				} else {
					if (listener != null) {
						listener.onTextToSpeechNotInitialized();
					}
					safeShutdown();
				}
			}
		});

		// Set a listener for Speech utterance completion
		mTextToSpeechObject.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
			@Override
			public void onUtteranceCompleted(String utteranceId) {
				synchronized (TextToSpeechPlayer.this) {
					if (mIsPartFinished) {
						mTextToSpeechPortions.poll();
					}

					if (!mIsPlayPaused) {
						if (mTextToSpeechPortions.isEmpty() && mIsPartFinished) {
							listener.onArticleCompleted();
						} else {
							playLineByLine();
						}
					}
				}
			}
		});
	}

	public TextToSpeechPlayer(Context context, String articleLanguage, final TextToSpeachListener listener) {
		this(context, articleLanguage, false, listener);
	}

	private void safeShutdown() {
		if (mTextToSpeechObject != null) {
			mTextToSpeechObject.shutdown();
		}
	}

	/**
	 * Appends to whatever is already queued rather than replacing it. Example: title "News" and
	 * one line "Hi there. Bye." queue article pause, "News", paragraph pause, "Hi there. ",
	 * "Bye.", paragraph pause; every portion later uses the article id as its utterance id.
	 */
	public synchronized void setData(Article article) throws Exception {
		mTextToSpeechPortions.add(ARTICLE_PAUSE);
		if (article.getTitle() != null) {
			mTextToSpeechPortions.add(article.getTitle().getText());
		}

		final BreakIterator boundary = BreakIterator.getSentenceInstance(mLanguage);

		mArticleUID = article.getArticleUID();

		mTextToSpeechPortions.add(PARAGRAPH_PAUSE);

		Observable.from(article.getTextLines()).forEach(new Action1<String>() {
			@Override
			public void call(String line) {
				boundary.setText(line);
				int start = boundary.first();
				for (int end = boundary.next(); end != BreakIterator.DONE; start = end, end = boundary.next()) {
					String sentence = line.substring(start, end);
					mTextToSpeechPortions.add(sentence);
				}
				mTextToSpeechPortions.add(PARAGRAPH_PAUSE);
			}
		});
		
		if (!mIsPlayPaused) {
			play();
		}
	}

	private synchronized void playLineByLine() {
		if (mTextToSpeechPortions.isEmpty() || mIsPlayPaused || mTtsEngineInitialization.getCount() != 0) {
			return;
		}

		// element only peeks; the head is removed in the completion callback once the engine
		// reports it finished.
		String textPortion = mTextToSpeechPortions.element();
		if (textPortion != null) {
			mSpeechParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, mArticleUID);

			switch (textPortion) {
			case PARAGRAPH_PAUSE:
				mTextToSpeechObject.playSilence(PARAGRAPH_DELAY, TextToSpeech.QUEUE_FLUSH, mSpeechParams);
				break;
			case ARTICLE_PAUSE:
				mTextToSpeechObject.playSilence(ARTICLE_DELAY, TextToSpeech.QUEUE_FLUSH, mSpeechParams);
				break;
			default:
				// QUEUE_FLUSH drops anything still inside the engine, so at most one portion is in
				// it at a time.
				mTextToSpeechObject.speak(textPortion, TextToSpeech.QUEUE_FLUSH, mSpeechParams);
				break;
			}
			mIsPartFinished = true;
		}
	}

	public synchronized void pause() {
		mIsPlayPaused = true;
		stop();
	}

	public synchronized void stop() {
		mIsPartFinished = false;
		mTextToSpeechObject.stop();
	}

	public void shutdown() {
		safeShutdown();
	}

	public synchronized void play() {
		mIsPlayPaused = false;

		// A running utterance is left alone so a second play call does not restart it; the
		// completion callback continues the queue.
		if (!isInitialized() || mTextToSpeechObject.isSpeaking()) {
			return;
		}

		playLineByLine();
	}

	public boolean isInitialized() {
		return (mTtsEngineInitialization.getCount() == 0);
	}

	public boolean isPlaying() {
		return (mTextToSpeechObject.isSpeaking() && !mIsPlayPaused);
	}

	public synchronized void clearData() {
		mTextToSpeechPortions.clear();
		stop();
	}

	public interface TextToSpeachListener {

		void onInitialized();

		void onTextToSpeechNotInitialized();

		void onLanguageInstallationRequested();

		void onArticleCompleted();

	}
}
