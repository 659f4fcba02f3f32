/*
 * Builds the bind-card call: the setters fill four fields, and getHttpParams turns them into
 * name-value pairs for host plus the bind-card path, with the device language added last.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Binds a card to a user. needPwdType: 1 never ask the password, 2 after 30 minutes, 3 every time.
 */
public class BindCardBean extends BaseRequest {

    private String cardInfo;
    private String userId;
    private String password;
    /**
     * Starts at 0, so a request whose setter was never called sends needPwdType "0".
     */
    private int needPwdType;

    public void setCardInfo(String cardInfo) {
        this.cardInfo = cardInfo;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setNeedPwdType(int needPwdType) {
        this.needPwdType = needPwdType;
    }

    @Override
    public String getBaseUrl() {
        return host + "/api/card/bindCard.htm";
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        // The order is fixed: cardInfo, userId, password, needPwdType, language. A field left
        // unset still appears, with a null value.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("cardInfo", cardInfo));
        params.add(new BasicNameValuePair("userId", userId));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("needPwdType", String.valueOf(needPwdType)));
        params.add(new BasicNameValuePair("language", Utils.getLanguage()));
        return params;
    }
}
