/*
 * Shows a fixed list of bank names and returns the one the user taps. onCreate builds the list,
 * hands it to BankListAdapter, and finds the index of the name passed in the "BankName" extra,
 * storing it in pos. It then posts a ListScrollRunnable to run after 50 ms. A tap sends the chosen
 * name back under the same "BankName" extra with RESULT_OK and closes the screen.
 */
package com.garrovo.easybillsdk;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ListView;

import com.garrovo.easybillsdk.util.EasyBillsUtils;
import com.garrovo.my2c2psdk.R;

import java.util.ArrayList;

public class BankListActivity extends ListActivity {
	private BankListAdapter adapter;
	ArrayList<String> items;
	String selectedBank;
	int pos;

	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_my2c2p_country);

		// selectedBank starts empty so the equals loop below never meets null; with no extra or an
		// empty name nothing matches and pos keeps its default 0.
		selectedBank = "";

		String[] sampleListItems = { "AEON Thana Sinsap", "Bangkok Bank",
				"Bank of Ayudhya", "CIMB Thai Bank", "Citibank",
				"Kasikornbank", "Krungsriayudhya Card", "Krungthai Card",
				"Siam Commercial Bank", "Standard Chartered Bank (Thai)",
				"Thanachart Bank", "TISCO Bank", "TMB Bank",
				"United Overseas Bank (Thai)", "Other Bank" };

		items = new ArrayList<String>();
		for (int i = 0; i < sampleListItems.length; i++)
			items.add(sampleListItems[i]);

		adapter = new BankListAdapter(this, this, items);		
		setListAdapter(adapter);
		getListView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String bankName = bundle.getString("BankName");
			if (EasyBillsUtils.isNotEmpty(bankName)) {
				selectedBank = bankName;
			}
		}

		// Linear search takes the first exact, case-sensitive match; for example, "Citibank" gives
		// pos 4.
		for (int i = 0; i < items.size(); i++) {
			if (selectedBank.equals(items.get(i))) {
				pos = i;
				break;
			}
		}

		// The 50 ms delay runs ListScrollRunnable only after the adapter and list have been set up
		// above.
		getListView().postDelayed(new ListScrollRunnable(this), 50);

	}
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// position indexes items directly, which holds because the adapter was built over this
		// same list.
		selectedBank = items.get(position);
		pos = position;

		Intent returnIntent = new Intent();
		returnIntent.putExtra("BankName", selectedBank);
		setResult(RESULT_OK, returnIntent);
		finish();

	}

}
