/*
 * Builds the login call: the URL is the login path under host, and getHttpParams supplies the user
 * name, user id, password and current language, in that order.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Logs a user in to the user center; the password is encrypted with the server's public key.
 */
public class LoginRequest extends BaseRequest {

    private String userName;
    private String userId;
    private String password;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String getBaseUrl() {
        // host comes from BaseRequest, and the path is appended to it as is.
        return host + "/api/user/login.htm";
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Fields whose setters were never called are still added, with a null value.
        params.add(new BasicNameValuePair("userName", userName));
        params.add(new BasicNameValuePair("userId", userId));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("language", Utils.getLanguage()));
        return params;
    }
}
