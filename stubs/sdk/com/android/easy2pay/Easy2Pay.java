// STAND-IN for the Easy2Pay SDK class com.android.easy2pay.Easy2Pay. This is not the real
// Easy2Pay SDK: it is a small local replacement written from this project's caller
// (Easy2PayActivity). It sends no SMS and charges nothing: each purchase fails (onError) unless a
// test set the next purchase as paid with setNextResult.
package com.android.easy2pay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** An Easy2Pay client. A purchase answers once, later, on the main thread, when not paused. */
public class Easy2Pay {
    public enum Language {
        EN, TH
    }

    /** onError code of an unpaid purchase in this stand-in. */
    public static final int ERROR_NOT_PAID = 1;

    private static volatile boolean nextPaid;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Easy2PayListener listener;
    private boolean paused;
    private Runnable held;

    /**
     * Test hook: true makes the next purchase succeed (onPurchaseResult). Used once; afterwards
     * purchases fail again (onError).
     */
    public static void setNextResult(boolean paid) {
        nextPaid = paid;
    }

    public Easy2Pay(Context context, String appId, String serviceId, int maxWaitSec,
            boolean testMode, Language language) {
    }

    public void setEasy2PayListener(Easy2PayListener listener) {
        this.listener = listener;
    }

    public void purchase(final String pTxId, final String userId, String amount) {
        final boolean paid = nextPaid;
        nextPaid = false;
        final String txId = "standin-" + pTxId;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (paused) {
                    held = this;
                    return;
                }
                if (listener == null) {
                    return;
                }
                if (paid) {
                    listener.onPurchaseResult(pTxId, userId, txId, "100", 100, "paid");
                } else {
                    listener.onError(pTxId, userId, txId, ERROR_NOT_PAID, "not paid");
                }
            }
        });
    }

    /** Holds back an answer until onActivityResume. */
    public void onActivityPause() {
        paused = true;
    }

    public void onActivityResume() {
        paused = false;
        if (held != null) {
            handler.post(held);
            held = null;
        }
    }
}
