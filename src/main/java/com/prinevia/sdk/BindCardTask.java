/*
 * Runs the bind-card call. doWork hands its BindCardBean arguments to requestBindCard, which
 * fetches the bean's URL and wraps the raw reply in a BindCardResult.
 */
package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class BindCardTask extends AsyncPayTask<BindCardBean, Void, BindCardResult> {

    private static final String TAG = BindCardTask.class.getName();

    @Override
    protected BindCardResult doWork(BindCardBean... params) throws IOException,
            JSONException, PayException {
        return requestBindCard(params);
    }

    /**
     * Expects params[0] to be a BindCardBean; any other type throws ClassCastException. Parse
     * errors from BindCardResult reach the caller.
     */
    protected BindCardResult requestBindCard(Object... params) throws IOException,
            JSONException, PayException {
        
        BindCardBean request = (BindCardBean) params[0];
        DebugUtils.v(TAG, "url=" + request.toUrl());
        // fetch is a plain GET with no network check. An empty reply is not rejected here and goes
        // straight to BindCardResult.
        String response = HttpClient.getInstance().fetch(request.toUrl());
        DebugUtils.v(TAG, "response=" + response);

        return new BindCardResult(response);
    }

    public BindCardTask(Context context) {
        super(context);
    }

}
