/*
 * Shows a list of KeyValue entries, one row each, with the entry's key as the row text; the value
 * field is not read here. A row is inflated from listview_licenses_row only when no recycled view
 * is passed in.
 */
package com.mibevex.pocketlibrary.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mibevex.pocketlibrary.R;
import com.mibevex.pocketlibrary.model.KeyValue;

import java.util.ArrayList;

public class LicensesAdapter extends ArrayAdapter<KeyValue> {

	private Context context;
	private ArrayList<KeyValue> licenses;

	public LicensesAdapter(Context context, int resource, ArrayList<KeyValue> objects) {
		super(context, resource, objects);
		this.context = context;
		// Keeps the list handed to ArrayAdapter, so getView reads labels from the same list by
		// position.
		this.licenses = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		
		if(row == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			row = inflater.inflate(R.layout.listview_licenses_row, parent, false);
		}
		
		TextView licenseTextView = (TextView) row.findViewById(R.id.licences_textview);
		licenseTextView.setText(licenses.get(position).key);
		
		return row;
	}
	
}
