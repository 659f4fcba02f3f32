/*
 * Builds the card-payment call. The setters fill the charge (pay type, price, currency, point,
 * channel) and the payer (new card info, or a bound card id and password). getHttpParams sends all
 * of them, with the oid and language, to host plus the pay path. Primitive fields left unset still
 * go out as their defaults: "false" for createNew and "0" for payType and payerType.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * A card charge. A new card sends its encrypted card info (payerType unset); a bound card sends
 * payerType 2 with its card id and, when asked for, the encrypted password. The payment is tied to
 * the order through oid, taken at construction as PayRequest does. Every field is added even if
 * its setter was never called.
 */
public class CardPaymentRequest extends BaseRequest {

    /**
     * Sent as the createNew parameter and read back through isRecharge.
     */
    private boolean createNew;
    private int payType;
    private String cardInfo;
    private String appId;
    private String channelId;
    private String channelName;
    private int payerType;
    private String password;
    private String cardId;
    private String currency;
    /**
     * Kept as a double and sent with no rounding.
     */
    private double price;
    private String pointId;
    /**
     * Read once, when the object is built. A later EventTracker.reset() makes a new oid there, but
     * this request keeps the old one, so a request built before the reset carries the previous
     * operation's id.
     */
    private String oid = EventTracker.getInstance().oid;

    public void setCreateNew(boolean createNew) {
        this.createNew = createNew;
    }

    /**
     * The createNew flag: a new card added from the bound-card page, which is verified and bound
     * to the user after the payment.
     */
    public boolean isRecharge() {
        return createNew;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public void setCardInfo(String cardInfo) {
        this.cardInfo = cardInfo;
    }

    public String getCardInfo() {
        return cardInfo;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setPayerType(int payerType) {
        this.payerType = payerType;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setPointId(String pointId) {
        this.pointId = pointId;
    }

    @Override
    public String getBaseUrl() {
        return host + "/api/card/pay.htm";
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("createNew", String.valueOf(createNew)));
        params.add(new BasicNameValuePair("payType", String.valueOf(payType)));
        params.add(new BasicNameValuePair("cardInfo", cardInfo));
        params.add(new BasicNameValuePair("appId", appId));
        params.add(new BasicNameValuePair("channelId", channelId));
        params.add(new BasicNameValuePair("channelName", channelName));
        params.add(new BasicNameValuePair("payerType", String.valueOf(payerType)));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("cardId", cardId));
        params.add(new BasicNameValuePair("currency", currency));
        // String.valueOf on a double always shows a decimal part and switches to exponent form
        // from 10^7 up: 10 becomes "10.0", 4.99 stays "4.99" and 10000000 becomes "1.0E7".
        params.add(new BasicNameValuePair("price", String.valueOf(price)));
        params.add(new BasicNameValuePair("pointId", pointId));
        params.add(new BasicNameValuePair("oid", oid));
        params.add(new BasicNameValuePair("language", Utils.getLanguage()));
        return params;
    }
}
