/*
 * Shows each point of interest that has a location as a marker on a map and passes taps back to
 * the owning activity. The constructor builds one OverlayItem per located POI and records that
 * POI's position in the source list. Tap indexes count only the built items, so this record is
 * what maps a tap back to its POI. populate() must run after both lists are filled, because the
 * base class then asks size() and createItem() for the items.
 */
package org.pritevel.helloandroid.map;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

import org.pritevel.helloandroid.pois.PoiList;

/*
 * Point of interest overlay for Google Maps!
 * 
 */
 
public class PoisOverlay extends ItemizedOverlay<OverlayItem> {

    private MyMapActivity pActivity = null;
	private Drawable pMarker = null;
	private PoiList pPois = null;
	private List<OverlayItem> pItems = new ArrayList<OverlayItem>(); 
	// Index in pPois of the POI shown by each item (POIs without location are skipped)
	private List<Integer> pItemPoiIndexes = new ArrayList<Integer>();

    public PoisOverlay(MyMapActivity activity, PoiList pois, Drawable defaultMarker) {
      super(defaultMarker);

      this.pActivity = activity;
      this.pPois = pois;
      this.pMarker = defaultMarker;
      if (pois!=null) {
		  // Indexes stay aligned. For example, if POI 1 of three has no location, items 0 and 1
		  // map to POI indexes 0 and 2.
		  for(int i=0; i<pois.size(); i++ ) {
			  if (pois.get(i).getLocation()!=null) {
				  pItems.add(new OverlayItem(pois.get(i).getGeoPoint(), "UN", pois.get(i).getTitle()));
				  pItemPoiIndexes.add(i);
			  }
	      }
      }
      // The lists must be complete here, because the base class reads every item through size()
      // and createItem().
      populate();
    }
    
    @Override
    protected OverlayItem createItem( int i) {
      return pItems.get(i);
    }
    
	@Override
	public int size() {
		return pItems.size();
	}
	
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        super.draw(canvas, mapView, shadow);
        boundCenterBottom(pMarker);        
    }
    @Override    
    protected boolean onTap(int index) {
        Log.d("walking", "Tappend " + index);
        // The item index goes through pItemPoiIndexes because item positions skip POIs without a
        // location.
        pActivity.onPoiTapped(pPois.get(pItemPoiIndexes.get(index)));
        return super.onTap(index);
    }    
  }
