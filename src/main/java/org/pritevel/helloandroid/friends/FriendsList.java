/*
 * Keeps the friend list and rebuilds or updates it from a server JSON response.
 * parseServerResponse first empties the list of changed ids. When "synt" is true it updates
 * existing friends found by id. Otherwise it replaces the whole list with new Friend objects. The
 * ids of friends whose change flags are set after parsing are collected for callers to read.
 */
package org.pritevel.helloandroid.friends;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsList extends ArrayList<Friend>
{

	private static final long serialVersionUID=1L;
	private List<Integer> pChangedItems;

	public FriendsList()
	{
		pChangedItems=new ArrayList<Integer>();
	}

	//
	// Simple wrapping of find
	//
	public int findIndexById(int id)
	{
		int i;
		for(i=0;i<size();++i)
		{
			if(get(i).getId()==id)
				break;
		}
		return (i<size())?i:-1;
	}

	/**
	 * Scans the whole list, so with duplicate ids the last match wins; returns null when none
	 * matches.
	 */
	public Friend findById(int id)
	{
		Friend f=null;
		for(int i=0;i<size();++i)
		{
			if(get(i).getId()==id)
				f=get(i);
		}
		return f;
	}
	public boolean isChanged()
	{
		return pChangedItems.size()!=0;
	}
	public List<Integer> getChangedItems()
	{
		return pChangedItems;
	}

	/**
	 * Entries without an id are skipped; each entry must match a friend already in the list.
	 */
	private void parseFriendsSyntArray(JSONArray array) throws JSONException
	{
		for(int pos=0;pos<array.length();++pos)
		{
			JSONObject jfriend=array.getJSONObject(pos);
			if(!jfriend.isNull("id"))
			{
				Friend friend=findById(jfriend.getInt("id"));
				friend.fromJson(jfriend,true);
				if(friend.isChanged())
					pChangedItems.add(friend.getId());
			}
		}

	}
	/**
	 * Because fromJson(false) raises every flag, each added friend ends up in the changed list.
	 */
	private void parseFriendsArray(JSONArray array) throws JSONException
	{
		this.clear();
		for(int pos=0;pos<array.length();++pos)
		{
			JSONObject jfriend=array.getJSONObject(pos);
			if(!jfriend.isNull("id"))
			{
				Friend friend=new Friend(jfriend.getInt("id"));
				friend.fromJson(jfriend,false);
				this.add(friend);
				if(friend.isChanged())
					pChangedItems.add(friend.getId());
			}
		}

	}

	//
	// Parsing of the server response (status + track)
	//
	public void parseServerResponse(JSONObject response) throws JSONException
	{
		pChangedItems.clear();
		
		boolean synt=response.getBoolean("synt");
		if(synt)
			parseFriendsSyntArray(response.getJSONArray("friends"));
		else
			parseFriendsArray(response.getJSONArray("friends"));
	}

}
