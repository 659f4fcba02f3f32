/*
 * Holder for one customer question as QuestionListResponse parses it. The id, user id, phone,
 * email and isDeal can be set but not read back, while the question, date and answer have getters.
 */
package com.prinevia.sdk;

public class Question {
    private int id;
    private String cyUserId;
    private String question;
    private String phone;
    private String email;
    private String quesDate;
    private String answer;
    /**
     * isDeal is kept as an int exactly as received, and it is 0 when the key is absent, because
     * the parser reads it with optInt.
     */
    private int isDeal;

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCyUserId(String cyUserId) {
        this.cyUserId = cyUserId;
    }

    public String getQuestion() {

        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getQuesDate() {
        return quesDate;
    }

    public void setQuesDate(String quesDate) {
        this.quesDate = quesDate;
    }


    public void setIsDeal(int isDeal) {
        this.isDeal = isDeal;
    }
}
