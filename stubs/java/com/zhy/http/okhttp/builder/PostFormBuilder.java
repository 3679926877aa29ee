/*
 * Stand-in for the okhttputils library (com.zhy.http.okhttp): builder of a POST with a form body.
 */
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * Builds a POST whose body is the params as application/x-www-form-urlencoded, with the given
 * request headers.
 */
public class PostFormBuilder {
    private String url;
    private Map<String, String> headers;
    private Map<String, String> params;

    public PostFormBuilder headers(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public PostFormBuilder params(Map<String, String> params) {
        this.params = params;
        return this;
    }

    public PostFormBuilder url(String url) {
        this.url = url;
        return this;
    }

    public RequestCall build() {
        FormBody.Builder body = new FormBody.Builder();
        // A null params map throws here, unlike okhttputils, which then posts an empty form.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            body.add(entry.getKey(), entry.getValue());
        }
        Request.Builder request = new Request.Builder().url(url).post(body.build());
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                request.header(entry.getKey(), entry.getValue());
            }
        }
        return new RequestCall(request.build());
    }
}
