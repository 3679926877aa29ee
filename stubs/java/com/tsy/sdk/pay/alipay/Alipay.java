/*
 * Stand-in for the Alipay part of the payment library (com.tsy.sdk.pay): billing that answers
 * unpaid. There is no Alipay app here, so a payment is reported cancelled, unless a test has
 * called answerPaidOnce(), which makes the next payment succeed.
 */
package com.tsy.sdk.pay.alipay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One Alipay payment of an order string; the outcome reaches the callback on the main thread.
 */
public class Alipay {
    private static final AtomicBoolean paidOnce = new AtomicBoolean();

    private final AlipayResultCallBack callback;

    public interface AlipayResultCallBack {
        void onSuccess();

        void onDealing();

        void onCancel();

        void onError(int errorCode);
    }

    /**
     * Context and payInfo are ignored here, unlike the library's payer, which hands payInfo to the
     * Alipay SDK to make the payment.
     */
    public Alipay(Context context, String payInfo, AlipayResultCallBack callback) {
        this.callback = callback;
    }

    /**
     * Test hook: the next doPay (of any Alipay) answers onSuccess. Nothing else makes a payment
     * succeed.
     */
    public static void answerPaidOnce() {
        paidOnce.set(true);
    }

    /** Answers onSuccess if a test asked for it, else onCancel. */
    public void doPay() {
        final boolean paid = paidOnce.getAndSet(false);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (paid) {
                    callback.onSuccess();
                } else {
                    callback.onCancel();
                }
            }
        });
    }
}
