/*
 * Serializable holder for one price entry of an order: country, currency, amount and product name,
 * with plain accessors and no checks on any value.
 */
package com.prinevia.bean;

import java.io.Serializable;

/**
 * A price of the product in one country. In an order's price list the country "DEFAULT" marks
 * the entry used when no entry matches the user's country.
 */
public class Price implements Serializable {

    private String country;
    private String currency;
    /**
     * Kept exactly as set, so a zero or negative amount is not rejected here; the default is 0.0.
     */
    private double amount;
    private String productName;

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }
}
