// STAND-IN for the Mimopay SDK interface com.mimopay.MimopayInterface. This is not the real
// Mimopay SDK: it is a small local replacement written from this project's caller
// (MimopayPaymentPage).
package com.mimopay;

import java.util.ArrayList;

/** Receives a Mimopay result: status "SUCCESS", "ERROR" or "FatalError", plus values. */
public interface MimopayInterface {
    void onReturn(String status, ArrayList<String> values);
}
