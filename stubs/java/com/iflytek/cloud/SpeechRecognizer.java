/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud): cloud dictation. Speech recognition is a
 * cloud service, so nothing is recorded or sent. A session hears only what a test hands it with
 * deliverResult(json); a session stopped without such a result ends in a "no speech" error.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A dictation recognizer. startListening opens a session; the session ends with onResult (a result
 * handed by a test), with onError on stopListening, or silently on cancel. Callbacks run on the
 * main looper.
 */
public class SpeechRecognizer {
    /** Code of the error reported when a session is stopped with nothing heard. */
    private static final int ERROR_NO_SPEECH = 10118;

    /** The open listening session, if any. */
    private static SpeechRecognizer listeningNow;

    /** Listener of the open session; null when not listening. */
    private RecognizerListener listener;

    private SpeechRecognizer() {
    }

    /** Makes a recognizer; the app passes no init listener. */
    public static SpeechRecognizer createRecognizer(Context context, InitListener initListener) {
        return new SpeechRecognizer();
    }

    /**
     * Test hook: the open listening session, if any, hears json and ends with
     * onResult(new RecognizerResult(json), true).
     */
    public static void deliverResult(final String json) {
        SpeechRecognizer session;
        synchronized (SpeechRecognizer.class) {
            session = listeningNow;
        }
        final RecognizerListener l = session == null ? null : session.endSession();
        if (l != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    l.onResult(new RecognizerResult(json), true);
                }
            });
        }
    }

    /** Recognition parameters; what a handed result says does not depend on them, so none is kept. */
    public void setParameter(String key, String value) {
    }

    /** Opens a session; returns 0. */
    public int startListening(RecognizerListener recognizerListener) {
        synchronized (SpeechRecognizer.class) {
            listener = recognizerListener;
            listeningNow = this;
        }
        // Always 0 (success) here, unlike the SDK, which returns an error code when listening
        // cannot start.
        return 0;
    }

    /** Ends capture; with nothing heard the session ends in a "no speech" error. */
    public void stopListening() {
        final RecognizerListener l = endSession();
        if (l != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    l.onError(new SpeechError(ERROR_NO_SPEECH, "no speech: nothing was heard"));
                }
            });
        }
    }

    /** Ends the session with no further callbacks. */
    public void cancel() {
        endSession();
    }

    /** Closes the open session and returns its listener, or null if none was open. */
    private RecognizerListener endSession() {
        synchronized (SpeechRecognizer.class) {
            RecognizerListener l = listener;
            listener = null;
            if (listeningNow == this) {
                listeningNow = null;
            }
            return l;
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
