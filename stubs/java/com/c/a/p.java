/*
 * Stand-in for an image-loading library under the name the app's code uses (com.c.a.p): Picasso's
 * MemoryPolicy values.
 */
package com.c.a;

import com.squareup.picasso.MemoryPolicy;

/**
 * A memory cache policy: NO_CACHE (do not read the memory cache), NO_STORE (do not store in it).
 */
public final class p {
    public static final p NO_CACHE = new p(MemoryPolicy.NO_CACHE);
    public static final p NO_STORE = new p(MemoryPolicy.NO_STORE);

    final MemoryPolicy policy;

    private p(MemoryPolicy policy) {
        this.policy = policy;
    }
}
