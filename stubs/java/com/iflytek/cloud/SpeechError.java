/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud): an error ending a listening session.
 */
package com.iflytek.cloud;

/**
 * An error code with its description.
 */
public class SpeechError extends Exception {
    private final int errorCode;

    public SpeechError(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return getMessage() + " (error code " + errorCode + ")";
    }
}
