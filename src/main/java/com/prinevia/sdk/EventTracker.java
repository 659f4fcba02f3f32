/*
 * A single shared tracker, made when the class loads, holds the current payment operation: its id,
 * identifying fields set from outside, and the reports queued by track. reset() starts a new
 * operation, and buildPayload turns everything into one JSON text and empties the queue. The
 * report list, reset and buildPayload share the instance lock.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.DebugUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The event log of the current payment operation. oid and operateId are the one id of that
 * operation, made anew by reset(); the pre-order's sign and every order query use it.
 */
public class EventTracker {
    private static final String TAG = EventTracker.class.getName();
    private static final EventTracker instance = new EventTracker();

    public String oid;
    public String operateId;
    public String sessionId;
    public String country;
    public String orderId;
    public String appId;
    public String androidId;
    public String macAddress;
    public String imei;

    private final List<ErrorReport> reports = new ArrayList<ErrorReport>();

    private EventTracker() {
        reset();
    }

    public static EventTracker getInstance() {
        return instance;
    }

    public synchronized void reset() {
        // A random UUID without its four hyphens gives a 32-character hex id.
        oid = UUID.randomUUID().toString().replace("-", "");
        operateId = oid;
        reports.clear();
    }

    public synchronized void track(ErrorReport report) {
        reports.add(report);
    }

    public void report(ErrorReport report) {
        track(report);
    }

    /**
     * The operation's log, keyed by the ReportField codes; the events are handed over once.
     */
    public synchronized String buildPayload() {
        JSONObject payload = new JSONObject();
        try {
            // Android's JSONObject.put drops a key whose value is null, so fields never set are
            // left out instead of being sent as null.
            payload.put(ReportField.AppId.getCode(), appId);
            payload.put(ReportField.DeviceId.getCode(), androidId);
            payload.put(ReportField.MacAddress.getCode(), macAddress);
            payload.put(ReportField.IMEI.getCode(), imei);
            payload.put("oid", oid);
            payload.put("sid", sessionId);
            payload.put("country", country);
            payload.put("orderId", orderId);
            JSONArray operations = new JSONArray();
            for (ErrorReport report : reports) {
                operations.put(report.toJson());
            }
            payload.put(ReportField.Operations.getCode(), operations);
        } catch (JSONException e) {
            DebugUtils.e(TAG, DebugUtils.printStackTrace(e));
        }
        // The queue is emptied even when building failed, so each report goes out at most once and
        // a second call returns an empty operations list.
        reports.clear();
        return payload.toString();
    }
}
