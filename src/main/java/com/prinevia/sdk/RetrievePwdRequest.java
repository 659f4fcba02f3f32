/*
 * Holds the parameters for the card password reset endpoint. Callers fill the four fields through
 * the setters, and RetrievePwdTask calls the inherited toUrl on it. A field that was never set
 * goes into the list with a null value.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sets a new card password. cardNum holds only the digits the user typed into the blanks of the
 * card pattern; the new password is encrypted by the caller.
 */
public class RetrievePwdRequest extends BaseRequest {

    private String bankFlag;
    private String cardNum;
    private String uid;
    private String password;

    public void setBankFlag(String bankFlag) {
        this.bankFlag = bankFlag;
    }

    public void setCardNum(String cardNum) {
        this.cardNum = cardNum;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String getBaseUrl() {
        // host is inherited from BaseRequest, while SdkInfo builds its URL from serverUrl.
        return host + "/api/card/retrievePwd.htm";
    }

    /**
     * The order is fixed: bankFlag, cardNum, uid, password, then the language read from
     * Utils.getLanguage on every call.
     */
    @Override
    public List<NameValuePair> getHttpParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("bankFlag", bankFlag));
        params.add(new BasicNameValuePair("cardNum", cardNum));
        params.add(new BasicNameValuePair("uid", uid));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("language", Utils.getLanguage()));
        return params;
    }
}
