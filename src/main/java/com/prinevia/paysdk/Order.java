/*
 * Holds the game's order as the payment flow reads it: the app secret signs the status query,
 * isCpDeal decides whether a part payment is accepted, and the same object is returned inside
 * PaymentResult. Only setCountry and setCpUserId map null to "", so the other string setters can
 * still store null. The isCpDeal flag is kept as a boolean and offered to the server as 1 or 0
 * through getIsCpDealValue.
 */
package com.prinevia.paysdk;

import com.prinevia.bean.Price;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The game's order. Product name, app secret, currency, a positive amount, order id and order
 * time are required. When the price list is not empty, the entry for the user's country (or the
 * "DEFAULT" entry, or else the first one) replaces product name, amount, country and currency.
 * Strings start as "" and the price list as an empty list, so none of them is null.
 */
public class Order implements Serializable {

    private String productName = "";
    private String appSecret = "";
    private String currency = "";
    private String country = "";
    /**
     * Starts at 0.0, which is not positive, so it has to be set, directly or from the chosen
     * price, before the order meets its own requirement.
     */
    private double amount;
    private String orderID = "";
    private String cpOrderTime = "";
    private String cpUserId = "";
    private String cpUserName = "";
    private String productDetail = "";
    /**
     * Defaults to false, so unless the game calls setIsCpDeal(true), a part payment reported by
     * the status query ends the flow with PAYMENT_FAILED.
     */
    private boolean isCpDeal;
    /**
     * Nothing in this class assigns it, so a newly built Order reports 0 from getPartPay and
     * toString.
     */
    private int partPay;
    /**
     * Created with the object and never replaced, since there is no setter, so getPriceList never
     * returns null.
     */
    private ArrayList<Price> priceList = new ArrayList<Price>();

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Never null: callers compare it with equals, so a null country is stored as "".
     */
    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country == null ? "" : country;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getOrderID() {
        return orderID;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public String getCpOrderTime() {
        return cpOrderTime;
    }

    public void setCpOrderTime(String cpOrderTime) {
        this.cpOrderTime = cpOrderTime;
    }

    /**
     * Never null: the pre-order trims it, so a null id is stored as "".
     */
    public String getCpUserId() {
        return cpUserId;
    }

    public void setCpUserId(String cpUserId) {
        this.cpUserId = cpUserId == null ? "" : cpUserId;
    }

    public String getCpUserName() {
        return cpUserName;
    }

    /**
     * A JSON string. Top-up orders carry channelId, isCard, cyToken and cytokenSetId in it.
     */
    public String getProductDetail() {
        return productDetail;
    }

    public void setProductDetail(String productDetail) {
        this.productDetail = productDetail;
    }

    /**
     * Whether the game accepts a part payment. The pre-order answer can turn it off.
     */
    public boolean getIsCpDeal() {
        return isCpDeal;
    }

    public void setIsCpDeal(boolean isCpDeal) {
        this.isCpDeal = isCpDeal;
    }

    /**
     * The flag as sent to the server: 1 or 0.
     */
    public int getIsCpDealValue() {
        return isCpDeal ? 1 : 0;
    }

    public int getPartPay() {
        return partPay;
    }

    /**
     * Returns the live list, so entries are added to it directly.
     */
    public ArrayList<Price> getPriceList() {
        return priceList;
    }

    /**
     * Used in error reports; the app secret is left out.
     */
    @Override
    public String toString() {
        // Prints only the number of price entries, not their contents.
        return "Order{productName=" + productName
                + ", currency=" + currency
                + ", country=" + country
                + ", amount=" + amount
                + ", orderID=" + orderID
                + ", cpOrderTime=" + cpOrderTime
                + ", cpUserId=" + cpUserId
                + ", cpUserName=" + cpUserName
                + ", productDetail=" + productDetail
                + ", isCpDeal=" + isCpDeal
                + ", partPay=" + partPay
                + ", prices=" + priceList.size() + "}";
    }
}
