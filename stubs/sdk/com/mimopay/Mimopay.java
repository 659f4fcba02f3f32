// STAND-IN for the Mimopay SDK class com.mimopay.Mimopay. This is not the real Mimopay SDK: it is
// a small local replacement written from this project's caller (MimopayPaymentPage). It contacts
// no one and charges nothing: every execute call answers unpaid ("ERROR") unless a test set the
// next answer with setNextResult.
package com.mimopay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

/** A Mimopay client. Each execute call answers once, later, on the main thread. */
public class Mimopay {
    private static String nextStatus;
    private static ArrayList<String> nextValues;

    private final MimopayInterface callback;
    private boolean gateway;
    private boolean log;

    /**
     * Test hook: the answer to the next execute call. With "SUCCESS" and no values the stand-in
     * answers with the call's code alone ("xl_airtime", "upoint_airtime", "xl_hrn", or the topup
     * code). Used once; afterwards calls answer "ERROR" with no values again.
     */
    public static synchronized void setNextResult(String status, String... values) {
        nextStatus = status;
        nextValues = values == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(values));
    }

    public Mimopay(Context context, String uid, String payId, String productName, String sid,
            String secretStaging, String secretGateway, String phone, MimopayInterface callback) {
        this.callback = callback;
    }

    /** true: live gateway; false: staging. The stand-in reaches neither. */
    public void enableGateway(boolean gateway) {
        this.gateway = gateway;
    }

    public void enableLog(boolean log) {
        this.log = log;
    }

    public void executeXLAirtime(String amount, String phone, boolean flag) {
        answer("xl_airtime");
    }

    public void executeUPointAirtime(String amount, String phone, boolean flag) {
        answer("upoint_airtime");
    }

    public void executeTopup(String code, String input) {
        answer(code);
    }

    public void executeXLHrn(String input) {
        answer("xl_hrn");
    }

    private void answer(String code) {
        final String status;
        final ArrayList<String> values;
        synchronized (Mimopay.class) {
            if (nextStatus == null) {
                status = "ERROR";
                values = new ArrayList<String>();
            } else {
                status = nextStatus;
                values = nextValues;
                if ("SUCCESS".equalsIgnoreCase(status) && values.isEmpty()) {
                    values.add(code);
                }
            }
            nextStatus = null;
            nextValues = null;
        }
        if (log) {
            Log.d("Mimopay", code + (gateway ? " (gateway): " : " (staging): ") + status + " " + values);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onReturn(status, values);
            }
        });
    }
}
