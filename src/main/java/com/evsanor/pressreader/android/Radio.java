package com.evsanor.pressreader.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.evsanor.pressreader.android.core.RadioItem;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.radio.RadioData;
import com.evsanor.pressreader.android.radio.RadioService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Listens to an issue article by article through RadioService, with the issue named by the extras
 * of PageController.getRadio. A downloaded issue is read aloud by text to speech when the user
 * setting allows it; otherwise the articles' audio is streamed. Media-button key events, also
 * those RemoteControlReceiver turns notification buttons into, control playback. When opened from
 * the page view, "go to article" closes with NewspaperView.RESULT_GOTO_ARTICLE and the article's id
 * under "article_id". On an issue the user has not bought, only the free articles play in full and
 * the others stop after the free listening time.
 */
public class Radio extends BaseActivity {

    private static final String EXTRA_TITLE = "issue_title";
    private static final String EXTRA_CID = "issue_cid";
    private static final String EXTRA_DATE = "issue_date";
    private static final String EXTRA_SERVICE = "issue_service_name";
    private static final String EXTRA_BACK_PAGEVIEW = "issue_back_pageview";
    private static final String EXTRA_ARTICLE = "issue_article_id";
    private static final String EXTRA_PAGE = "issue_page";

    /**
     * True while a Radio with an issue exists, so media keys can be handed to it.
     */
    private static boolean sPlayingRadio;

    private final Messenger mClient = new Messenger(new IncomingHandler());
    private Messenger mRadioService;
    private boolean mBound;

    private RadioItem mRadioItem;
    private MyLibraryItem mMyLibraryItem;
    private boolean mIssueSent;
    private boolean mPlaying;
    private boolean mSeeking;
    private boolean mLimitShown;

    private TextView mSectionView;
    private TextView mArticleView;
    private SeekBar mSeekBar;
    private ImageButton mPlayButton;
    private View mProgress;
    private Subscription mLoadSubscription;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mRadioService = new Messenger(service);
            Message register = Message.obtain(null, RadioService.MSG_REGISTER_CLIENT);
            register.replyTo = mClient;
            send(register);
            sendIssueIfReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mRadioService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A media key that finds no Radio on top goes to the Radio playing, if there is one.
        if (!getIntent().hasExtra(EXTRA_CID)) {
            if (sPlayingRadio) {
                startActivity(new Intent(this, Radio.class)
                        .putExtras(getIntent())
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            }
            finish();
            return;
        }
        sPlayingRadio = true;

        setContentView(R.layout.radio);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));

        mSectionView = (TextView) findViewById(R.id.radio_section);
        mArticleView = (TextView) findViewById(R.id.radio_article_title);
        mProgress = findViewById(R.id.progress);
        mSeekBar = (SeekBar) findViewById(R.id.radio_seek_bar);
        mPlayButton = (ImageButton) findViewById(R.id.playback_control_play);

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(Message.obtain(null, RadioService.MSG_PLAY_PAUSE));
            }
        });
        findViewById(R.id.playback_control_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveArticle(1);
            }
        });
        findViewById(R.id.playback_control_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveArticle(-1);
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mSeeking = false;
                send(Message.obtain(null, RadioService.MSG_SEEK_TO, seekBar.getProgress()));
            }
        });

        View gotoArticle = findViewById(R.id.radio_goto_article);
        gotoArticle.setVisibility(getIntent().getBooleanExtra(EXTRA_BACK_PAGEVIEW, false) ? View.VISIBLE : View.GONE);
        gotoArticle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioItem.RadioArticle article = getCurrentArticle();
                if (article != null) {
                    setResult(NewspaperView.RESULT_GOTO_ARTICLE, new Intent().putExtra("article_id", article.getLongId()));
                    finish();
                }
            }
        });

        updatePlayButton();
        startService(new Intent(this, RadioService.class));
        mBound = bindService(new Intent(this, RadioService.class), mConnection, Context.BIND_AUTO_CREATE);
        loadIssue();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleKeyEvent((KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (handleKeyEvent(event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLoadSubscription != null) {
            mLoadSubscription.unsubscribe();
        }
        if (mBound) {
            // Leaving the screen ends the playback; the service saves the listening position.
            if (isFinishing() && mRadioService != null) {
                send(Message.obtain(null, RadioService.MSG_STOP));
            }
            Message unregister = Message.obtain(null, RadioService.MSG_UNREGISTER_CLIENT);
            unregister.replyTo = mClient;
            send(unregister);
            unbindService(mConnection);
            mBound = false;
        }
        if (getIntent().hasExtra(EXTRA_CID)) {
            sPlayingRadio = false;
            if (isFinishing()) {
                stopService(new Intent(this, RadioService.class));
            }
        }
    }

    /**
     * Reads the issue's articles off the main thread: from the downloaded layout for text to
     * speech, otherwise from the server's radio listing with the audio addresses.
     */
    private void loadIssue() {
        final String cid = getIntent().getStringExtra(EXTRA_CID);
        final String title = getIntent().getStringExtra(EXTRA_TITLE);
        final Service service = ServiceManager.getByNameOrDefault(getIntent().getStringExtra(EXTRA_SERVICE));
        final Date date;
        try {
            date = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(getIntent().getStringExtra(EXTRA_DATE));
        } catch (ParseException | NullPointerException e) {
            showErrorAndFinish();
            return;
        }

        mLoadSubscription = Observable.create(new Observable.OnSubscribe<RadioItem>() {
            @Override
            public void call(Subscriber<? super RadioItem> subscriber) {
                RadioItem radio = null;
                MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().findItem(cid, date);
                if (item != null && GApp.sInstance.getUserSettings().isLocalTTsEngine()) {
                    item.loadLayout(false).toBlocking().first();
                    if (item.getLayout() != null) {
                        radio = RadioItem.Load(item);
                    }
                }
                if (radio != null) {
                    mMyLibraryItem = item;
                } else if (service != null) {
                    radio = RadioItem.Load(cid, date, service);
                }
                if (radio != null) {
                    radio.setService(service);
                    Newspaper newspaper = GApp.sInstance.getNewspaperProvider().getNewspaper(cid);
                    String languageIso = newspaper != null ? newspaper.getLanguageIso() : null;
                    if (TextUtils.isEmpty(languageIso) && item != null) {
                        languageIso = item.getLanguageIso();
                    }
                    radio.setLanguageIso(languageIso);
                    radio.initNotificationTitle(title, date);
                }
                subscriber.onNext(radio);
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<RadioItem>() {
                    @Override
                    public void call(RadioItem radio) {
                        mProgress.setVisibility(View.GONE);
                        if (radio == null) {
                            showErrorAndFinish();
                            return;
                        }
                        mRadioItem = radio;
                        selectStartArticle();
                        updateArticleViews();
                        sendIssueIfReady();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        showErrorAndFinish();
                    }
                });
    }

    /**
     * The article or page asked for by the caller, else the position saved from the last listening.
     */
    private void selectStartArticle() {
        String articleId = getIntent().getStringExtra(EXTRA_ARTICLE);
        int page = getIntent().getIntExtra(EXTRA_PAGE, 0);
        if (TextUtils.isEmpty(articleId) && page <= 0) {
            if (getCurrentArticle() == null) {
                mRadioItem.mCurrentSection = 0;
                mRadioItem.mCurrentArticle = 0;
            }
            return;
        }
        for (int section = 0; section <= mRadioItem.getSectionsCount(); section++) {
            for (int article = 0; article <= mRadioItem.getArticlesCount(section); article++) {
                RadioItem.RadioArticle a = mRadioItem.getArticle(section, article);
                boolean match = !TextUtils.isEmpty(articleId)
                        ? articleId.equals(a.getRegionId()) || articleId.equals(a.getLongId())
                        : a.getPage() == page;
                if (match) {
                    mRadioItem.mCurrentSection = section;
                    mRadioItem.mCurrentArticle = article;
                    return;
                }
            }
        }
    }

    private void sendIssueIfReady() {
        if (mIssueSent || mRadioItem == null || mRadioService == null) {
            return;
        }
        mIssueSent = true;
        send(Message.obtain(null, RadioService.MSG_ISSUE_LOADED, new RadioData(mRadioItem, mMyLibraryItem)));
    }

    private RadioItem.RadioArticle getCurrentArticle() {
        return mRadioItem != null ? mRadioItem.getArticle(mRadioItem.mCurrentSection, mRadioItem.mCurrentArticle) : null;
    }

    private void playCurrentArticle() {
        RadioItem.RadioArticle article = getCurrentArticle();
        if (article == null) {
            return;
        }
        mLimitShown = false;
        if (isFreeLimitReached(article, 0)) {
            showFreeLimit();
            return;
        }
        mSeekBar.setProgress(0);
        send(Message.obtain(null, RadioService.MSG_PLAY_ARTICLE, article));
        updateArticleViews();
    }

    /**
     * Steps to the neighbouring article, across sections, and plays it.
     */
    private void moveArticle(int step) {
        if (mRadioItem == null) {
            return;
        }
        int section = mRadioItem.mCurrentSection;
        int article = mRadioItem.mCurrentArticle + step;
        if (article > mRadioItem.getArticlesCount(section)) {
            if (section >= mRadioItem.getSectionsCount()) {
                return;
            }
            section++;
            article = 0;
        } else if (article < 0) {
            if (section == 0) {
                return;
            }
            section--;
            article = mRadioItem.getArticlesCount(section);
        }
        mRadioItem.mCurrentSection = section;
        mRadioItem.mCurrentArticle = article;
        playCurrentArticle();
    }

    /**
     * Only for an issue not bought: an article plays in full when it was opened before or while
     * free articles are left (it then counts as opened); others only for the free listening time
     * in seconds.
     */
    private boolean isFreeLimitReached(RadioItem.RadioArticle article, int positionMs) {
        if (!mRadioItem.isLimited() || mRadioItem.mLicenseOpenedArticles.contains(article.getId())) {
            return false;
        }
        if (mRadioItem.mLicenseOpenedArticles.size() < mRadioItem.getFreeArticlesCount()) {
            mRadioItem.mLicenseOpenedArticles.add(article.getId());
            return false;
        }
        return positionMs >= mRadioItem.getFreePlayDuration() * 1000;
    }

    private void showFreeLimit() {
        if (mPlaying) {
            send(Message.obtain(null, RadioService.MSG_PLAY_PAUSE));
        }
        if (mLimitShown || isFinishing()) {
            return;
        }
        mLimitShown = true;
        new AlertDialog.Builder(this)
                .setTitle(R.string.radio)
                .setMessage(R.string.radio_free_limit_reached)
                .setPositiveButton(R.string.btn_ok, null)
                .show();
    }

    /**
     * Play, pause, next, previous and stop keys; true when the key was used.
     */
    private boolean handleKeyEvent(KeyEvent event) {
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                send(Message.obtain(null, RadioService.MSG_PLAY_PAUSE));
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (!mPlaying) {
                    send(Message.obtain(null, RadioService.MSG_PLAY_PAUSE));
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (mPlaying || mRadioItem == null) {
                    send(Message.obtain(null, RadioService.MSG_PLAY_PAUSE));
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                moveArticle(1);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                moveArticle(-1);
                return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                send(Message.obtain(null, RadioService.MSG_STOP));
                if (mRadioItem != null) {
                    finish();
                }
                return true;
            default:
                return false;
        }
    }

    private void send(Message message) {
        if (mRadioService == null) {
            return;
        }
        try {
            mRadioService.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void updateArticleViews() {
        RadioItem.RadioArticle article = getCurrentArticle();
        if (article == null) {
            return;
        }
        mSectionView.setText(mRadioItem.getSection(mRadioItem.mCurrentSection).getTitle());
        mArticleView.setText(article.getTitle());
    }

    private void updatePlayButton() {
        mPlayButton.setImageResource(mPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        mPlayButton.setContentDescription(getString(mPlaying ? R.string.radio_pause : R.string.radio_play));
    }

    private void showErrorAndFinish() {
        Toast.makeText(this, R.string.radio_not_available, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Text to speech is missing or lacks the article's language: offer the system's installer.
     */
    private void showTtsInstall() {
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(R.string.radio_tts_not_installed)
                .setPositiveButton(R.string.btn_install, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            startActivity(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    private class IncomingHandler extends Handler {
        IncomingHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case RadioService.MSG_CONFIGURED_PLAYER:
                    // Text to speech has no position to show or seek to.
                    mSeekBar.setVisibility((Integer) msg.obj == RadioService.ARG_PLAYER_TTS ? View.GONE : View.VISIBLE);
                    playCurrentArticle();
                    break;
                case RadioService.MSG_PLAYBACK_READY:
                    mSeekBar.setMax((Integer) msg.obj);
                    mSeekBar.setProgress(0);
                    break;
                case RadioService.MSG_PLAYBACK_PROGRESS:
                    int position = (Integer) msg.obj;
                    if (!mSeeking) {
                        mSeekBar.setProgress(position);
                    }
                    RadioItem.RadioArticle article = getCurrentArticle();
                    if (article != null && isFreeLimitReached(article, position)) {
                        showFreeLimit();
                    }
                    break;
                case RadioService.MSG_PLAYBACK_STATE_CHANGED:
                case RadioService.MSG_INCOMING_CALL:
                    mPlaying = (Boolean) msg.obj;
                    updatePlayButton();
                    break;
                case RadioService.MSG_PLAYBACK_COMPLETED:
                    // The service has moved the shared issue to the next article.
                    mSeekBar.setProgress(0);
                    updateArticleViews();
                    RadioItem.RadioArticle next = getCurrentArticle();
                    if (next != null && isFreeLimitReached(next, 0)) {
                        showFreeLimit();
                    }
                    break;
                case RadioService.MSG_PLAYBACK_FINISHED:
                    mPlaying = false;
                    updatePlayButton();
                    Toast.makeText(Radio.this, R.string.radio_finished, Toast.LENGTH_LONG).show();
                    break;
                case RadioService.MSG_PLAYBACK_ERROR:
                case RadioService.MSG_MEDIA_PLAYER_UNKNOWN_ERROR:
                    mPlaying = false;
                    updatePlayButton();
                    Toast.makeText(Radio.this, R.string.radio_playback_error, Toast.LENGTH_LONG).show();
                    break;
                case RadioService.MSG_CHECK_TTS_INSTALLED:
                case RadioService.MSG_ON_LANGUAGE_INSTALLATION_REQUESTED:
                    showTtsInstall();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}
