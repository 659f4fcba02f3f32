/*
 * Builds an order history in its constructor from a JSON object answer. A missing code reads as 0
 * and a missing msg as an empty string. Each order's fields are copied as strings, except type,
 * which is read with optInt.
 */
package com.prinevia.sdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses code, msg and data.orders into TradeRecord items, one per order and in array order.
 */
public class OrderListResponse {
    private int code;
    private String message;
    private List<TradeRecord> orders;

    public OrderListResponse(String response) throws JSONException {
        // A body that is not a JSON object makes this throw JSONException out of the constructor,
        // so no half-built response is ever returned.
        JSONObject jsonObject = new JSONObject(response);
        this.code = jsonObject.optInt("code");
        this.message = jsonObject.optString("msg");
        JSONObject data = jsonObject.optJSONObject("data");
        JSONArray array = data == null ? null : data.optJSONArray("orders");
        // When there is no data object or it has no orders array, orders stays null rather than
        // becoming an empty list.
        if (array != null) {
            orders = new ArrayList<TradeRecord>();
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws when an orders element is not an object, which aborts the
                // whole parse instead of skipping that entry.
                JSONObject object = array.getJSONObject(i);
                TradeRecord info = new TradeRecord();
                info.setOrderId(object.optString("orderId"));
                info.setClientOrderTime(object.optString("clientOrderTime"));
                info.setProductName(object.optString("productName"));
                info.setAppName(object.optString("appName"));
                info.setStatus(object.optString("status"));
                // type is the only number field here. Amounts, currencies and token values stay as
                // the strings optString returns, or empty strings when they are missing.
                info.setType(object.optInt("type"));
                info.setReceivableAmount(object.optString("receivableAmount"));
                info.setReceivableCurrency(object.optString("receivableCurrency"));
                info.setReceivedAmount(object.optString("receivedAmount"));
                info.setReceivedCurrency(object.optString("receivedCurrency"));
                info.setReceivableCyToken(object.optString("receivableCyToken"));
                info.setReceivedCyToken(object.optString("receivedCyToken"));
                info.setSerialId(object.optString("serialId"));
                orders.add(info);
            }
        }
    }

    public List<TradeRecord> getOrders() {
        return orders;
    }
}
