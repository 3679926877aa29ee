/*
 * Stand-in for the WeChat Pay part of the payment library (com.tsy.sdk.pay): billing that answers
 * unpaid. There is no WeChat app here, so a payment is reported as error 1 (WeChat not installed),
 * unless a test has called answerPaidOnce(), which makes the next payment succeed.
 */
package com.tsy.sdk.pay.weixin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The WeChat payer, made once by init; outcomes reach the callback on the main thread.
 */
public class WXPay {
    /** Error code for "WeChat is not installed or too old". */
    private static final int NO_OR_LOW_WX = 1;

    private static WXPay instance;
    private static final AtomicBoolean paidOnce = new AtomicBoolean();

    public interface WXPayResultCallBack {
        void onSuccess();

        void onError(int errorCode);

        void onCancel();
    }

    private WXPay() {
    }

    /** Makes the payer on first use; there is no WeChat app to register appId with. */
    public static synchronized void init(Context context, String appId) {
        if (instance == null) {
            instance = new WXPay();
        }
    }

    public static synchronized WXPay getInstance() {
        return instance;
    }

    /**
     * Test hook: the next doPay answers onSuccess. Nothing else makes a payment succeed.
     */
    public static void answerPaidOnce() {
        paidOnce.set(true);
    }

    /** Answers onSuccess if a test asked for it, else onError(1). */
    public void doPay(String payJson, final WXPayResultCallBack callback) {
        // payJson is ignored here, unlike the library's payer, which parses it into a pay request
        // and sends it to WeChat.
        final boolean paid = paidOnce.getAndSet(false);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (paid) {
                    callback.onSuccess();
                } else {
                    callback.onError(NO_OR_LOW_WX);
                }
            }
        });
    }
}
