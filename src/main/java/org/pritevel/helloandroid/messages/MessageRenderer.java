/*
 * A list row that shows one message: the sender's icon, who sent it and when, then the subject and
 * text, drawn in bold while the message is unread. The constructor inflates a row layout into this
 * frame. refresh must then be called with each message to bind it.
 */
package org.pritevel.helloandroid.messages;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;

import org.pritevel.helloandroid.R;

public class MessageRenderer extends FrameLayout {
	
	private ImageView iv1 = null; 
	private TextView tv1 = null; 

	public MessageRenderer(Context context) {
		super(context);
		 // List-row layout params are used so the row fills the list's width and wraps its height.
		 AbsListView.LayoutParams my_pars = new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	     setLayoutParams(my_pars);

	     LayoutInflater.from(context).inflate(R.layout.poiitem, this );
	     iv1 = (ImageView)findViewById(R.id.PoiItemIcon);
	     tv1 = (TextView)findViewById(R.id.PoiItemText);
	}
	
	public void refresh(Message msg) {
		// This is the message's age in whole seconds.
		long delta = (System.currentTimeMillis() - msg.getDate().getTime())/1000;
		// The icon is replaced only when the sender object and its icon both exist.
		if (msg.getSenderObj()!=null && msg.getSenderObj().getIcon()!=null) {
			iv1.setImageBitmap(msg.getSenderObj().getIcon());			
		}
		String time = "";
		// 3600*12 is twelve hours in seconds. A message aged 50000 s (more than 43200) shows its
		// date, while one aged 600 s shows only its time.
		if (delta>3600*12) {
			time = " il " + DateFormat.getDateInstance().format(msg.getDate());
		}
		else {
			time = " alle " + DateFormat.getTimeInstance().format(msg.getDate());
		}
		tv1.setText( "Da: " + msg.getSender() + time);
		// The typeface covers the whole view, so the appended subject and text are bold too while
		// the message is unread.
		tv1.setTypeface(Typeface.defaultFromStyle(msg.getIsReaded()?Typeface.NORMAL:Typeface.BOLD));
		tv1.append("\n" + msg.getSubject() + " " + msg.getText());		
	}

}
