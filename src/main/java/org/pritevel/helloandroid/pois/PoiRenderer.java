/*
 * A list-row view that inflates the poiitem layout into itself and shows one point's title. When
 * the point has a reference position, it also shows the distance and the bearing delta.
 */
package org.pritevel.helloandroid.pois;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.pritevel.helloandroid.Costants;
import org.pritevel.helloandroid.R;

//TODO da prevedere le immagini
public class PoiRenderer extends FrameLayout
{
	private ImageView pIm;
	private TextView tv1=null;
	
	public PoiRenderer(Context context)
	{
		super(context);
		innerConstructor(context);		
	}
	
	public PoiRenderer (Context context, AttributeSet attrs)
	{
		super(context, attrs);
		innerConstructor(context);
	}
	
	private void innerConstructor(Context context)
	{
		// Full width and content height, using the list's own layout-params type so the row can
		// sit in an AbsListView.
		AbsListView.LayoutParams my_pars = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(my_pars);
		LayoutInflater.from(context).inflate(R.layout.poiitem, this);
		pIm = (ImageView) findViewById(R.id.PoiItemIcon);
		tv1 = (TextView) findViewById(R.id.PoiItemText);
	}
	
	public void refresh(Poi poi, String prefix)
	{
		// A null point shows the default icon and a placeholder text instead of throwing.
		if (poi == null)
		{
			pIm.setImageResource(R.drawable.icon);
			tv1.setText("Non definito");
		}
		else
		{
			String text =  prefix  + " " + poi.getTitle() + "\n";
			if (poi.getIsReferenced())
			{
				text += "Dist:" + Costants.writeDistance(poi.getDistanceFromRef());
				// The delta is rounded to whole degrees, so 37.6 shows as 38°.
				text += " Bering: " + Math.round(poi.getDeltaBearingFromRef()) + "\u00B0";
			}
			tv1.setText(text);
		}
	}
}
