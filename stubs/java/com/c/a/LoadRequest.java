/*
 * Stand-in for an image-loading library (com.c.a): the load request returned by t.a(String), a
 * wrapper of Picasso's RequestCreator. The class name is the stand-in's own; the app never names it.
 */
package com.c.a;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.RequestCreator;

/**
 * One image load, configured in a chain and finished by a(ImageView).
 */
public class LoadRequest {
    private final RequestCreator creator;

    LoadRequest(RequestCreator creator) {
        this.creator = creator;
    }

    /** memoryPolicy(policy, more...). */
    public LoadRequest a(p policy, p[] more) {
        MemoryPolicy[] others = new MemoryPolicy[more.length];
        for (int i = 0; i < more.length; i++) {
            others[i] = more[i].policy;
        }
        creator.memoryPolicy(policy.policy, others);
        return this;
    }

    /** config(bitmapConfig). */
    public LoadRequest a(Bitmap.Config config) {
        creator.config(config);
        return this;
    }

    /** placeholder(drawable resource). */
    public LoadRequest a(int placeholderResId) {
        creator.placeholder(placeholderResId);
        return this;
    }

    /** fit(): resize to the target view's size once it is measured. */
    public LoadRequest a() {
        creator.fit();
        return this;
    }

    /** centerCrop(). */
    public LoadRequest c() {
        creator.centerCrop();
        return this;
    }

    /** into(imageView). */
    public void a(ImageView imageView) {
        creator.into(imageView);
    }
}
