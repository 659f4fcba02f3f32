/*
 * Parses a FAQ answer that is a bare JSON array into a list of Faq items, in array order.
 */
package com.prinevia.sdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqListResponse {
    private List<Faq> faqs;

    public List<Faq> getFaqs() {
        return faqs;
    }

    public FaqListResponse(String response) throws JSONException {
        JSONArray array = new JSONArray(response);
        faqs = new ArrayList<Faq>();
        for (int i = 0; i < array.length(); i++) {
            // getJSONObject throws JSONException for any element that is not an object. One bad
            // entry therefore fails the whole constructor instead of being skipped.
            JSONObject jsonObject = array.getJSONObject(i);
            Faq faq = new Faq();
            faq.setAnswer(jsonObject.optString("answer"));
            faq.setId(jsonObject.optInt("id"));
            faq.setQuestion(jsonObject.optString("question"));
            faqs.add(faq);
        }
    }
}
