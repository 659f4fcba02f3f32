/*
 * Builds the card-number pattern call. cardType and uid, set by the setters, go out with the
 * language to host plus the random-card-number path.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Asks for a pattern of a bound card's number in which some digits are blanked, for the
 * password reset. cardType is the card's bank flag.
 */
public class CardNumRequest extends BaseRequest {

    /**
     * Defaults to 0, so without setCardType the request sends cardType "0".
     */
    private int cardType;
    private String uid;

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public String getBaseUrl() {
        return host + "/api/card/randomCardNum.htm";
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // String.valueOf gives the decimal text of the int, e.g. 3 becomes "3". uid goes out as
        // given, null included.
        params.add(new BasicNameValuePair("cardType", String.valueOf(cardType)));
        params.add(new BasicNameValuePair("uid", uid));
        params.add(new BasicNameValuePair("language", Utils.getLanguage()));
        return params;
    }
}
