/*
 * Collects device details through public fields and serializes them as one JSON log record.
 * getBaseUrl targets the log endpoint on serverUrl and getHttpParams adds nothing. toString builds
 * a new JSONObject from the current field values on each call. Every string passes through
 * valueOf, so the object always has all thirteen keys.
 */
package com.prinevia.sdk;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device details posted to the log endpoint. The body is toString(): a JSON object keyed by the
 * ReportField codes. Country and MCC/MNC have no ReportField code and go under their field names.
 */
public class SdkInfo extends BaseRequest {

    /**
     * The fields are public and are written directly by callers before toString is called.
     */
    public String appId;
    public String deviceId;
    public String macAddress;
    public String imei;
    public String osVersion;
    public String countryIso;
    /** "0" offline, "1" mobile network, "2" wifi. */
    public String networkType;
    /** "height*width" in pixels. */
    public String screenSize;
    public String screenDensity;
    /** "BRAND MODEL". */
    public String deviceModel;
    /** "GMT+hh:mm". */
    public String timeZone;
    /** Collection time in milliseconds. */
    public long timestamp;
    public String mccMnc;

    @Override
    public String getBaseUrl() {
        return serverUrl + "/api/order/log.htm";
    }

    /**
     * Everything goes in the body, so there are no query parameters.
     */
    @Override
    public List<NameValuePair> getHttpParams() {
        return new ArrayList<NameValuePair>();
    }

    /**
     * The POST body. Null values are sent as "".
     */
    @Override
    public String toString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put(ReportField.AppId.getCode(), valueOf(appId));
            obj.put(ReportField.DeviceId.getCode(), valueOf(deviceId));
            obj.put(ReportField.MacAddress.getCode(), valueOf(macAddress));
            obj.put(ReportField.IMEI.getCode(), valueOf(imei));
            obj.put(ReportField.OSVersion.getCode(), valueOf(osVersion));
            obj.put(ReportField.Network.getCode(), valueOf(networkType));
            obj.put(ReportField.ScreenSize.getCode(), valueOf(screenSize));
            obj.put(ReportField.PixelScale.getCode(), valueOf(screenDensity));
            obj.put(ReportField.DeviceModel.getCode(), valueOf(deviceModel));
            obj.put(ReportField.TimeZone.getCode(), valueOf(timeZone));
            // timestamp is a primitive long, so it needs no null guard and goes in as a number; it
            // is 0 if it was never set.
            obj.put(ReportField.ClientTime.getCode(), timestamp);
            obj.put("countryIso", valueOf(countryIso));
            obj.put("mccMnc", valueOf(mccMnc));
        } catch (JSONException e) {
            // The exception is printed, and the keys put before the failure are still returned.
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * Maps null to "" because JSONObject.put with a null value removes the key instead of storing
     * it.
     */
    private static String valueOf(String value) {
        return value == null ? "" : value;
    }
}
