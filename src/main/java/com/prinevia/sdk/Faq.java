/*
 * Holder for one FAQ entry as FaqListResponse fills it. The id can be set but has no getter, so
 * only the question and the answer can be read back.
 */
package com.prinevia.sdk;

public class Faq {
    private int id;
    private String question;
    private String answer;

    public void setId(int id) {
        this.id = id;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
