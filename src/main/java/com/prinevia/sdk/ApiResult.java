package com.prinevia.sdk;

import java.io.Serializable;

public class ApiResult implements Serializable {

    private String message;
    private String orderId;
    /**
     * Starts at -1, so an object that never gets a status reports failure. Only status 1 counts as
     * success.
     */
    private int status = -1;
    private String lastDigits;
    private boolean passwordRequired;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * A card's id is kept as its orderId.
     */
    public String getCardId() {
        return orderId;
    }

    public String getLastDigits() {
        return lastDigits;
    }

    public void setLastDigits(String lastDigits) {
        this.lastDigits = lastDigits;
    }

    public boolean isPasswordRequired() {
        return passwordRequired;
    }

    public void setPasswordRequired(boolean passwordRequired) {
        this.passwordRequired = passwordRequired;
    }

    public boolean isSuccess() {
        return status == 1;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
