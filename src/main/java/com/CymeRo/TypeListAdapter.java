/*
 * Holds category rows as maps with a "typename" string and a "typeid" Integer, appended by AddItem
 * and each shown as one text view. Because getItem returns null and getItemId returns 0 for every
 * row, callers read a clicked row's id and name through getTypeIdByPosition and
 * getTypeNameByPosition.
 */
package com.CymeRo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrovik.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TypeListAdapter extends BaseAdapter {

	public final class ViewHolder {
		public Integer iTypeId;
		public String  strTypeName;
		public TextView typeNameTextView;
	}
	private List<Map<String,Object>>	m_Data = new  ArrayList<Map<String,Object>>();
	private LayoutInflater		mInflater = null;
	
	public TypeListAdapter( Context context  ) {
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		
		return m_Data.size();
	}
	@Override
	public Object getItem(int arg0) {
		return null;
	}
	public int getTypeIdByPosition( int iPosition ) {
		// Unboxes the stored Integer; a position outside the list throws
		// IndexOutOfBoundsException.
		return ( (Integer)(m_Data.get(iPosition).get("typeid") ) ).intValue();
	}
	public String getTypeNameByPosition( int iPosition ) {
		return (String)m_Data.get(iPosition).get("typename");
	}
	@Override
	public long getItemId(int arg0) {
		return 0;
	}
	/**
	 * Appends without notifying, so the caller must call notifyDataSetChanged after adding.
	 */
	public void AddItem( String strTypeName,int iTypeId ) {
		Map<String,Object>	map = new HashMap<String,Object>(); 
		
		map.put("typename", strTypeName);
		map.put("typeid", new Integer(iTypeId));
		m_Data.add(map);	
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		if (convertView == null) {
			holder=new ViewHolder();  
			 
			convertView = mInflater.inflate(R.layout.typelistitem, null);
			holder.typeNameTextView = (TextView)convertView.findViewById(R.id.text_item);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// The holder's id and name are overwritten on every bind, so a recycled view always
		// carries the data of the position now shown.
		holder.strTypeName = (String)m_Data.get(position).get("typename");
		holder.iTypeId = (Integer)m_Data.get(position).get("typeid");
	
		holder.typeNameTextView.setText(holder.strTypeName);
		
		return convertView;
	}
}
