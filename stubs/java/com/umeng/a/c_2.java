/*
 * Stand-in for the Umeng analytics library under the name the app's code uses (com.umeng.a.c_2):
 * screen and event tracking calls that record nothing and send nothing.
 */
package com.umeng.a;

import android.content.Context;

/**
 * b(Context) marks a screen resumed, a(Context) paused, b(Context, String) an event by id. Nothing
 * is kept or sent.
 */
public class c_2 {

    private c_2() {
    }

    public static void a(Context context) {
    }

    public static void b(Context context) {
    }

    public static void b(Context context, String eventId) {
    }
}
