/*
 * Collects the fields of a NganLuong card charge through setters and lists them under the
 * gateway's snake_case parameter names. The target URL is not built here: it is whatever
 * setBaseUrl stored, and null until then. All thirteen parameters are always sent in a fixed
 * order, with null for any field that was never set.
 */
package com.prinevia.sdk;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * A NganLuong card charge, posted as a form to the channel's gateway URL.
 */
public class NgLuongCardData extends BaseRequest {

    private String func;
    private String version;
    private String merchantId;
    private String merchantAccount;
    private String merchantPassword;
    private String ngvPassword;
    private String cardType;
    private String cardSerial;
    private String cardPassword;
    private String transactionId;
    private String clientFullname;
    private String clientEmail;
    private String clientMobile;
    /**
     * Stays null until setBaseUrl is called; getBaseUrl hands it back unchanged.
     */
    private String baseUrl;

    /**
     * Every setter stores its value as given, with no trimming or checking.
     */
    public void setFunc(String func) {
        this.func = func;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setMerchantAccount(String merchantAccount) {
        this.merchantAccount = merchantAccount;
    }

    public void setMerchantPassword(String merchantPassword) {
        this.merchantPassword = merchantPassword;
    }

    public void setNgvPassword(String ngvPassword) {
        this.ngvPassword = ngvPassword;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setCardSerial(String cardSerial) {
        this.cardSerial = cardSerial;
    }

    public void setCardPassword(String cardPassword) {
        this.cardPassword = cardPassword;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setClientFullname(String clientFullname) {
        this.clientFullname = clientFullname;
    }

    public void setClientEmail(String clientEmail) {
        this.clientEmail = clientEmail;
    }

    public void setClientMobile(String clientMobile) {
        this.clientMobile = clientMobile;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public List<NameValuePair> getHttpParams() {
        // Several names differ from the fields: cardType goes out as type_card, cardPassword as
        // pin_card and transactionId as ref_code. The other parameters are the field names in
        // snake_case.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("func", func));
        params.add(new BasicNameValuePair("version", version));
        params.add(new BasicNameValuePair("merchant_id", merchantId));
        params.add(new BasicNameValuePair("merchant_account", merchantAccount));
        params.add(new BasicNameValuePair("merchant_password", merchantPassword));
        params.add(new BasicNameValuePair("ngv_password", ngvPassword));
        params.add(new BasicNameValuePair("type_card", cardType));
        params.add(new BasicNameValuePair("card_serial", cardSerial));
        params.add(new BasicNameValuePair("pin_card", cardPassword));
        params.add(new BasicNameValuePair("ref_code", transactionId));
        params.add(new BasicNameValuePair("client_fullname", clientFullname));
        params.add(new BasicNameValuePair("client_email", clientEmail));
        params.add(new BasicNameValuePair("client_mobile", clientMobile));
        return params;
    }
}
