/*
 * Sends mail requests for status, inbox, send, mark read and delete, each queued through
 * srvServer.appendHiRequest under REQGRP_MAILS. The request type tells parseResponse how to read
 * the reply. An inbox reply refills the message list, links senders from the friends list and
 * broadcasts INTENT_INBOX_UPDATE. A status reply may broadcast and speak. Both a reply and a
 * failure clear the list's loading flag.
 */
package org.pritevel.helloandroid.service;

import android.content.Intent;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pritevel.helloandroid.messages.MessagesList;

public class SrvMails {
	
	public static final String INTENT_INBOX_UPDATE = "org.pritevel.helloandroid.WA_INBOX_UPDATE";
	public static final String INTENT_STATUS_UPDATE = "org.pritevel.helloandroid.WA_INTENT_MAIL_STATUS";
		
	MessagesList pList=new MessagesList();
	
	public static final int REQGRP_MAILS = 19;
	public static final int REQTYP_GETINBOX = 1;
	public static final int REQTYP_DELETE = 2;
	public static final int REQTYP_STATUS = 3;
	public static final int REQTYP_MARKREAD = 4;
	public static final int REQTYP_SENDTO = 5;
	
	private WalkingService pServ=null;

	public SrvMails(WalkingService serv)
	{
		pServ = serv;
	}

	public MessagesList getList()
	{
		return pList;
	}
	
	public void sendStatusRequest()
	{
		Log.d("walking","SrvMails.sendStatusRequest");
		MyHttpRequest req = new MyHttpRequest(REQTYP_STATUS,REQGRP_MAILS);
		req.setCallParameters("email", "mail_status");
		pServ.srvServer.appendHiRequest(req);
	}

	/**
	 * Queues only when the list is outdated or its last id is 0, and passes that id as d1. Returns
	 * whether a request was queued.
	 */
	public boolean sendInboxRequest()
	{
		boolean res=false;
		if (pList.isOutdated() || pList.getLastId()==0)
		{
			res = true;
			Log.d("walking","SrvMails.sendInboxRequest lastid:"+pList.getLastId());
			
			MyHttpRequest req = new MyHttpRequest(REQTYP_GETINBOX,REQGRP_MAILS);
			req.setCallParameters("email", "get_inbox");
			req.setExtra("d1="+pList.getLastId());
			pServ.srvServer.appendHiRequest(req);
		}
		return res;
	}
	
	/**
	 * The only POST request here, sent to m=email&p=nopage&a=invia_email with three form fields.
	 */
	public void sendSendToRequest(String subject,String body, int destid)
	{
		Log.d("walking","SrvMails.sendSendToRequest");
		MyHttpRequest req = new MyHttpRequest(REQTYP_SENDTO,REQGRP_MAILS,MyHttpRequest.METHOD_POST);
		req.setCallParameters("email", "nopage");
		req.setAction("invia_email");
		req.putPostNameValue("dest_id", Integer.toString(destid));
		req.putPostNameValue("soggetto", subject);
		req.putPostNameValue("text", body);
		pServ.srvServer.appendHiRequest(req);
	}

	public void sendMarkReadRequest(int emlid)
	{
		Log.d("walking","SrvMails.sendMarkReadRequest "+emlid);
		
		MyHttpRequest req = new MyHttpRequest(REQTYP_MARKREAD,REQGRP_MAILS);
		req.setCallParameters("email", "nopage");
		req.setAction("mark_read");
		req.setExtra("d1="+Integer.toString(emlid));
		pServ.srvServer.appendHiRequest(req);
	}

	/**
	 * The message is removed from the local list right away, without waiting for the server. The
	 * reply to the delete is ignored.
	 */
	public void sendDeleteRequest(int emlid)
	{
		MyHttpRequest req = new MyHttpRequest(REQTYP_DELETE,REQGRP_MAILS);
		req.setCallParameters("email", "nopage");
		req.setAction("delete");
		req.setExtra("d1="+Integer.toString(emlid));
		pServ.srvServer.appendHiRequest(req);
		
		pList.remove(pList.findById(emlid));
	}
	
	public void responseFailed(int type)
	{
		pList.setIdLoading(false);
	}
	
	public void parseResponse(int type, JSONObject json)
	{
		Log.d("walking","SrvMails.parseResponse");
		
		// The loading flag is cleared before the type check, so any reply, even one of an unknown
		// type, ends the loading state.
		pList.setIdLoading(false);
		switch (type)
		{
		case REQTYP_GETINBOX:
			try {
				JSONArray msgs = json.getJSONArray("emails");
				pList.fromJson(msgs);
				for (int i=0;i<pList.size();i++)
				{
					// Only messages that lack a sender object are resolved against the friends
					// list by sender id.
					if (pList.get(i).getSenderObj()==null)
						pList.get(i).setSenderObj(pServ.getFriends().findById(pList.get(i).getSenderId()));
				}
				pServ.sendBroadcast(new Intent(INTENT_INBOX_UPDATE));
				
			} catch (JSONException e) {
				Log.d("walking","JSONException: "+e.toString());
			}
			break;
		case REQTYP_STATUS:
			try {
				// Broadcasts only when statusFromJson returns true, and speaks only when the
				// unread count is positive.
				if (pList.statusFromJson(json))
				{
					pServ.sendBroadcast(new Intent(INTENT_STATUS_UPDATE));
					if (pList.getStatusUnreaded()>0)
						pServ.srvTts.speak("Ci sono nuovi messaggi.");
				}
			} catch (JSONException e) {
				Log.d("walking","JSONException: "+e.toString());
			}
			break;
		case REQTYP_DELETE:
		// These replies carry nothing to parse.
		case REQTYP_MARKREAD:
		case REQTYP_SENDTO:
			break;
		default:
			Log.d("walking","SrvMails.parseResponse Invalid request type "+type);
			break;
		}
	}
}
