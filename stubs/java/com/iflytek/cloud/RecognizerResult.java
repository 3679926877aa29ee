/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud): one recognition result.
 */
package com.iflytek.cloud;

/**
 * A result in the service's JSON result format (what the app's JsonParser.parseIatResult reads).
 */
public class RecognizerResult {
    private final String json;

    public RecognizerResult(String json) {
        this.json = json;
    }

    public String getResultString() {
        return json;
    }
}
