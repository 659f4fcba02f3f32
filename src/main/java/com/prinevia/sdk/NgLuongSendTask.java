package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class NgLuongSendTask extends AsyncPayTask<NgLuongCardRequest, Void, NgLuongResult> {
    private static final String TAG = NgLuongSendTask.class.getName();

    public NgLuongSendTask(Context context) {
        super(context);
    }

    /**
     * Only the first request is used.
     */
    @Override
    protected NgLuongResult doWork(NgLuongCardRequest... params) throws IOException, JSONException, PayException {
        String url = params[0].toUrl();
        DebugUtils.v(TAG, "requestUrl=" + url);
        String response = HttpClient.getInstance().get(url);
        DebugUtils.v(TAG, "MOL-->json:" + response);
        if (TextUtils.isEmpty(response)) {
            throw new PayException(PayException.ErrorType.SERVER_ERROR);
        }
        return new NgLuongResult(response);
    }
}
