/*
 * Gathers app, device, network and screen details into an SdkInfo and posts its string form to the
 * base URL that SdkInfo supplies, running on the AsyncPayTask worker path through doWork. The
 * parameters passed to the task are ignored. A null or empty server reply becomes a SERVER_ERROR
 * PayException; any other reply is discarded and the task yields null.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.prinevia.paysdk.utils.Utils;

import java.io.IOException;

import org.json.JSONException;

public class DeviceInfoUploadTask extends AsyncPayTask<Object, Void, Void> {

    /**
     * Holds the info from the most recent run and is replaced on each upload, so a subclass sees
     * only the latest snapshot.
     */
    protected SdkInfo deviceInfo;

    @Override
    protected Void doWork(Object... params) throws IOException, JSONException, PayException {
        return uploadDeviceInfo(params);
    }

    public DeviceInfoUploadTask(Context hostContext) {
        super(hostContext);
    }

    protected Void uploadDeviceInfo(Object... params)
            throws IOException, JSONException, PayException {
        deviceInfo = collectDeviceInfo();

        String response = HttpClient.getInstance().post(
                context, deviceInfo.getBaseUrl(), deviceInfo.toString());

        // Only emptiness is checked; the body of a non-empty reply is never parsed or validated.
        if(TextUtils.isEmpty(response)){
            throw new PayException(PayException.ErrorType.SERVER_ERROR);
        }else{
            return null;
        }
    }

    private SdkInfo collectDeviceInfo() {
        SdkInfo deviceInfo = new SdkInfo();
        deviceInfo.appId = Utils.getAppId(context);
        deviceInfo.deviceId = Utils.getDeviceId(context);
        deviceInfo.macAddress = Utils.getMacAddress(context);
        deviceInfo.imei = Utils.getIMEI(context);
        deviceInfo.osVersion = Build.VERSION.RELEASE;
        deviceInfo.countryIso = Utils.getCountryIso(context, "");
        // "0" offline, "1" mobile network, "2" wifi
        String networkType = "0";
        // Wi-Fi is tested only once a connection exists, so an unconnected device always reports
        // "0".
        if (NetworkFileUtils.isNetworkConnected(context)) {
            if (NetworkFileUtils.isWifiConnected(context)) {
                networkType = "2";
            } else {
                networkType = "1";
            }
        }
        deviceInfo.networkType = networkType;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Height comes first and follows the current orientation, e.g. a portrait 1080x1920 screen
        // gives "1920*1080" and the same screen in landscape gives "1080*1920".
        deviceInfo.screenSize = dm.heightPixels + "*" + dm.widthPixels;
        deviceInfo.screenDensity = String.valueOf(dm.density);
        deviceInfo.deviceModel = Build.BRAND + " " + Build.MODEL;
        deviceInfo.timeZone = Utils.getTimeZone();
        // Taken when the info is collected, not when the post completes.
        deviceInfo.timestamp = System.currentTimeMillis();
        deviceInfo.mccMnc = Utils.getMCCMNC(context);
        return deviceInfo;
    }
}
