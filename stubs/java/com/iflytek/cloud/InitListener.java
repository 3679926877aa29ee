/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud): the type of createRecognizer's init
 * listener. The app passes none, so it has no members here.
 */
package com.iflytek.cloud;

/**
 * Would be told when a recognizer is ready.
 */
public interface InitListener {
}
