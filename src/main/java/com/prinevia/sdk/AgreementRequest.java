/*
 * Agreement query: getBaseUrl appends the agreement path to the shared host, and getHttpParams
 * sends a single parameter, language.
 */
package com.prinevia.sdk;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Asks for the card-binding agreement text (HTML) in the language the caller sets.
 */
public class AgreementRequest extends BaseRequest {

    /**
     * Stays null when setLanguage is never called, and the parameter list then carries that null.
     */
    private String language;

    public void setLanguage(String language) {
        this.language = language;
    }

    @Override
    public String getBaseUrl() {
        return host + "/api/card/agreement.htm";
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("language", language));
        return params;
    }
}
