/*
 * Carries the outcome of the flow back to the host. BasePaymentFlowFragment fills it in two ways.
 * After a received status it sets CY order id, state, order, received amount, received currency
 * and rate, and onPaymentFinished then adds operate id and channel. When the flow ends as pending,
 * it sets only state STATUS_PROCESSING, order, operate id and CY order id.
 */
package com.prinevia.paysdk;

import com.prinevia.sdk.OrderDetail;

import java.io.Serializable;

/**
 * Outcome of a payment, returned to the game as the extra "result" with result code 200. The
 * operate id and CY order id are what verifyOrder queries again.
 */
public class PaymentResult implements Serializable {

    private String cyOrderId;
    private String operateId;
    private Order order;
    private PaymentState paymentState;
    /**
     * On the pending path this stays 0.0, realCurrency stays null and rate stays 0.0.
     */
    private double realAmount;
    private String realCurrency;
    private double rate;
    /**
     * onPaymentPending does not set it, so a pending result carries no channel.
     */
    private OrderDetail channel;

    public String getCyOrderId() {
        return cyOrderId;
    }

    public void setCyOrderId(String cyOrderId) {
        this.cyOrderId = cyOrderId;
    }

    public String getOperateId() {
        return operateId;
    }

    public void setOperateId(String operateId) {
        this.operateId = operateId;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public PaymentState getPaymentState() {
        return paymentState;
    }

    public void setPaymentState(PaymentState paymentState) {
        this.paymentState = paymentState;
    }

    /**
     * The amount the server received, in getRealCurrency().
     */
    public double getRealAmount() {
        return realAmount;
    }

    public void setRealAmount(double realAmount) {
        this.realAmount = realAmount;
    }

    public String getRealCurrency() {
        return realCurrency;
    }

    public void setRealCurrency(String realCurrency) {
        this.realCurrency = realCurrency;
    }

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    /**
     * The channel the user paid with, or null.
     */
    public OrderDetail getChannel() {
        return channel;
    }

    public void setChannel(OrderDetail channel) {
        this.channel = channel;
    }
}
