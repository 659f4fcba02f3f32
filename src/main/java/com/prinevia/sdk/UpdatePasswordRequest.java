/*
 * Holds the user name and the old and new passwords for the password-update endpoint, and exposes
 * them as userName, oldPwd and newPwd form parameters along with the current language.
 * UpdatePasswordTask sends this list together with getBaseUrl instead of calling toUrl.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UpdatePasswordRequest extends BaseRequest {
    private String userName;
    private String oldPassword;
    private String newPassword;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    @Override
    public String getBaseUrl() {
        return serverUrl + "/api/user/updatePassword.htm";
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        // Fields never set are sent with null values, and the parameters always go in this fixed
        // order.
        list.add(new BasicNameValuePair("userName", userName));
        list.add(new BasicNameValuePair("oldPwd", oldPassword));
        list.add(new BasicNameValuePair("newPwd", newPassword));
        list.add(new BasicNameValuePair("language", Utils.getLanguage()));
        return list;
    }
}
