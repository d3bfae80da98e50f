/*
 * Backs a list view of station call signs. The constructor copies the given list into an array in
 * iteration order, and getView inflates the station_list_cell layout for each row and puts that
 * row's call sign in its text view.
 */
package com.valnelio.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

public class TextAdapterStationList extends BaseAdapter {
	private Context mContext;
	
	public String[] mStationItem;
	/**
	 * Ends equal to the number of stations once the constructor has run.
	 */
	public int stringPos = 0;
	
	public TextAdapterStationList(Context c, ArrayList<String> stations) {
		
		Iterator<String> inter = stations.iterator();
		mStationItem = new String[stations.size()];
		while(inter.hasNext()){
			mStationItem[stringPos] = inter.next();
			stringPos++;
		}
		mContext = c;
	}
	public int getCount() {
		return mStationItem.length;
	}
	public Object getItem(int position) {
		return mStationItem[position];
	}
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		final String theStationCallsign;
		
		//build the view
		LayoutInflater inflater = (LayoutInflater) mContext
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Each call inflates a fresh row, whatever convertView holds.
		v = inflater.inflate(R.layout.station_list_cell, null);
		theStationCallsign = mStationItem[position];

		//set the title
		TextView stationCallSign = (TextView) v.findViewById(R.id.station_list_callsign);
		stationCallSign.setText(theStationCallsign);
		
		return v;
		
	}	 
}
