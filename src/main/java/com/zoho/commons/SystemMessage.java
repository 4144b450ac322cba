package com.zoho.commons;

/**
 * End-of-chat notices whose text the app can replace.
 */
public enum SystemMessage {
    CHAT_COMPLETED, RATING_COMPLETED, FEEDBACK_COMPLETED, RATING_AND_FEEDBACK_COMPLETED
}
