/*
 * Stand-in for the Umeng analytics library: page-time and event tracking calls that record nothing
 * and send nothing.
 */
package com.umeng.analytics;

import android.content.Context;

/**
 * Analytics hooks called when a screen resumes and pauses, and for an event by id. Nothing is kept
 * or sent.
 */
public class MobclickAgent {

    private MobclickAgent() {
    }

    /**
     * Empty here, unlike Umeng's, which starts timing the page session.
     */
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onEvent(Context context, String eventId) {
    }
}
