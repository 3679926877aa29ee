/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud): told when a recognizer is ready.
 */
package com.iflytek.cloud;

/**
 * Gets the recognizer's start-up code (0 = ready).
 */
public interface InitListener {
    void onInit(int code);
}
