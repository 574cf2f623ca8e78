/*
 * The bank names of BankListActivity, one checkable row each; the row of the activity's
 * selectedBank is shown checked.
 */
package com.garrovo.easybillsdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;

public class BankListAdapter extends ArrayAdapter<String> {
	private final BankListActivity activity;

	public BankListAdapter(Context context, BankListActivity activity, ArrayList<String> items) {
		super(context, android.R.layout.simple_list_item_single_choice, items);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
		row.setChecked(getItem(position).equals(activity.selectedBank));
		return row;
	}
}
