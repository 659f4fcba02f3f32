/*
 * Request that submits a question for a user id, with a phone number and email, to the
 * createquestion endpoint under the inherited host. The current language is added to the
 * parameters.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CreateQuestionRequest extends BaseRequest {

    private String cyUserId;
    private String question;
    private String phone;
    private String email;

    public void setCyUserId(String cyUserId) {
        this.cyUserId = cyUserId;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String getBaseUrl() {
        return host + "/api/virtualcoin/createquestion.htm";
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        // All five pairs are always added in this order. An unset phone or email goes out as a
        // null value rather than being left out.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("cyUserId", cyUserId));
        params.add(new BasicNameValuePair("question", question));
        params.add(new BasicNameValuePair("phone", phone));
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("language", Utils.getLanguage()));
        return params;
    }
}
