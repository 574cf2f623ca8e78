/*
 * Lists the countries (ISO 3166 codes, named in the device's language) for the card's issuing
 * bank. The "selectedCountryCode" extra marks the current choice; a tap returns the country as
 * CountryInfo under "selectedCountry" with RESULT_OK.
 */
package com.garrovo.my2c2psdk.cores;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garrovo.my2c2psdk.R;
import com.garrovo.my2c2psdk.common.CountryInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Lists every ISO 3166 country by its name in the default locale, sorted by name, for the card's
 * issuing bank. The country whose code matches the "selectedCountryCode" extra starts checked and
 * scrolled into view. A tap ends the screen with that country as CountryInfo under
 * "selectedCountry" and RESULT_OK.
 */
public class CountryActivity extends ListActivity {
	private final ArrayList<CountryInfo> countries = new ArrayList<CountryInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_my2c2p_country);

		for (String code : Locale.getISOCountries()) {
			// A locale with an empty language and only this country code gives the country's name
			// in the device's default language, e.g. "TH" gives Thailand on an English device.
			countries.add(new CountryInfo(code, new Locale("", code).getDisplayCountry()));
		}
		// countries is sorted in place before names is built from it, so row i and
		// countries.get(i) are the same country; onListItemClick relies on this.
		Collections.sort(countries, new Comparator<CountryInfo>() {
			@Override
			public int compare(CountryInfo a, CountryInfo b) {
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});

		ArrayList<String> names = new ArrayList<String>();
		for (CountryInfo country : countries) {
			names.add(country.getName());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// A missing extra gives null, which equals no code, so no row is checked.
		String selectedCode = getIntent().getStringExtra("selectedCountryCode");
		for (int i = 0; i < countries.size(); i++) {
			if (countries.get(i).getCode().equals(selectedCode)) {
				getListView().setItemChecked(i, true);
				getListView().setSelection(i);
				break;
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent data = new Intent();
		data.putExtra("selectedCountry", countries.get(position));
		setResult(RESULT_OK, data);
		finish();
	}
}
