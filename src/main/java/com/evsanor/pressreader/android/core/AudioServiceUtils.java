/*
 * Process-wide static helpers for audio focus and phone call state. At class load, a static
 * initializer registers one PhoneStateListener with the telephony service. It forwards ringing or
 * off-hook as active=true, and idle as false, to whichever IncomingCallsListener is set. Each
 * requestAudioFocus builds one focus listener bound to a MediaPlayer or a RadioPlayer, abandons
 * any previous one, and asks AudioManager for music-stream focus. Only one focus listener and one
 * calls listener are held at a time, so a new request displaces the previous player.
 */
package com.evsanor.pressreader.android.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.radio.RadioPlayer;

public class AudioServiceUtils {
    /**
     * The manager is fetched through GApp.sInstance in the static initializer, so that instance
     * must be set before this class is first used.
     */
    private static final TelephonyManager mTelephonyManager;
    /**
     * This is the listener currently registered with AudioManager. Null means this class holds no
     * focus request.
     */
    private static AudioManager.OnAudioFocusChangeListener sFocusChangeListener;
    private static IncomingCallsListener sIncomingCallsListener;

    public interface AudioServiceListener {
        void audioServiceMediaPlayerStateChanged(MediaPlayer mp);
    }

    public interface AudioRadioServiceListener {
        void audioServiceMediaPlayerStateChanged(RadioPlayer mp);
    }

    public interface IncomingCallsListener {
        void onCallStateChanged(boolean active);
    }

    static {
        mTelephonyManager = ((TelephonyManager) GApp.sInstance.getSystemService(Context.TELEPHONY_SERVICE));
        mTelephonyManager.listen(new PhoneStateListener() {
                                     @Override
                                     public void onCallStateChanged(int state, String incomingNumber) {
                                         if (sIncomingCallsListener != null) {
                                             // Ringing and off-hook both count as an active call.
                                             // Idle reports false.
                                             sIncomingCallsListener.onCallStateChanged(state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK);
                                         }
                                     }
                                 }
                , PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Setting a listener replaces any earlier one, because only one is kept.
     */
    public static void listenForIncomingCalls(IncomingCallsListener listener) {
        sIncomingCallsListener = listener;
    }

    public static void stopListeningForCalls() {
        sIncomingCallsListener = null;
    }

    public static boolean isTelephoneIdle() {
        // The call state is read directly, whether or not a calls listener is set.
        return mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * Requests audio focus for current application and defines the behaviour of media player when the focus is lost
     */
    public static void requestAudioFocus(Context context, RadioPlayer mp, AudioRadioServiceListener audioServiceListener) {
        // Overload resolution picks the RadioPlayer variant, so focus changes pause or resume this
        // radio player.
        requestAudioFocusInternal(context, mp, audioServiceListener);
    }

    /**
     * Requests audio focus for current application and defines the behaviour of media player when the focus is lost
     */
    public static void requestAudioFocus(Context context, MediaPlayer mp, AudioServiceListener audioServiceListener) {
        requestAudioFocusInternal(context, mp, audioServiceListener);
    }

    private static void requestAudioFocusInternal(Context context, final MediaPlayer mediaPlayer, final AudioServiceListener audioServiceListener) {
        // The old registration is released first, so the previous player stops reacting to focus
        // changes before the new listener takes the static field.
        if (sFocusChangeListener != null)
            abandonAudioFocus(context);

        sFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                // With a null player, the listener stays registered but ignores every change and
                // never notifies.
                if (mediaPlayer == null)
                    return;

                // A player in the wrong state throws IllegalStateException. It is printed, and the
                // state listener below still runs.
                try {
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            if (!mediaPlayer.isPlaying())
                                mediaPlayer.start();
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS:
                            if (mediaPlayer.isPlaying())
                                mediaPlayer.pause();
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            if (mediaPlayer.isPlaying())
                                mediaPlayer.pause();
                            break;

                        // Other gain codes start playback if stopped; other losses, including
                        // AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, leave the player as it is.
                        default:
                            // Gain codes are positive and loss codes negative. For example,
                            // AUDIOFOCUS_GAIN_TRANSIENT (2) starts a stopped player, while -3
                            // (duck) falls through untouched.
                            if (focusChange > 0 && !mediaPlayer.isPlaying())
                                mediaPlayer.start();
                            break;
                    }
                } catch (IllegalStateException exc) {
                    exc.printStackTrace();
                }

                // The listener hears about every change the player handled, including ones where
                // the player call threw.
                if (audioServiceListener != null)
                    audioServiceListener.audioServiceMediaPlayerStateChanged(mediaPlayer);
            }
        };
        requestAudioFocus(context);
    }

    /**
     * Requests audio focus for current application and defines the behaviour of media player when the focus is lost
     */
    private static void requestAudioFocusInternal(Context context, final RadioPlayer radioPlayer, final AudioRadioServiceListener audioServiceListener) {
        if (sFocusChangeListener != null)
            abandonAudioFocus(context);

        sFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                // A null radio player makes this listener a no-op, as in the MediaPlayer variant.
                if (radioPlayer == null)
                    return;

                try {
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            if (!radioPlayer.isPlaying())
                                radioPlayer.start();
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS:
                            if (radioPlayer.isPlaying())
                                radioPlayer.pause();
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            if (radioPlayer.isPlaying())
                                radioPlayer.pause();
                            break;

                        default:
                            // Other gain codes start the radio if stopped; ducking and other losses
                            // leave it as it is, mirroring the MediaPlayer variant.
                            if (focusChange > 0 && !radioPlayer.isPlaying())
                                radioPlayer.start();
                            break;
                    }
                } catch (IllegalStateException exc) {
                    exc.printStackTrace();
                }

                // The radio's listener is notified after every handled change, even when the radio
                // call threw.
                if (audioServiceListener != null)
                    audioServiceListener.audioServiceMediaPlayerStateChanged(radioPlayer);
            }
        };
        requestAudioFocus(context);
    }

    /**
     * This asks for long-term focus on the music stream. The request's result code is not checked,
     * and later changes reach only sFocusChangeListener.
     */
    private static void requestAudioFocus(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        audioManager.requestAudioFocus(sFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public static void abandonAudioFocus(Context context) {
        abandonAudioFocusInternal(context);
    }

    private static void abandonAudioFocusInternal(Context context) {
        // The abandon call is made only if a listener exists. The field is cleared either way, so
        // a second abandon does nothing.
        if (sFocusChangeListener != null) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            audioManager.abandonAudioFocus(sFocusChangeListener);
        }
        sFocusChangeListener = null;
    }
}
