/*
 * Turns the card-list JSON reply into a code and a list of BoundCard objects, all built once in
 * the constructor. getCards returns that same list, so a caller's changes to it show in later
 * calls.
 */
package com.prinevia.sdk;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses code and data.cards, each card {cardId, lastDigits, passwordRequired, bankFlag} into an
 * BoundCard. Success means code 0; the card list is never null.
 */
public class CardListResponse {

    private int code;
    private ArrayList<BoundCard> cards = new ArrayList<BoundCard>();

    public CardListResponse(String response) throws JSONException {
        JSONObject object = new JSONObject(response);
        // optInt gives 0 for a missing code, so a reply without one counts as success.
        this.code = object.optInt("code");
        JSONObject data = object.optJSONObject("data");
        JSONArray array = data == null ? null : data.optJSONArray("cards");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws on an element that is not an object, so one bad entry fails
                // the whole parse. Missing card keys become "" or false instead.
                JSONObject cardObj = array.getJSONObject(i);
                BoundCard card = new BoundCard();
                card.setCardId(cardObj.optString("cardId"));
                card.setLastDigits(cardObj.optString("lastDigits"));
                card.setPasswordRequired(cardObj.optBoolean("passwordRequired"));
                card.setBankFlag(cardObj.optString("bankFlag"));
                cards.add(card);
            }
        }
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public ArrayList<BoundCard> getCards() {
        return cards;
    }
}
