/*
 * Stand-in for the Umeng analytics library: page-time tracking calls that record nothing and send
 * nothing.
 */
package com.umeng.analytics;

import android.content.Context;

/**
 * Analytics hooks called when a screen resumes and pauses. Nothing is kept or sent.
 */
public class MobclickAgent {

    private MobclickAgent() {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
