/*
 * Holds five fields of the current chat, set one at a time. clearAll resets them before the object
 * serves another chat: the rating goes back to zero and the four texts to null.
 */
package com.zoho.livechat.android;

/**
 * Summary of the visitor's current chat, handed to the app's ChatActivityInterface.
 */
public class VisitorChat {
    private int rating;
    private String visitid;
    private String question;
    private String attenderEmail;
    private String feedbackmessage;

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setVisitid(String visitid) {
        this.visitid = visitid;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public void setAttenderEmail(String attenderEmail) {
        this.attenderEmail = attenderEmail;
    }

    public void setFeedbackmessage(String feedbackmessage) {
        this.feedbackmessage = feedbackmessage;
    }

    /**
     * Resets every field, so no value from the previous chat is left behind.
     */
    public void clearAll() {
        rating = 0;
        visitid = null;
        question = null;
        attenderEmail = null;
        feedbackmessage = null;
    }
}
