/*
 * Request holding a user name, password and email for the bindEmail endpoint on the inherited
 * host; each value comes only from its setter.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BindEmailRequest extends BaseRequest {

    private String userName;
    private String password;
    private String email;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String getBaseUrl() {
        return host + "/api/user/bindEmail.htm";
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        // All four pairs are added every time in this order, and any field never set goes out with
        // a null value. The language is read from Utils when the list is built, not stored in the
        // request.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userName", userName));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("language", Utils.getLanguage()));
        return params;
    }

}
