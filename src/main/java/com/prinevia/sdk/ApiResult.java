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

    public boolean isSuccess() {
        return status == 1;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
