/*
 * Lists sort orders by label and marks the current one with a tick. selected is fixed at
 * construction and has no setter, so moving the tick takes a new adapter.
 */
package com.mibevex.pocketlibrary.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibevex.pocketlibrary.R;
import com.mibevex.pocketlibrary.database.SortOrder;

import java.util.ArrayList;

public class SortSheetAdapter extends ArrayAdapter<SortOrder> {

	private Context context;
	private ArrayList<SortOrder> items;
	private SortOrder selected;

	public SortSheetAdapter(Context context, int resource, ArrayList<SortOrder> objects, SortOrder selected) {
		super(context, resource, objects);
		this.context = context;
		this.items = objects;
		this.selected = selected;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		
		if(row == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			row = inflater.inflate(R.layout.listview_sort_sheet_row, parent, false);
		}
		
		TextView rowTextView = (TextView) row.findViewById(R.id.sort_sheet_row_field_name);
		rowTextView.setText(items.get(position).getLabel());
		
		ImageView tick = (ImageView) row.findViewById(R.id.sort_sheet_row_tick);
		// Each row's SortOrder is compared with equals; INVISIBLE still reserves the tick's space,
		// and setting visibility on every call clears a tick left over in a recycled row.
		int vis = selected.equals(items.get(position))?View.VISIBLE:View.INVISIBLE;
		tick.setVisibility(vis);
		
		return row;
	}

}
