/*
 * Reasons a payment flow ends without a result; BasePaymentFlowFragment hands them to its error
 * listener or to finishWithError.
 */
package com.prinevia.errorcode;

/**
 * Why a payment ended without a result. Returned to the game as the extra "ec" with result code
 * 201.
 */
public enum PaymentErrorCode {
    USER_CANCELED,
    PAYMENT_FAILED,
    PAYMENT_SERVER_ERROR,
    PAYMENT_UNCONSUMED,
    PRE_PLACE_ORDER_FAILED,
    CHECK_ORDER_FAILED,
    CONNECTION_ERROR,
    OFFER_WALL_PAYMENT
}
