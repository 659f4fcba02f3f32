/*
 * Registration request for the reg endpoint that sends a user name, password, email, country,
 * device id and temporary user id, each from its own setter, plus the current language.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RegisterRequest extends BaseRequest {

    private String userName;
    private String password;
    private String email;
    private String country;
    private String deviceId;
    /**
     * Sent next to the account fields, and it stays null unless setTempUserId is called.
     */
    private String tempUserId;

    public void setTempUserId(String tempUserId) {
        this.tempUserId = tempUserId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }


    @Override
    public String getBaseUrl() {
        return host + "/api/user/reg.htm";
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        // All seven pairs are added every time, in this order. Unset fields go out with null
        // values, so a registration without a temporary id still sends the tempUserId key.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userName", userName));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("country", country));
        params.add(new BasicNameValuePair("deviceId", deviceId));
        params.add(new BasicNameValuePair("tempUserId", tempUserId));
        params.add(new BasicNameValuePair("language", Utils.getLanguage()));
        return params;
    }
}
