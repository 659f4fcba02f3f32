/*
 * Parses the pre-order JSON into one object graph: a PreOrder, a Price, an optional PaymentInfo
 * with its channel groups, and an AccountInfo. The constructor reads code and msg first and stops
 * there when code is -1, leaving the four parts null. Several getters are aliases for the same
 * parts, so callers using different names get the same instances. The class and its nested classes
 * implement Serializable, so the whole answer can be serialized as one object.
 */
package com.prinevia.sdk;

import com.prinevia.bean.Price;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of the pre-order request. A code of -1 means the order was refused; then only code and
 * message are read. Otherwise "preOrder", "priceInfo" and "orderInfo" are required (a missing one
 * throws JSONException) and "paymentInfo" is optional (null when missing).
 */
public class PreOrderResponse implements Serializable {

    private int code;
    private String message;
    private PreOrder preOrder;
    private Price priceInfo;
    private PaymentInfo paymentInfo;
    private AccountInfo orderInfo;

    public PreOrderResponse(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        // A missing code reads as 0 and goes on to the full parse; only exactly -1 skips it.
        this.code = obj.optInt("code");
        this.message = obj.optString("msg");
        if (code != -1) {
            this.preOrder = new PreOrder(obj.getJSONObject("preOrder"));

            // priceInfo is copied field by field into a Price; a missing amount reads as NaN,
            // because optDouble returns NaN when the key is absent or not a number.
            JSONObject priceObj = obj.getJSONObject("priceInfo");
            this.priceInfo = new Price();
            priceInfo.setCountry(priceObj.optString("country"));
            priceInfo.setCurrency(priceObj.optString("currency"));
            priceInfo.setAmount(priceObj.optDouble("amount"));

            // optJSONObject returns null for a missing or non-object value, so paymentInfo stays
            // null instead of throwing.
            JSONObject paymentObj = obj.optJSONObject("paymentInfo");
            if (paymentObj != null) {
                this.paymentInfo = new PaymentInfo(paymentObj);
            }

            // orderInfo is required: getJSONObject throws JSONException when it is missing or not
            // an object.
            this.orderInfo = new AccountInfo(obj.getJSONObject("orderInfo"));
        }
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public PreOrder getPreOrder() {
        return preOrder;
    }

    /**
     * The same object as getPreOrder().
     */
    public PreOrder getPayParams() {
        return preOrder;
    }

    /**
     * The same object as getPreOrder().
     */
    public PreOrder getData() {
        return preOrder;
    }

    /**
     * Country, currency and amount the server priced the order in.
     */
    public Price getPriceInfo() {
        return priceInfo;
    }

    /**
     * The same object as getPriceInfo().
     */
    public Price getCurrencyInfo() {
        return priceInfo;
    }

    public PaymentInfo getPaymentInfo() {
        return paymentInfo;
    }

    public AccountInfo getOrderInfo() {
        return orderInfo;
    }

    /**
     * The "paymentInfo" object: the amount shown in the channel dialog and the channel groups.
     */
    public static class PaymentInfo implements Serializable {

        private String currency;
        private double amount;
        /**
         * Starts as an empty list and is never reassigned, so getChannelGroups never returns null.
         */
        private List<ChannelGroup> channelGroups = new ArrayList<ChannelGroup>();

        /**
         * A missing group array gives an empty list.
         */
        PaymentInfo(JSONObject obj) {
            this.currency = obj.optString("currency");
            // A missing amount reads as NaN, not 0.
            this.amount = obj.optDouble("amount");
            JSONArray array = obj.optJSONArray("channelGroups");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // optJSONObject gives null for an element that is not an object, and that null
                    // is passed to ChannelGroup unchanged.
                    channelGroups.add(new ChannelGroup(array.optJSONObject(i)));
                }
            }
        }

        public String getCurrency() {
            return currency;
        }

        public double getAmount() {
            return amount;
        }

        /**
         * Returns the internal list itself, so changes a caller makes are seen by everyone holding
         * this PaymentInfo.
         */
        public List<ChannelGroup> getChannelGroups() {
            return channelGroups;
        }
    }

    /**
     * The "orderInfo" object: the user's account and wallet (balance and genies needed).
     */
    public static class AccountInfo implements Serializable {

        private String uid;
        private String appId;
        private String token;
        private String userName;
        private String email;
        private double balance;
        private double geniesNeeded;
        private String publicKey;

        AccountInfo(JSONObject obj) {
            this.uid = obj.optString("uid");
            this.appId = obj.optString("appId");
            this.token = obj.optString("token");
            this.userName = obj.optString("userName");
            this.email = obj.optString("email");
            // balance and geniesNeeded read as NaN when missing, while the string fields read as
            // "".
            this.balance = obj.optDouble("balance");
            this.geniesNeeded = obj.optDouble("geniesNeeded");
            this.publicKey = obj.optString("publicKey");
        }

        /**
         * The server's public key (X.509, Base64) that passwords and card data are encrypted with.
         */
        public String getPublicKey() {
            return publicKey;
        }

        public String getUid() {
            return uid;
        }

        public String getAppId() {
            return appId;
        }

        public String getToken() {
            return token;
        }

        public String getUserName() {
            return userName;
        }

        public String getEmail() {
            return email;
        }

        public double getBalance() {
            return balance;
        }

        public double getGeniesNeeded() {
            return geniesNeeded;
        }
    }
}
