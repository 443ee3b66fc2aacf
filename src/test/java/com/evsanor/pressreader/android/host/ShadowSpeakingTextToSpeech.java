package com.evsanor.pressreader.android.host;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Host stand-in, not app code: Robolectric's text to speech engine finishes what it speaks but
 * never reports that it is ready and has no silences. As a device's engine does, it reports its
 * start to the app, and a silence of the asked length is started and then reported done.
 */
@Implements(TextToSpeech.class)
public class ShadowSpeakingTextToSpeech extends ShadowTextToSpeech {
    /** The engine is bound: the app is told that it is ready, on the main thread. */
    @Implementation
    @Override
    protected int initTts() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getOnInitListener() != null) {
                    getOnInitListener().onInit(TextToSpeech.SUCCESS);
                }
            }
        });
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    @SuppressWarnings("deprecation")
    protected int playSilence(long durationInMs, int queueMode, HashMap<String, String> params) {
        final String id = params == null ? null : params.get(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID);
        UtteranceProgressListener listener = getUtteranceProgressListener();
        if (listener != null) {
            listener.onStart(id);
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                UtteranceProgressListener listener = getUtteranceProgressListener();
                if (listener != null) {
                    listener.onDone(id);
                }
            }
        }, durationInMs);
        return TextToSpeech.SUCCESS;
    }
}
