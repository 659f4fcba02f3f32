/*
 * Collects one event. The type and creation time are fixed at construction, the put variants add
 * string values under event keys, and toJson turns it all into one JSON object for EventTracker.
 */
package com.prinevia.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event of a payment operation: its type (101 pre-order, 103 trace, 104 query, ...) and the
 * values put on it, sent with the operation's event log.
 */
public class ErrorReport {
    private final int type;
    /**
     * Taken when the report is made, not when it is tracked or sent.
     */
    private final long time = System.currentTimeMillis();
    /**
     * Insertion order is kept, so toJson writes values in the order they were first put. Putting
     * the same key again replaces the value but keeps its position.
     */
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public ErrorReport(int type) {
        this.type = type;
    }

    public void put(EventKey key, String value) {
        values.put(key.getKey(), value);
    }

    public void put(EventKey key, ErrorMessage message) {
        put(key, message.name());
    }

    public void putError(EventKey key, ErrorMessage message) {
        put(key, message);
    }

    public void putErrorForKey(String key, ErrorMessage message) {
        values.put(key, message.name());
    }

    public void addParam(EventKey key, String value) {
        put(key, value);
    }

    public void addExtra(EventKey key, String value) {
        put(key, value);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Type and time are written first, so a value stored under the same key as either code
        // replaces it.
        json.put(ReportField.OPerateType.getCode(), type);
        json.put(ReportField.ClientTime.getCode(), time);
        for (Map.Entry<String, String> entry : values.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
        return json;
    }
}
