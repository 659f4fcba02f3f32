/*
 * Runs one card request in the background: it posts the request's HTTP parameters to its base URL
 * and wraps the reply in an NgLuongCardResponse.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class NgLuongRequestTask extends AsyncPayTask<NgLuongCardData, Void, NgLuongCardResponse> {

    private static final String TAG = NgLuongRequestTask.class.getName();
    protected NgLuongCardData request;

    @Override
    protected NgLuongCardResponse doWork(NgLuongCardData... data) throws IOException, JSONException, PayException {
        return fetchResponse(data);
    }


    public NgLuongRequestTask(Context context) {
        super(context);
    }

    /**
     * Only data[0] is used, and it is kept in the request field. An empty reply raises
     * SERVER_ERROR, so the callers' onError path runs instead of onResult.
     */
    protected NgLuongCardResponse fetchResponse(Object... data) throws IOException, JSONException, PayException {
        request = (NgLuongCardData) data[0];

        DebugUtils.v(TAG, "requestUrl=" + request.getBaseUrl());

        String response = HttpClient.getInstance().request(getContext(), request.getBaseUrl(), request.getHttpParams());

        DebugUtils.v(TAG, "Nganluong-->" + "json:" + response);
        if (TextUtils.isEmpty(response)) {
            throw new PayException(PayException.ErrorType.SERVER_ERROR);
        }
        return new NgLuongCardResponse(response);
    }

}
