/*
 * Holds the fields of a MOL card payment and lists them as request parameters for the URL given to
 * the constructor, which getBaseUrl returns unchanged. Callers fill it through the setters before
 * it is sent, and r and c are always set together through setRcParams. Every field is sent even
 * when never set, as a null value, except the card serial.
 */
package com.prinevia.sdk;

import android.text.TextUtils;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * A MOL card payment, sent to the channel's payment URL.
 */
public class MolCardRequest extends BaseRequest {
    private String verifyUrl;
    private String channelParam;
    private String merchantId;
    private String r;
    private String c;
    private String serialNumber;
    private String gameId;
    private String productName;
    private String channel;
    private String cardSerial;
    private String cardPin;
    private String backUrl;

    /**
     * verifyUrl is the full endpoint; no host is put in front of it.
     */
    public MolCardRequest(String verifyUrl) {
        this.verifyUrl = verifyUrl;
    }

    public void setChannelParam(String channelParam) {
        this.channelParam = channelParam;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    /**
     * Paired setter: the two values travel side by side as the r and c parameters.
     */
    public void setRcParams(String r, String c) {
        this.r = r;
        this.c = c;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setCardSerial(String cardSerial) {
        this.cardSerial = cardSerial;
    }

    public void setCardPin(String cardPin) {
        this.cardPin = cardPin;
    }

    public void setBackUrl(String backUrl) {
        this.backUrl = backUrl;
    }

    @Override
    public String getBaseUrl() {
        return verifyUrl;
    }

    /**
     * The card serial is sent only for the cards that have one (molpoint, zest).
     */
    @Override
    public List<NameValuePair> getHttpParams() {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("channelParam", channelParam));
        list.add(new BasicNameValuePair("merchantId", merchantId));
        list.add(new BasicNameValuePair("r", r));
        list.add(new BasicNameValuePair("c", c));
        list.add(new BasicNameValuePair("serialNumber", serialNumber));
        list.add(new BasicNameValuePair("gameId", gameId));
        list.add(new BasicNameValuePair("productName", productName));
        list.add(new BasicNameValuePair("channel", channel));
        // TextUtils.isEmpty treats null and "" alike, so the cardSerial parameter is left out in
        // both cases rather than sent empty.
        if (!TextUtils.isEmpty(cardSerial)) {
            list.add(new BasicNameValuePair("cardSerial", cardSerial));
        }
        // The pin is always added after the optional serial, so the parameter order changes only
        // by the cardSerial entry.
        list.add(new BasicNameValuePair("cardPin", cardPin));
        list.add(new BasicNameValuePair("backUrl", backUrl));
        // The language comes from Utils.getLanguage when the list is built, not when the setters
        // were called.
        list.add(new BasicNameValuePair("language", Utils.getLanguage()));
        return list;
    }
}
