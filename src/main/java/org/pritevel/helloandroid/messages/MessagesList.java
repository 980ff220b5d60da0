/*
 * Keeps the inbox as a list, with a counter of unread messages and the highest message id loaded,
 * beside a separate status summary reported by the server. fromJson inserts each parsed message at
 * the front, so a batch ends up ahead of earlier ones and in reverse JSON order; it also updates
 * the counters. statusFromJson records the server's total, unread count and last id. Comparing
 * these tells callers whether the last load added a higher id (isUpdated) or whether the server
 * reports a newer id than any held (isOutdated).
 */
package org.pritevel.helloandroid.messages;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesList extends ArrayList<Message> {

	private static final long serialVersionUID = 1L;

	private boolean pIsLoading = false;
	private int     pStatusTotal = 0;
	private int     pStatusUnreaded = 0;
	private int     pStatusLastId = 0;
	private int     pUnreaded = 0;
	private int     pOldLastId = 0;
	private int     pLastId = 0;

	// Jsonize
	public void fromJson(JSONArray msgs) throws JSONException {
		// For example, with last id 10, a batch containing id 12 makes isUpdated true. An empty
		// batch or one with only lower ids leaves it false.
		pOldLastId = pLastId; // Salva l'ultimo ID prima delle modifiche
		for (int i = 0; i < msgs.length() ; i++) {
			JSONObject msg = msgs.getJSONObject(i);
			// Entries whose id is missing or JSON null are skipped entirely.
			if (!msg.isNull("id")) {
        	   Message newmsg = new Message(msg);    	   
        	   // JSON ids 5 then 6 end up as [6, 5, ...] at the head of the list.
        	   add(0, newmsg);
        	   if (newmsg.getId()>pLastId)
        		   pLastId = newmsg.getId();
        	   if(!newmsg.getIsReaded())
        		   pUnreaded++;
			}
		}
	}

	
	public boolean statusFromJson(JSONObject status) throws JSONException {
		// The result is true only when lastid differs from the previous status. A first status
		// with lastid 0 returns false.
		int stslastid = pStatusLastId;
		pStatusTotal = status.getInt("total");
		pStatusUnreaded = status.getInt("unreaded");
		pStatusLastId = status.getInt("lastid");
		return stslastid != pStatusLastId;
	}
	
	public Message findById(int id) {
		Message msg = null; 
		// The loop scans the whole list, so with duplicate ids the last match wins. It returns
		// null when no id matches.
		for(int i =0; i<size(); i++) {
			if (get(i).getId()==id)
				msg = get(i);
		}
		return msg;
	}
	
	public void setIdLoading(boolean isloading) {
		pIsLoading = isloading;
	}

	public boolean isLoading() {
		return pIsLoading;
	}

	public void markAsRead(int location) {
		get(location).markAsRead();
		// Callers must pass only unread messages, as onMarkRead does, or the counter falls below
		// the real number.
		pUnreaded--;
	}
	
	public int getUnreaded() {
		return pUnreaded;
	}
	
	public boolean isUpdated() {
		return pOldLastId != pLastId;
	}
	public boolean isOutdated() {
		// For example, a server last id of 15 against a held id of 12 gives true.
		return pStatusLastId > pLastId;
	}
		
	public int getLastId() {
		return pLastId;
	}
	
	public int getTotal() {
		return pStatusTotal;
	}

	public int getStatusUnreaded() {
		return pStatusUnreaded;
	}

}
