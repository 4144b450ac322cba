/*
 * Mutable holder for one chat's identifiers, offline and feedback messages, question, attender,
 * ending party and rating, plus a public VisitorObject made in the constructor. Values go in and
 * out through plain accessors, and clearAll wipes them so the object can describe another chat.
 */
package com.zoho.livechat.android;

public class ChatObject
{
	private String chatid,visitorid,offlinemessage,feedbackmessage,chatendedby;
	public ChatObject()
	{
		// visitorobj starts non-null and clearAll does not reset it, so it survives across cleared
		// chats.
		visitorobj=new VisitorObject();
	}
	private String question;
	private String attendername;
	public VisitorObject visitorobj;
	private int rating;
	
	public void setChatid(String chatid) {
		this.chatid = chatid;
	}
	public void setVisitorid(String visitorid) {
		this.visitorid = visitorid;
	}
	public void setOfflinemessage(String offlinemessage) {
		this.offlinemessage = offlinemessage;
	}
	public void setFeedbackmessage(String feedbackmessage) {
		this.feedbackmessage = feedbackmessage;
	}
	public void setRating(int rating) {
		this.rating = rating;
	}
	
	public void setQuestion(String question) {
		this.question = question;
	}
		
	public void setAttendername(String attendername) {
		this.attendername = attendername;
	}
			
	public void setChatendedby(String chatendedby) {
		this.chatendedby = chatendedby;
	}
				
	public String getVisitorid() {
		return visitorid;
	}
	
	public String getChatid() {
		return chatid;
	}
	public String getQuestion() {
		return question;
	}	
	public String getAttendername() {
		return attendername;
	}	
	public String getOfflinemessage() {
		return offlinemessage;
	}	
	public String getFeedbackmessage() {
		return feedbackmessage;
	}
	public int getRating() {
		return rating;
	}	
	public String getChatendedby() {
		return chatendedby;
	}
	
	/**
	 * Resets every private field to null and the rating to 0, while visitorobj and its contents
	 * stay as they were.
	 */
	public void clearAll()
	{
		question=null;
		chatid=null;
		visitorid=null;
		attendername=null;
		offlinemessage=null;
		chatendedby=null;
		feedbackmessage=null;
		rating= 0;
	}
}
