/*
 * Map overlay that keeps OverlayItems in a list and serves them to ItemizedOverlay by index. Each
 * addOverlay call appends an item and calls populate, which makes the base class fetch items
 * through size and createItem.
 */
package org.pritevel.helloandroid.pois;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

import org.pritevel.helloandroid.R;
import org.pritevel.helloandroid.friends.FriendsList;

//---------------------------------------------------------------
//	Itemized Overlay Object
//---------------------------------------------------------------
public class TestOverlay extends ItemizedOverlay<OverlayItem> {

	/**
	 * createItem(i) returns element i of this list.
	 */
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private ArrayList<Drawable> mDrawables = new ArrayList<Drawable>();


	public TestOverlay(Context context, Drawable drawable) {
		// boundCenterBottom anchors the bottom center of the marker at the item's map point.
		super(boundCenterBottom(drawable));

		
		mDrawables.add(context.getResources().getDrawable(R.drawable.reddot));
		mDrawables.add(context.getResources().getDrawable(R.drawable.purpledot));

	}

	public void addFromFriends(FriendsList friends) {

		for (int i = 0; i < friends.size(); i++) {

		}

	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		// populate has to follow each change so the base class rereads the items.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	public int size() {
		return mOverlays.size();
	}

}
