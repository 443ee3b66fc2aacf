/*
 * Runs radio playback as a bound service that clients reach through a Messenger. Clients register
 * a reply Messenger, send an issue, then send play, pause, seek and stop commands, and get state,
 * progress and error messages back. Commands and player events all pass through one handler, so
 * shared player state changes there in turn. The exceptions are the progress timer and the
 * thread-pool start task. Loading an issue picks a text-to-speech or MediaPlayer engine. Playing
 * an article resets that engine and sets a data source, and actual playback begins in onPrepared.
 * Incoming calls and audio becoming noisy can pause or resume playback.
 */
package com.evsanor.pressreader.android.radio;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.AudioServiceUtils;
import com.evsanor.pressreader.android.core.RadioItem;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.downloading.BaseService;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.utils.ArticleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class RadioService extends BaseService implements AudioServiceUtils.AudioRadioServiceListener {

	private static final String TAG = "RadioService";

	public static final int NOTIFICATION_ID = 10001;

	/**
	 * These values are carried in MSG_CONFIGURED_PLAYER's obj to tell clients which engine the
	 * loaded issue uses.
	 */
	public static final int ARG_PLAYER_MEDIA = 0;
	public static final int ARG_PLAYER_TTS = 1;

	/**
	 * Commands that clients send to the service's Messenger.
	 */
	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;
	public static final int MSG_ISSUE_LOADED = 3;
	public static final int MSG_PLAY_ARTICLE = 4;
	public static final int MSG_PLAY_PAUSE = 5;
	public static final int MSG_STOP = 6;
	public static final int MSG_SEEK_TO = 7;
	public static final int MSG_INIT_MEDIA_PLAYER_AND_PLAY = 8;

	/**
	 * Events the players post to the service's own handler; several are passed on to clients.
	 */
	public static final int MSG_ARTICLE_COMPLETED = 102;
	public static final int MSG_PLAYER_UNKNOWN_ERROR = 101;
	public static final int MSG_CHECK_TTS_INSTALLED = 103;
	public static final int MSG_ON_LANGUAGE_INSTALLATION_REQUESTED = 104;
	public static final int MSG_ON_PLAYBACK_PREPARED = 105;

	/**
	 * Messages the service sends to every registered client.
	 */
	public static final int MSG_PLAYBACK_ERROR = 1000;
	public static final int MSG_MEDIA_PLAYER_UNKNOWN_ERROR = 1001;
	public static final int MSG_PLAYBACK_READY = 1002;
	public static final int MSG_PLAYBACK_COMPLETED = 1003;
	public static final int MSG_PLAYBACK_STATE_CHANGED = 1004;
	public static final int MSG_PLAYBACK_PROGRESS = 1005;
	public static final int MSG_INCOMING_CALL = 1006;
	public static final int MSG_PLAYBACK_FINISHED = 1007;
	public static final int MSG_CONFIGURED_PLAYER = 1008;

	private RadioItem.RadioArticle mCurrentArticle;

	private RadioPlayer mPlayer;
	private MyLibraryItem mMyLibraryItem;

	/**
	 * False from the moment an article is reset until the player reports it prepared. While it is
	 * false, completion, resume and the noisy-audio pause are ignored.
	 */
	private boolean mIsPlaybackReady;
	/**
	 * Set by stop and never cleared in this class, so once stopped, this service instance shows no
	 * more notifications.
	 */
	private boolean mIsStopped;
	private Timer mTimer;

	private boolean mUseTtsEngine;

	private IncomingHandler mIncomingHandler = new IncomingHandler();
	private final Messenger mMessenger = new Messenger(mIncomingHandler);
	/**
	 * Guarded by its own lock because the handler, the progress timer thread and the thread-pool
	 * start task all read or change it.
	 */
	private final ArrayList<Messenger> mClients = new ArrayList<Messenger>();

	/**
	 * Set when the user pauses, so that preparation does not auto-start and a call does not pause
	 * again. Cleared when the user resumes.
	 */
	private boolean mIsPausedFromUi;
	/**
	 * Set when a call pauses playback, or when a call is active before any player exists. Either
	 * way, a ready article is then held paused instead of started.
	 */
	private boolean mIsPausedByIncomingCall;

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	private class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				synchronized (mClients) {
					mClients.add(msg.replyTo);
				}
				break;
			case MSG_UNREGISTER_CLIENT:
				synchronized (mClients) {
					mClients.remove(msg.replyTo);
				}
				break;
			case MSG_ISSUE_LOADED:
				RadioData data = (RadioData) msg.obj;
				mRadioItem = data.getRadioItem();
				mMyLibraryItem = data.getMyLibraryItem();
				// TTS is used only when the user setting asks for it and a library item came with
				// the issue. With the setting on but no library item, the MediaPlayer engine is
				// chosen.
				mUseTtsEngine = GApp.sInstance.getUserSettings().isLocalTTsEngine() && mMyLibraryItem != null;
				if (mPlayer != null) {
					// The previous engine is released before it is replaced, so its resources are
					// freed.
					mPlayer.release();
				}
				mPlayer = mUseTtsEngine ? new RadioTtsPlayer(mIncomingHandler) : new RadioMediaPlayer(mIncomingHandler);

				sendToClients(Message.obtain(null, MSG_CONFIGURED_PLAYER, mUseTtsEngine ? ARG_PLAYER_TTS : ARG_PLAYER_MEDIA));
				initPlayer();
				break;
			case MSG_PLAY_ARTICLE:
				playArticle((RadioItem.RadioArticle) msg.obj);
				break;
			case MSG_PLAY_PAUSE:
				// This needs an issue to have been loaded first, since mPlayer is only created
				// there. The state sent to clients is the opposite of the one read here: playing
				// before the toggle sends false.
				boolean isPlaying = mPlayer.isPlaying();
				if (isPlaying) {
					mIsPausedFromUi = true;
					playPause();
				} else {
					mIsPausedFromUi = false;
					playResume();
				}
				setNotification();
				sendToClients(Message.obtain(null, MSG_PLAYBACK_STATE_CHANGED, !isPlaying));
				break;
			case MSG_STOP:
				stop();
				break;
			case MSG_ARTICLE_COMPLETED:
				// Completions that arrive before the current article has finished preparing are
				// dropped.
				if (mIsPlaybackReady) {
					onCompletion();
				}
				break;
			case MSG_SEEK_TO:
				// A seek while paused is dropped, not stored for later.
				if (mPlayer.isPlaying()) {
					mPlayer.seekTo((Integer) msg.obj);
				}
				break;
			case MSG_INIT_MEDIA_PLAYER_AND_PLAY:
				// obj must be a Boolean; it is unboxed, so null or another type throws.
				initPlayer((boolean) msg.obj);
				break;
			case MSG_CHECK_TTS_INSTALLED:
				sendToClients(Message.obtain(null, MSG_CHECK_TTS_INSTALLED));
				break;
			case MSG_ON_PLAYBACK_PREPARED:
				onPrepared();
				break;
			case MSG_PLAYER_UNKNOWN_ERROR:
				sendToClients(Message.obtain(null, MSG_MEDIA_PLAYER_UNKNOWN_ERROR));
				break;
			case MSG_ON_LANGUAGE_INSTALLATION_REQUESTED:
				sendToClients(Message.obtain(null, MSG_ON_LANGUAGE_INSTALLATION_REQUESTED));
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return 1;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "Service Started.");
		// Both hooks are set up once per service instance. stop ends call listening and onDestroy
		// unregisters the receiver.
		AudioServiceUtils.listenForIncomingCalls(mIncomingCallsListener);
		IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		registerReceiver(mNoisyReceiver, intentFilter);
	}

	private void initPlayer() {
		initPlayer(false);
	}

	private void initPlayer(boolean isCockpit) {
		// The language is an empty string when no issue has been loaded.
		mPlayer.initMediaPlayer(this, mRadioItem != null ? mRadioItem.getLanguageIso() : "", isCockpit);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stop();
		unregisterReceiver(mNoisyReceiver);
	}

	private void sendToClients(Message msg) {
		synchronized (mClients) {
			// An explicit iterator lets clients whose process died, signalled by RemoteException,
			// be removed during the loop. Any other failure is only logged, and that client is
			// kept.
			Iterator<Messenger> iter = mClients.iterator();
			while (iter.hasNext()) {
				Messenger messenger = iter.next();
				try {
					messenger.send(msg);
				} catch (RemoteException e) {
					iter.remove();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reached on the handler thread through MSG_ARTICLE_COMPLETED. If no issue is loaded or the
	 * last article has played, clients get MSG_PLAYBACK_FINISHED and nothing more is played.
	 */
	public void onCompletion() {
		if (mRadioItem == null || ArticleUtils.isLastArticle(mRadioItem)) {
			sendToClients(Message.obtain(null, MSG_PLAYBACK_FINISHED));
			return;
		}

		// With 3 articles in the section, an index of 3 moves to article 0 of the next section,
		// while an index of 1 moves to 2. The next article only gets a data source here; it starts
		// playing once it reports prepared.
		if (mRadioItem.mCurrentArticle == mRadioItem.getArticlesCount(mRadioItem.mCurrentSection)) {
			mRadioItem.mCurrentArticle = 0;
			mRadioItem.mCurrentSection++;
		} else {
			mRadioItem.mCurrentArticle += 1;
		}

		playArticle(mRadioItem.getArticle(mRadioItem.mCurrentSection, mRadioItem.mCurrentArticle));
		sendToClients(Message.obtain(null, MSG_PLAYBACK_COMPLETED));
	}

	public void onPrepared() {
		mIsPlaybackReady = true;
		// Clients learn the new duration even if playback stays paused.
		sendToClients(Message.obtain(null, MSG_PLAYBACK_READY, mPlayer.getDuration()));

		// A user pause carries over to a new article: there is no notification, audio focus or
		// progress timer until the user resumes.
		if (mIsPausedFromUi) {
			return;
		}

		// The notification shows the pause button because playback is about to start, before the
		// asynchronous start has made isPlaying true.
		setNotification(true);
		AudioServiceUtils.requestAudioFocus(this, mPlayer, this);
		// If a call was already active, the article is prepared but held paused. The call listener
		// resumes it when the call ends.
		if (!mIsPausedByIncomingCall) {
			startPlaying();
		} else {
			mPlayer.pause();
		}

		// The old timer is cancelled so that only one progress stream runs. Progress is sent every
		// 1000 ms, starting at once, on the timer's own thread.
		if (mTimer != null) {
			mTimer.cancel();
		}

		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (mPlayer == null) {
					cancel();
					return;
				}
				sendToClients(Message.obtain(null, MSG_PLAYBACK_PROGRESS, mPlayer.getCurrentPosition()));
			}
		}, 0, 1000);
	}

	private void startPlaying() {
		// start runs on the shared thread pool, not the handler thread. Clients are told that
		// playing is true just before start is called.
		GApp.sInstance.getThreadPool().execute(mStartMediaPlayingRunnable);
	}

	private ThreadPool.TagedRunnable mStartMediaPlayingRunnable = new ThreadPool.TagedRunnable("RadioRunnable") {
		@Override
		public void run() {
			sendToClients(Message.obtain(null, MSG_PLAYBACK_STATE_CHANGED, true));
			mPlayer.start();
		}
	};

	private void playResume() {
		// This does nothing while the phone is not idle. It also does nothing before preparation,
		// in which case onPrepared starts playback itself unless the user paused.
		if (!AudioServiceUtils.isTelephoneIdle()) {
			return;
		}

		if (mIsPlaybackReady) {
			AudioServiceUtils.requestAudioFocus(this, mPlayer, this);
			startPlaying();
		}
	}

	private void playPause() {
		// Audio focus is given up on every pause and requested again on each resume and each
		// prepare.
		AudioServiceUtils.abandonAudioFocus(this);
		mPlayer.pause();
	}

	private void saveIssueState() {
		if (mRadioItem != null) {
			mRadioItem.saveCurrentState();
		}
	}

	/**
	 * Frees the player and timer, saves the issue's position, gives up audio focus, stops
	 * listening for calls and removes the notification. It is called on MSG_STOP and from
	 * onDestroy.
	 */
	private void stop() {
		if (mPlayer != null)
			mPlayer.release();

		if (mTimer != null) {
			mTimer.cancel();
		}

		saveIssueState();
		AudioServiceUtils.abandonAudioFocus(this);
		AudioServiceUtils.stopListeningForCalls();
		AudioServiceUtils.abandonAudioFocus(this);
		mIsStopped = true;
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}

	public void setNotification() {
		setNotification(false);
	}

	/**
	 * This needs a loaded issue and a current article, since their titles are read without null
	 * checks. The button shows pause when playing is true or the player is playing, and play
	 * otherwise. For example, after a UI pause it is called with false and shows play.
	 */
	public void setNotification(boolean playing) {
		if (mIsStopped) {
			return;
		}

		Log.i(TAG, "show notification: " + String.valueOf(NOTIFICATION_ID));

		NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "com.evsanor.pressreader.android.channel_radio").setSmallIcon(R.drawable.ic_statusbar)
				.setColor(GApp.sInstance.getResources().getColor(R.color.pressreader_main_green)).setOngoing(true).setOnlyAlertOnce(true);

		PendingIntent pausePending = configurePendingIntent(RemoteControlReceiver.ACTION_NOTIFICATION_BUTTON_PAUSE);
		PendingIntent nextPending = configurePendingIntent(RemoteControlReceiver.ACTION_NOTIFICATION_BUTTON_NEXT);
		PendingIntent prevPending = configurePendingIntent(RemoteControlReceiver.ACTION_NOTIFICATION_BUTTON_PREV);

		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.radio_widget);
		contentView.setOnClickPendingIntent(R.id.playback_control_play, pausePending);
		contentView.setOnClickPendingIntent(R.id.playback_control_next, nextPending);
		contentView.setOnClickPendingIntent(R.id.playback_control_prev, prevPending);

		contentView.setTextViewText(R.id.article_title, mCurrentArticle.getTitle());
		if (mRadioItem.getNotificationTitle() != null)
			contentView.setTextViewText(R.id.radio_issue, mRadioItem.getNotificationTitle());

		contentView.setImageViewBitmap(
				R.id.playback_control_play,
				BitmapFactory.decodeResource(
						getResources(),
						playing || mPlayer.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play
				)
		);
		notification.setContent(contentView);

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, notification.build());
	}

	@NonNull
	private PendingIntent configurePendingIntent(String action) {
		// Request code 0 is shared, but each action string makes a distinct PendingIntent.
		// FLAG_UPDATE_CURRENT refreshes an existing one instead of making a second.
		return PendingIntent.getBroadcast(this, 0, new Intent(action), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Pauses when audio is about to become noisy, such as when headphones are unplugged. It does
	 * not set mIsPausedFromUi, so the next prepared article starts playing again.
	 */
	private BroadcastReceiver mNoisyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!mIsPlaybackReady)
				return;
			if (mPlayer.isPlaying()) {
				playPause();
				sendToClients(Message.obtain(null, MSG_PLAYBACK_STATE_CHANGED, false));
				setNotification(false);
			}
		}
	};

	/**
	 * Clearing mIsPlaybackReady first means a late completion of the old article is ignored.
	 * mCurrentArticle changes only if the data source was accepted. On failure, clients get
	 * MSG_PLAYBACK_ERROR and the engine stays reset.
	 */
	private void playArticle(RadioItem.RadioArticle article) {
		try {
			mIsPlaybackReady = false;
			mPlayer.reset();
			mPlayer.setDataSource(getBaseContext(), article, mMyLibraryItem);
			mCurrentArticle = article;
		} catch (Exception e) {
			e.printStackTrace();
			sendToClients(Message.obtain(null, MSG_PLAYBACK_ERROR));
		}
	}

	private RadioItem mRadioItem;

	private final AudioServiceUtils.IncomingCallsListener mIncomingCallsListener = new AudioServiceUtils.IncomingCallsListener() {
		@Override
		public void onCallStateChanged(boolean isActive) {
			// Before any issue is loaded, the call state is only recorded, so that onPrepared
			// knows to hold the first article paused.
			if (mPlayer == null) {
				mIsPausedByIncomingCall = isActive;
				return;
			}

			// A call pauses playback unless the user had already paused it, and clients get
			// MSG_INCOMING_CALL with false. When a call that caused the pause ends, playback
			// resumes if it is not already playing, and clients get true.
			if (isActive && !mIsPausedFromUi) {
				playPause();
				mIsPausedByIncomingCall = true;
				sendToClients(Message.obtain(null, MSG_INCOMING_CALL, false));
			} else if (mIsPausedByIncomingCall && !isActive) {
				if (!mPlayer.isPlaying()) {
					playResume();
					mIsPausedByIncomingCall = false;
					sendToClients(Message.obtain(null, MSG_INCOMING_CALL, true));
				}
			}
		}
	};

	@Override
	public void audioServiceMediaPlayerStateChanged(RadioPlayer mediaPlayer) {
	}

}
