// STAND-IN for the Easy2Pay SDK interface com.android.easy2pay.Easy2PayListener. This is not the
// real Easy2Pay SDK: it is a small local replacement written from this project's caller
// (Easy2PayActivity).
package com.android.easy2pay;

/** Easy2Pay callbacks: one of these ends each purchase. */
public interface Easy2PayListener {
    void onError(String pTxId, String userId, String txId, int errorCode, String errorMsg);

    void onEvent(String pTxId, String userId, String txId, int eventCode, String eventMsg);

    void onPurchaseResult(String pTxId, String userId, String txId, String resultCode,
            int statusCode, String statusMsg);
}
