/*
 * Runs a MOL card payment in the background through AsyncPayTask: it sends the first
 * MolCardRequest as a GET, logs the URL and the answer, and turns the body into a MolCardResult.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class MolCardTask extends AsyncPayTask<MolCardRequest, Void, MolCardResult> {
    private static final String TAG = MolCardTask.class.getName();

    public MolCardTask(Context context) {
        super(context);
    }

    /**
     * Only the first request is used.
     */
    @Override
    protected MolCardResult doWork(MolCardRequest... params) throws IOException, JSONException, PayException {
        String url = params[0].toUrl();
        DebugUtils.v(TAG, "requestUrl=" + url);
        String response = HttpClient.getInstance().get(url);
        DebugUtils.v(TAG, "MOL-->json:" + response);
        // An empty or null body is reported as a SERVER_ERROR PayException instead of reaching the
        // JSON parser.
        if (TextUtils.isEmpty(response)) {
            throw new PayException(PayException.ErrorType.SERVER_ERROR);
        }
        // A body that is not a JSON object makes MolCardResult throw JSONException, which doWork
        // passes on.
        return new MolCardResult(response);
    }
}
