/*
 * Shows one friend as a row made of an icon followed by a text block. The text holds the name, the
 * status and, when a position is known, the distance from the user and the time since the last
 * position fix.
 */
package org.pritevel.helloandroid.friends;

import android.content.Context;
import android.location.Location;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.pritevel.helloandroid.Costants;
import org.pritevel.helloandroid.R;

public class FriendRenderer extends LinearLayout
{
	private TextView pText=null;
	private ImageView pIcon;

	public FriendRenderer(Context ctx)
	{
		super(ctx);

		pIcon=new ImageView(ctx);
		pIcon.setImageResource(R.drawable.icon);
		this.addView(pIcon);

		pText=new TextView(ctx);
		pText.setText("Pippo pippo");
		this.addView(pText);
	}

	public void display(Friend f, Location myloc)
	{
		// Seconds since the friend's last position time, comparing epoch seconds with the stored
		// time.
		int delta=(int) (System.currentTimeMillis()/1000)-f.getLocationTime();
		String txt=f.getName()+" ("+f.getStatusString(true)+")\n";
		// Without a bitmap the placeholder drawable set in the constructor stays.
		if(f.getIcon()!=null)
			pIcon.setImageBitmap(f.getIcon());
		if(f.getLocation(true)!=null)
		{
			// A null user location still shows a distance label, with an unknown value.
			if(myloc==null)
				txt+=" Dist: unknow";
			else
				txt+="Dist: "+Costants.writeDistance(myloc.distanceTo(f.getLocation(true)));
			// Gaps longer than 360000 seconds (100 hours) show a dash instead of a formatted time.
			if(delta>(100*60*60))
				txt+=" Elapsed: -";
			else
				txt+=" Elapsed: "+Costants.writeTimeElapsed(delta);
		}
		pText.setText(txt);
	}
};
