/*
 * BasePaymentFlowFragment builds a result for received states, keeps polling on the others, and
 * reports STATUS_PROCESSING when the flow ends as pending.
 */
package com.prinevia.paysdk;

/**
 * State of a paid order as the order query reports it. Full, part and excess count as received.
 * The server's integer status is mapped to these by PaymentStatusMap.
 */
public enum PaymentState {
    STATUS_PROCESSING,
    STATUS_FULL,
    STATUS_PART,
    STATUS_EXCESS,
    STATUS_FAILURE,
    STATUS_REFUND,
    STATUS_CHARGE_BACK
}
