/*
 * Parses a user lookup answer into a code, user id, user name and temporary flag. Parse errors are
 * printed and swallowed rather than thrown from the constructor.
 */
package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoResponse {

    /**
     * code and isTemp start at -1. If the body is not a JSON object, parsing stops before they are
     * assigned, so isSuccess and isTemporary both return false.
     */
    private int code = -1;

    private int isTemp = -1;

    private String userName;

    private String cyUserId;

    public UserInfoResponse(String response) {
        this.parse(response);
    }

    public boolean isTemporary() {
        return isTemp == 1;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    private void parse(String response) {
        try {
            JSONObject obj = new JSONObject(response);
            // Once the body parses, a missing code reads as 0 and so counts as success. A missing
            // data object is replaced by an empty one, which gives isTemp 0 and empty strings for
            // the user id and name.
            code = obj.optInt("code");
            JSONObject data = obj.optJSONObject("data");
            if (data == null) {
                data = new JSONObject();
            }
            cyUserId = data.optString("cyUserId");
            isTemp = data.optInt("isTemp");
            userName = data.optString("userName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public String getCyUserId() {
        return cyUserId;
    }

}
