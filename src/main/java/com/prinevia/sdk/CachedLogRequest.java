/*
 * Sends a stored log text. The text given at construction is what toString returns, and the URL is
 * built on serverUrl rather than host.
 */
package com.prinevia.sdk;

import java.util.List;

import org.apache.http.NameValuePair;

public class CachedLogRequest extends BaseRequest {

    private static final String TAG = CachedLogRequest.class.getName();
    private String content;

    public CachedLogRequest(String content) {
        this.content = content;
    }

    @Override
    public String getBaseUrl() {
        return serverUrl + "/api/order/log.htm";
    }

    /**
     * Returns no parameters. The only data this request holds is content, which toString returns.
     */
    @Override
    public List<NameValuePair> getHttpParams() {
        return null;
    }

    @Override
    public String toString() {
        return content;
    }
}
