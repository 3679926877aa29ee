/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud): cloud dictation. Speech recognition is a
 * cloud service, so nothing is recorded or sent. A session hears only what a test hands it with
 * deliverResult(json); a session stopped without such a result ends in a "no speech" error.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * A dictation recognizer. startListening opens a session; the session ends with onResult (a result
 * handed by a test), with onError on stopListening, or silently on cancel. Callbacks run on the
 * main looper.
 */
public class SpeechRecognizer {
    /** Code of the error reported when a session is stopped with nothing heard. */
    public static final int ERROR_NO_SPEECH = 10118;

    /** The session a handed result goes to, if one is open. */
    private static SpeechRecognizer listeningNow;
    /** A result handed while no session was open; the next session hears it. */
    private static String handedResult;

    private final Map<String, String> parameters = new HashMap<String, String>();
    /** Listener of the open session; null when not listening. */
    private RecognizerListener listener;

    private SpeechRecognizer() {
    }

    /** Makes a recognizer; a non-null initListener is told onInit(0) on the main looper. */
    public static SpeechRecognizer createRecognizer(Context context, final InitListener initListener) {
        if (initListener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    initListener.onInit(0);
                }
            });
        }
        return new SpeechRecognizer();
    }

    /**
     * Test hook: the open listening session hears json (onEndOfSpeech, then
     * onResult(new RecognizerResult(json), true)); with no session open, the next session to
     * start hears it.
     */
    public static void deliverResult(String json) {
        SpeechRecognizer target;
        synchronized (SpeechRecognizer.class) {
            target = listeningNow;
            if (target == null) {
                handedResult = json;
                return;
            }
        }
        target.finish(json);
    }

    /** Sets one parameter; "params" with a null value clears them all. */
    public boolean setParameter(String key, String value) {
        synchronized (SpeechRecognizer.class) {
            if ("params".equals(key) && value == null) {
                parameters.clear();
            } else if (value == null) {
                parameters.remove(key);
            } else {
                parameters.put(key, value);
            }
        }
        return true;
    }

    /** Opens a session (ending any this recognizer had open); returns 0. */
    public int startListening(RecognizerListener recognizerListener) {
        final RecognizerListener l = recognizerListener;
        String handed;
        synchronized (SpeechRecognizer.class) {
            listener = l;
            listeningNow = this;
            handed = handedResult;
            handedResult = null;
        }
        post(new Runnable() {
            @Override
            public void run() {
                l.onBeginOfSpeech();
            }
        });
        if (handed != null) {
            finish(handed);
        }
        return 0;
    }

    /** Ends capture; with nothing heard the session ends in a "no speech" error. */
    public void stopListening() {
        final RecognizerListener l = endSession();
        if (l == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                l.onEndOfSpeech();
                l.onError(new SpeechError(ERROR_NO_SPEECH, "no speech: nothing was heard"));
            }
        });
    }

    /** Ends the session with no further callbacks. */
    public void cancel() {
        endSession();
    }

    private void finish(final String json) {
        final RecognizerListener l = endSession();
        if (l == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                l.onEndOfSpeech();
                l.onResult(new RecognizerResult(json), true);
            }
        });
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
