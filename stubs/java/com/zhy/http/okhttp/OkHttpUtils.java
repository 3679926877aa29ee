/*
 * Stand-in for the okhttputils library (com.zhy.http.okhttp): the entry points the app calls. The
 * builders make an okhttp3 request and RequestCall runs it on one shared okhttp3 client.
 */
package com.zhy.http.okhttp;

import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;

/**
 * Starts a GET or a form POST request.
 */
public class OkHttpUtils {

    private OkHttpUtils() {
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }
}
