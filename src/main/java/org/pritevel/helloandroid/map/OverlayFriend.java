/*
 * Map item placed at a friend's current position with the friend's name as title. It keeps the
 * Friend so tap handlers can get it back.
 */
package org.pritevel.helloandroid.map;

import com.google.android.maps.OverlayItem;

import org.pritevel.helloandroid.friends.Friend;

public class OverlayFriend extends OverlayItem
{
	private Friend pFriend=null;

	public OverlayFriend(Friend friend)
	{
		super(friend.getPoint(),friend.getName(),"");
		pFriend=friend;
	}

	public Friend getFriend()
	{
		return pFriend;
	}

}
