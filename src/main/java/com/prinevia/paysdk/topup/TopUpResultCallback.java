/*
 * Serializable callback that reports a top-up's outcome: success with a PaymentResult, or failure
 * or cancellation with a PaymentErrorCode.
 */
package com.prinevia.paysdk.topup;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PaymentResult;

import java.io.Serializable;

public interface TopUpResultCallback extends Serializable {

    /**
     * 充值成功后回调
     */
    void onTopUpSuccess(PaymentResult paymentResult);

    /**
     * 充值失败或取消充值，会回调
     */
    void onTopUpFailed(PaymentErrorCode paymentErrorCode);
}
