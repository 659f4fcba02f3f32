package com.prinevia.sdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses code, msg and data.orders into UserInfo items, one per order and in array order.
 */
public class OrderListResponse {
    private int code;
    private String message;
    private List<UserInfo> orders;

    public OrderListResponse(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        this.code = jsonObject.optInt("code");
        this.message = jsonObject.optString("msg");
        JSONObject data = jsonObject.optJSONObject("data");
        JSONArray array = data == null ? null : data.optJSONArray("orders");
        // When there is no data object or it has no orders array, orders stays null rather than
        // becoming an empty list.
        if (array != null) {
            orders = new ArrayList<UserInfo>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // Order fields go into UserInfo setters by position, not by name. For example,
                // orderId is stored with setUserId and serialId with setCardNo, so readers must
                // use the matching getters.
                UserInfo info = new UserInfo();
                info.setUserId(object.optString("orderId"));
                info.setUserName(object.optString("clientOrderTime"));
                info.setEmail(object.optString("productName"));
                info.setPhone(object.optString("appName"));
                info.setNickname(object.optString("status"));
                info.setType(object.optInt("type"));
                info.setToken(object.optString("receivableAmount"));
                info.setSecret(object.optString("receivableCurrency"));
                info.setBirthday(object.optString("receivedAmount"));
                info.setGender(object.optString("receivedCurrency"));
                info.setRegion(object.optString("receivableCyToken"));
                info.setLang(object.optString("receivedCyToken"));
                info.setCardNo(object.optString("serialId"));
                orders.add(info);
            }
        }
    }

    /**
     * May return null when the response carried no orders array.
     */
    public List<UserInfo> getOrders() {
        return orders;
    }
}
