/*
 * Feeds a ListView with friends who are not offline. The constructor attaches the adapter to the
 * list at once. setFriendsList keeps the full list and builds a filtered copy. Count, items and
 * row views all index into that filtered copy, so list positions differ from positions in the full
 * list.
 */
package org.pritevel.helloandroid.friends;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class FriendsAdapter extends BaseAdapter
{
	private Context pContext=null;
	private ListView pView=null;
	private Location pMyLocation=null;
	private List<Friend> pFriends=null;
	private List<Friend> pMetaFriends=null;
	private int pSelected=-1;

	public FriendsAdapter(Context ctx, ListView view)
	{
		pContext=ctx;
		pView=view;
		pView.setAdapter(this);
	}

	public void setMyLocation(Location loc)
	{
		pMyLocation=loc;
	}

	public List<Friend> getFriends()
	{
		return pFriends;
	}

	/**
	 * The filter is a snapshot of the statuses at call time; later status changes show up only
	 * after this is called again.
	 */
	public void setFriendsList(List<Friend> friends)
	{
		if(pMetaFriends==null)
			pMetaFriends=new ArrayList<Friend>();
		else
			pMetaFriends.clear();
		pFriends=friends;
		for(int i=0;i<pFriends.size();++i)
			if(pFriends.get(i).getStatus(true)!=Friend.STATUS_OFFLINE)
				pMetaFriends.add(pFriends.get(i));

	}

	public int getCount()
	{
		return (pMetaFriends==null?0:pMetaFriends.size());
	}

	/**
	 * Returns the friend's id boxed as an Integer, not the Friend; before any list is set it
	 * returns 0.
	 */
	public Object getItem(int i)
	{
		return (pMetaFriends==null?0:pMetaFriends.get(i).getId());
	}

	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Reuses a recycled row when given one, which must be a FriendRenderer, and refills it for the
	 * friend at this filtered position.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if(convertView==null)
			convertView=new FriendRenderer(pContext);

		((FriendRenderer) convertView).display(pMetaFriends.get(position),pMyLocation);
		return convertView;
	}

	public void setSelected(int selected)
	{
		pSelected=selected;
	}
	public int getSelected()
	{
		return pSelected;
	}

}
