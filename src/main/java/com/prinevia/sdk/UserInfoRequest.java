/*
 * Request for the getCyUser endpoint that looks up a user by moboId and sends the current language
 * with it.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UserInfoRequest extends BaseRequest {

    private String moboId;

    public void setMoboId(String moboId) {
        this.moboId = moboId;
    }

    @Override
    public String getBaseUrl() {
        return host + "/api/user/getCyUser.htm";
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // moboId is sent even if it was never set, as a null value, and always before the language
        // pair.
        params.add(new BasicNameValuePair("moboId", moboId));
        params.add(new BasicNameValuePair("language", Utils.getLanguage()));
        return params;
    }
}
