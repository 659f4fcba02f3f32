/*
 * Holds a fixed lookup from the order-query status numbers 0 to 6 to PaymentState values, filled
 * once when the class loads.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.PaymentState;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the integer "status" of an order query to a PaymentState. A status that is not listed maps
 * to null.
 */
public class PaymentStatusMap {

    /**
     * Looked up with statusMap.get(status); an int argument is boxed to Integer, and any number
     * outside 0 to 6 returns null.
     */
    public static Map<Integer, PaymentState> statusMap = new HashMap<Integer, PaymentState>();

    static {
        statusMap.put(0, PaymentState.STATUS_PROCESSING);
        statusMap.put(1, PaymentState.STATUS_FULL);
        statusMap.put(2, PaymentState.STATUS_PART);
        statusMap.put(3, PaymentState.STATUS_EXCESS);
        statusMap.put(4, PaymentState.STATUS_FAILURE);
        statusMap.put(5, PaymentState.STATUS_REFUND);
        statusMap.put(6, PaymentState.STATUS_CHARGE_BACK);
    }
}
