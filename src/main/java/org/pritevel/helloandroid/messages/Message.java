/*
 * Holds one mail message built from a server JSON object, with local flags for whether it has been
 * read and whether it has been spoken aloud. fromJson fills every field from fixed keys and throws
 * JSONException if any key is missing or of the wrong type. The sender's Friend object is not read
 * from the JSON, so it stays null until setSenderObj is called.
 */
package org.pritevel.helloandroid.messages;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.pritevel.helloandroid.Costants;
import org.pritevel.helloandroid.friends.Friend;

public class Message {
	
	private int pId;
	private int pSenderId = 0;
	private String pSender = "";
	private Friend pSenderObj = null;
	private boolean pReaded = false;
	private boolean pSpeaked = false;
	private Date pDate;
	private String pSubject = "";
	private String pText = null;

	public Message(JSONObject json) throws JSONException {
		fromJson(json);
	}

	public boolean fromJson(JSONObject json) throws JSONException {
		pId = json.getInt("id");
		pSenderId = json.getInt("eml_mittente");
		// Only a value of exactly 1 counts as read; 0, 2 or any other number leaves the message
		// unread.
		pReaded = json.getInt("letto")==1 ? true : false;
		// Each parse resets this flag, so a freshly built message counts as not yet spoken.
		pSpeaked = false;
		pSubject = json.getString("eml_subject");
		pText = json.getString("eml_testo");
		// The sender name is the two name fields joined by a single space.
		pSender = json.getString("mit_nome") + " " + json.getString("mit_cognome");
		pDate = Costants.parseMysqlDate(json.getString("eml_data"));
		return true;		
	}
	
	public void markAsRead() {
		pReaded = true;
	}
	
	public int getId() {
		return pId;
	}
	public boolean getIsReaded() {
		return pReaded;
	}
	public boolean getIsSpeaked() {
		return pSpeaked;
	}
	public void markAsSpeaked() {
		pSpeaked = true;
	}
	
	public String getSubject() {
		return pSubject;
	}
	public String getText() {
		return pText;
	}
	public int getSenderId() {
		return pSenderId;
	}
	public String getSender() {
		return pSender;
	}
	public Friend getSenderObj() {
		return pSenderObj;
	}
	public void setSenderObj(Friend obj) {
		pSenderObj = obj;
	}

	public Date getDate() {
		return pDate;
	}	
}
