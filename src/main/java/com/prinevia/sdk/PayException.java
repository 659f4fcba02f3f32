/*
 * Carries an error message and an optional ErrorType. Only the two-argument constructor fills
 * errorMessage. The other constructors leave it null, and among them only PayException(ErrorType)
 * sets type.
 */
package com.prinevia.sdk;

/**
 * Error exception
 */
public class PayException extends Exception {
    public enum ErrorType {
        //Network not available
        NO_NET,
        //Network connect time out
        CONNECT_TIME_OUT,
        //Server error
        SERVER_ERROR,
    }

	public PayException(String detailMessage) {
		super(detailMessage);
	}

	public ErrorType type;
    public String errorMessage;

    public PayException(String detailMessage, ErrorType type) {
        super(detailMessage);
        this.type = type;
        this.errorMessage = detailMessage;
    }

	public PayException() {
	}
	
    public PayException(ErrorType type) {
	    this.type = type;
    }

}
