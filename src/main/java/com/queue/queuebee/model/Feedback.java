/*
 * Holds one step of a feedback questionnaire: its position, the kind of question and button, the
 * prompt texts, the answer choices grouped by an integer key, and the answer the user picked. The
 * constructor sets the fields, and the setters can replace them later. The indexed getters fall
 * back to the first entry when an index is past the end of the array.
 */
package com.queue.queuebee.model;

import java.util.Map;

public class Feedback {
    private int             sequence;           // position, ie question,rate,more...
    private int             objId;              // this might need to be throne during process
    private int             questionType;       // 0 = 0to5, 1 = 0to10, 2 = multi choices, 3=sms
    private int             buttonType;         // 0 = normal, 1 = skip all the way to the end to submit, 2=not done yet questionnaire
    private String[]        questions;          // question+rate = 0, more = 1, ...
    private Map<Integer, String[]> answers;     // question only = 0, rate = 1
    private String          choosenAnswer;      // [optional] when user click answer

    public Feedback(int sequence, int objId, int questionType, int buttonType, String[] questions, Map<Integer, String[]> answers) {
        this.sequence       = sequence;
        this.objId          = objId;
        this.questionType   = questionType;
        this.buttonType     = buttonType;
        this.questions      = questions;
        this.answers        = answers;
        // Starts as an empty string rather than null, so callers can read it before any choice is
        // made.
        choosenAnswer       = "";
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setObjId(int objId) {
        this.objId = objId;
    }

    public void setQuestionType(int questionType) {
        this.questionType = questionType;
    }

    public void setButtonType(int buttonType) {
        this.buttonType = buttonType;
    }

    public void setQuestions(String[] questions) {
        this.questions = questions;
    }

    public void setAnswers(Map<Integer, String[]> answers) {
        this.answers = answers;
    }

    public void setChoosenAnswer(String choosenAnswer) {
        this.choosenAnswer = choosenAnswer;
    }

    public int getSequence() {
        return sequence;
    }

    public int getObjId() {
        return objId;
    }

    public int getQuestionType() {
        return questionType;
    }

    public int getButtonType() {
        return buttonType;
    }

    public String[] getQuestions() {
        return questions;
    }

    public String getQuestions(int index) {
        if (questions == null) return "";
        // An index past the end returns the first question; for example, index 3 on a two-element
        // array gives questions[0]. A negative index still throws.
        if (index >= questions.length) return questions[0];
        return questions[index];
    }

    public Map<Integer, String[]> getAnswers() {
        return answers;
    }

    public String getAnswers(int index, int type) {
        // Returns null when the map has no entry for type, unlike getQuestions, which returns an
        // empty string; answers itself must not be null here.
        if (!answers.containsKey(type)) return null;
        String[] ans = answers.get(type);
        if (index >= ans.length) return ans[0];
        return ans[index];
    }

    public String getChoosenAnswer() {
        return choosenAnswer;
    }
}
