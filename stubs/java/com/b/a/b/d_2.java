/*
 * Stand-in for an image-loading library under the name the app's code uses (com.b.a.b.d_2): hands
 * on to Universal-Image-Loader 1.9.5's ImageLoader singleton, which the application initialises.
 */
package com.b.a.b;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * a() gives the shared loader; a(String, ImageView) shows the image at the URI in the view.
 */
public class d_2 {
    private static final d_2 INSTANCE = new d_2();

    private d_2() {
    }

    /** ImageLoader.getInstance(). */
    public static d_2 a() {
        return INSTANCE;
    }

    /** ImageLoader.displayImage(uri, imageView). */
    public void a(String uri, ImageView imageView) {
        ImageLoader.getInstance().displayImage(uri, imageView);
    }
}
