/*
 * Request for a user's records between a begin time and an end time, sent with the current
 * language. The recharge flag chooses between the recharge-detail and trade-detail endpoints, and
 * the class implements Serializable.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TradeDetailRequest extends BaseRequest implements Serializable {

    private String cyUserId;
    private String beginTime;
    private String endTime;
    /**
     * Defaults to false, so the trade-detail endpoint is used unless setRecharge(true) is called.
     */
    private boolean recharge = false;

    public void setRecharge(boolean recharge) {
        this.recharge = recharge;
    }

    public void setCyUserId(String cyUserId) {
        this.cyUserId = cyUserId;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    @Override
    public String getBaseUrl() {
        // Only the URL path depends on recharge. The parameter list below is the same for both
        // endpoints.
        if (recharge) {
            return host + "/api/virtualcoin/queryrechargedetail.htm";
        } else {
            return host + "/api/virtualcoin/querytradedetail.htm";
        }
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("cyUserId", cyUserId));
        params.add(new BasicNameValuePair("beginTime", beginTime));
        params.add(new BasicNameValuePair("endTime", endTime));
        params.add(new BasicNameValuePair("language", Utils.getLanguage()));
        return params;
    }
}
