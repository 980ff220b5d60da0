/*
 * Feeds a PoiList into a ListView, reusing or building a PoiRenderer for each row and refreshing
 * it with an empty second argument.
 */
package org.pritevel.helloandroid.pois;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class PoiAdapter extends BaseAdapter
{
	private Context pContext=null;
	private PoiList pPois=null;
	/**
	 * The selection is kept as the Poi object, not its index. getSelected finds its current index
	 * with indexOf, so the selection follows that Poi when the list is re-sorted.
	 */
	private Poi pSelected=null;

	public PoiAdapter(Context ctx, ListView view)
	{
		pContext=ctx;
		view.setAdapter(this);
	}

	public void setPoisList(PoiList pois)
	{
		pPois=pois;
	}

	public PoiList getList()
	{
		return pPois;
	}

	public int getCount()
	{
		return (pPois==null?0:pPois.size());
	}

	public Object getItem(int i)
	{
		return pPois.get(i);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		if(convertView==null)
			convertView=new PoiRenderer(pContext);

		((PoiRenderer) convertView).refresh(pPois.get(position), "");
		return convertView;
	}

	public void setSelected(int selected)
	{
		// Needs a list already set. The position is turned into the Poi that row shows now.
		pSelected=pPois.get(selected);
	}
	public int getSelected()
	{
		return pPois.indexOf(pSelected);
	}
}
