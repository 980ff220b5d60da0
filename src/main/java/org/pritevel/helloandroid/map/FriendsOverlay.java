/*
 * Draws a marker for each friend who has a current location and passes taps back to the map
 * activity. Items are taken as a snapshot when the overlay is built. populate() runs only after
 * pItems is filled, because the base class reads size() and createItem() at that point. The
 * activity therefore builds a new overlay whenever the friends change.
 */
package org.pritevel.helloandroid.map;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

import org.pritevel.helloandroid.friends.FriendsList;

public class FriendsOverlay extends ItemizedOverlay<OverlayFriend>
{
	List<OverlayFriend> pItems=null;
	Drawable pMarker=null;
	private MyMapActivity pActivity=null;

	public FriendsOverlay(MyMapActivity activity, FriendsList friends, Drawable defaultMarker)
	{
		super(defaultMarker);
		pActivity=activity;
		pItems=new ArrayList<OverlayFriend>();
		pMarker=defaultMarker;
		for(int i=0;i<friends.size();++i)
		{
			// Friends without a position are left out, so item indexes do not match friend list
			// positions.
			if(friends.get(i).getLocation(true)!=null)
				pItems.add(new OverlayFriend(friends.get(i)));
		}
		populate();
	}

	@Override
	protected OverlayFriend createItem(int i)
	{
		return pItems.get(i);
	}

	@Override
	public int size()
	{
		return pItems.size();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		super.draw(canvas,mapView,shadow);
		// Sets the marker's bounds so that its bottom centre sits on the item's point.
		boundCenterBottom(pMarker);
	}

	@Override
	protected boolean onTap(int index)
	{
		Log.d("walking","Tap on item "+index);
		pActivity.onFriendTapped(pItems.get(index).getFriend());
		return super.onTap(index);
	}
}
