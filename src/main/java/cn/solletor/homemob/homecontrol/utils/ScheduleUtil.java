/*
 * The shared state is a static map from key to pending Job, guarded by synchronizing on the map.
 * run() cancels and replaces any Job under the key, then posts the new one, delayed, on the main
 * looper. When the Job fires it starts a new thread for task(), which posts runUi() back to the
 * main thread. That last step checks the cancelled flag under the same lock.
 */
package cn.solletor.homemob.homecontrol.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Keyed one-shot timers: after the delay, {@link ScheduleListener#task()} runs on a worker thread,
 * then {@link ScheduleListener#runUi()} on the main thread. Running a key again replaces its
 * pending timer; cancelling stops it, also between task() and runUi().
 */
public class ScheduleUtil {

    public interface ScheduleListener {
        void task();

        void runUi();
    }

    private static final Map<String, Job> jobs = new HashMap<>();

    public static void run(Context context, String key, long delayMs, ScheduleListener listener) {
        synchronized (jobs) {
            // Cancelling the old Job also skips its runUi if its task() is already running.
            Job old = jobs.remove(key);
            if (old != null) {
                old.cancel();
            }
            // The handler is bound to the main looper whatever thread calls, so run() may be
            // called from any thread.
            Job job = new Job(key, new Handler(context.getMainLooper()), listener);
            jobs.put(key, job);
            job.handler.postDelayed(job, delayMs);
        }
    }

    public static void cancel(String key) {
        synchronized (jobs) {
            Job job = jobs.remove(key);
            if (job != null) {
                job.cancel();
            }
        }
    }

    private static final class Job implements Runnable {
        final String key;
        final Handler handler;
        final ScheduleListener listener;
        /**
         * Written by cancel() on whichever thread calls it, and read on the main thread and the
         * worker, hence volatile.
         */
        volatile boolean cancelled;

        Job(String key, Handler handler, ScheduleListener listener) {
            this.key = key;
            this.handler = handler;
            this.listener = listener;
        }

        void cancel() {
            cancelled = true;
            // Removes only the pending delayed post. A runUi post already queued still runs, but
            // returns at its cancelled check.
            handler.removeCallbacks(this);
        }

        /** Fires on the main thread when the delay is over. */
        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            // task() runs on its own new thread each time. cancel does not stop it; it only stops
            // the runUi that follows.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    listener.task();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (jobs) {
                                if (cancelled) {
                                    return;
                                }
                                // The entry is dropped only while it still maps to this Job, so a
                                // newer Job under the same key stays in the map.
                                if (jobs.get(key) == Job.this) {
                                    jobs.remove(key);
                                }
                                cancelled = true;
                            }
                            listener.runUi();
                        }
                    });
                }
            }, "schedule-" + key).start();
        }
    }
}
