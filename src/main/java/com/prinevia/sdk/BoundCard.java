/*
 * Holds one bound card as the card list reports it: card id, last digits, bank flag and whether
 * paying with it needs the password.
 */
package com.prinevia.sdk;

import java.io.Serializable;

public class BoundCard implements Serializable {

    private String bankFlag;
    private String cardId;
    /**
     * Starts at -1, so an object that never gets a status reports failure. Only status 1 counts as
     * success.
     */
    private int status = -1;
    private String lastDigits;
    /**
     * Taken from passwordRequired in the list reply, and false when that key is absent.
     */
    private boolean passwordRequired;

    public String getBankFlag() {
        return bankFlag;
    }

    public void setBankFlag(String bankFlag) {
        this.bankFlag = bankFlag;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getCardId() {
        return cardId;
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

    /**
     * CardListResponse fills the other fields but does not call setStatus, so a card taken
     * straight from the list reports false here.
     */
    public boolean isSuccess() {
        return status == 1;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
