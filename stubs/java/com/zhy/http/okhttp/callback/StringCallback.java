/*
 * Stand-in for the okhttputils library (com.zhy.http.okhttp): the callback a request reports to,
 * with the reply body as text.
 */
package com.zhy.http.okhttp.callback;

import okhttp3.Call;

/**
 * Gets the reply body, decoded as text (charset of the reply, else UTF-8), in onResponse, or the
 * failure in onError; both on the main thread.
 */
public abstract class StringCallback {

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(String response, int id);
}
