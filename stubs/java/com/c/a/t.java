/*
 * Stand-in for an image-loading library under the name the app's code uses (com.c.a.t): hands on
 * to Picasso 2.5.2 (Picasso.with).
 */
package com.c.a;

import android.content.Context;

import com.squareup.picasso.Picasso;

/**
 * The shared Picasso instance; a(String) starts a load request.
 */
public class t {
    private final Picasso picasso;

    private t(Picasso picasso) {
        this.picasso = picasso;
    }

    /** Picasso.with(context). */
    public static t a(Context context) {
        return new t(Picasso.with(context));
    }

    /** Picasso.load(path). */
    public LoadRequest a(String path) {
        return new LoadRequest(picasso.load(path));
    }
}
