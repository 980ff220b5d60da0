/*
 * Feeds a MessagesList into a ListView. The constructor registers the adapter on the view, and
 * setMessagesList supplies the rows later. getView reuses or builds a MessageRenderer and
 * refreshes it with the message at that position.
 */
package org.pritevel.helloandroid.messages;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class MessageAdapter extends BaseAdapter {

	private Context pContext = null;
	private MessagesList pMessages = null;
	/**
	 * Selected row as a plain position, -1 until setSelected is called. It is not shifted when the
	 * list changes.
	 */
	private int pSelected = -1;

	public MessageAdapter(Context ctx, ListView view) {
		pContext = ctx;
		view.setAdapter(this);
	}

	public void setMessagesList(MessagesList msgs) {
		pMessages = msgs;
	}

	public Message getMessage(int i) {
		return pMessages.get(i);
	}

	public int getCount() {
		return (pMessages==null ? 0 : pMessages.size());
	}

	public Object getItem(int i) {
		return getMessage(i);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView==null)
			convertView = new MessageRenderer(pContext);
		((MessageRenderer) convertView).refresh(pMessages.get(position));
		return convertView;
	}

	public void setSelected(int selected) {
		pSelected = selected;
	}

	public int getSelected() {
		return pSelected;
	}
}
