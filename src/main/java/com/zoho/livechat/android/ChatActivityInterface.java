/*
 * Callback contract a host implements to hear about chat lifecycle events, widget visibility and
 * agent availability; every method carries @Keep so code shrinking leaves it in place.
 */
package com.zoho.livechat.android;

import androidx.annotation.Keep;

public interface ChatActivityInterface
{
    @Keep
    void handleChatComplete(VisitorChat chatobj);

    @Keep
    void handleWidgetAction(boolean isOpen);

    @Keep
    void handleVisitorAttended(VisitorChat chatobj);

    @Keep
    void handleVisitorMissed(VisitorChat chatobj);

    @Keep
    void handleFeedback(VisitorChat chatobj);

    @Keep
    void handleRating(VisitorChat chatobj);

    @Keep
    void handleAgentsOnline();

    @Keep
    void handleAgentsOffline();
}
