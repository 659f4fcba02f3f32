/*
 * Parses a bare JSON array into Question objects, one per element and in order, each filled from
 * the key that matches its setter's name.
 */
package com.prinevia.sdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionListResponse {
    /**
     * The list is created with the object, so getQuestions does not return null. A failed parse
     * throws out of the constructor, so no partly filled response is ever returned.
     */
    private List<Question> questions = new ArrayList<Question>();

    public List<Question> getQuestions() {
        return questions;
    }

    public QuestionListResponse(String response) throws JSONException {

        JSONArray array = new JSONArray(response);
        for (int i = 0; i < array.length(); i++) {
            // An element that is not an object makes getJSONObject throw, which fails the whole
            // constructor.
            JSONObject jsonObject = array.getJSONObject(i);
            Question question = new Question();
            question.setId(jsonObject.optInt("id"));
            question.setCyUserId(jsonObject.optString("cyUserId"));
            question.setEmail(jsonObject.optString("email"));
            question.setIsDeal(jsonObject.optInt("isDeal"));
            question.setPhone(jsonObject.optString("phone"));
            question.setQuesDate(jsonObject.optString("quesDate"));
            question.setQuestion(jsonObject.optString("question"));
            question.setAnswer(jsonObject.optString("answer"));
            questions.add(question);
        }
    }
}
