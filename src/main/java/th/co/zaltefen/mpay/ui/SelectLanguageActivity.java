/*
 * Lets the user pick a display language from four radio buttons and then moves on to the quick
 * start guide or to login. A radio click applies the locale at once through SessionManager and
 * recreates this screen so its texts reload. onCreate then reads the applied locale back to tick
 * the matching button. Nothing is stored until the OK button is pressed: saveLanguageAndContinue
 * then writes a selected flag and the language name to the default SharedPreferences and picks the
 * next screen from the quick start preference.
 */
package th.co.zaltefen.mpay.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.github.sahasbhop.flog.FLog;
import com.brirotec.mpay.R;
import com.brirotec.util.ActivityUtil;
import com.brirotec.util.ActivityUtil.FontStyle;
import com.brirotec.util.ActivityUtil.Language;

import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.ui.base.BaseActivity;

public class SelectLanguageActivity extends BaseActivity implements View.OnClickListener {
	// Attributes
	private Language language;
	// SharedPreferences
	private SharedPreferences prefs;

	// Methods
	private void preloadChineseLanguage() {
	}

	/**
	 * Maps the clicked radio button id to a Language. An id outside the four options leaves the
	 * field at its previous value, which is then applied again.
	 */
	private void setLanguageFromView(View view) {
		// Determine selected language
		switch (view.getId()) {
		case R.id.optionThai:
			language = Language.TH;
			break;
		case R.id.optionEn:
			language = Language.EN;
			break;
		case R.id.optionMy:
			language = Language.MY;
			break;
		case R.id.optionZhCn:
			language = Language.ZH_CN;
			break;
		}
		FLog.l("Set language: %s", language);

		// Apply selected language
		SessionManager.getInstance().applyLanguage(this, language);
		FLog.l("Check locale: %s", getResources().getConfiguration().locale);

		// Refresh view
		FLog.b("Refresh view");
		// Starting a fresh instance and finishing this one redraws every label in the newly
		// applied locale, and the new instance's onCreate ticks the button for that locale.
		startActivity(new Intent(this, SelectLanguageActivity.class));
		supportFinishAfterTransition();
	}

	/**
	 * Stores the chosen language under its display name from ActivityUtil rather than the enum,
	 * along with a boolean marking that a language has been picked.
	 */
	private void saveLanguageAndContinue() {
		// Convert Language to String
		String language = ActivityUtil.getLanguageName(getResources(), this.language);
		FLog.b("Save selected language: %s", language);

		// Save selected language
		prefs.edit().putBoolean("th.co.zaltefen.mpay.pref_is_language_selected", true).putString(getString(R.string.pref_language), language).apply();

		Intent intent;
		// Select next step
		if (prefs.getBoolean(getString(R.string.pref_quick_start), true)) {
			FLog.l("Open Quick Start Guide");
			intent = new Intent(this, QuickStartActivity.class);
		} else {
			FLog.l("Open Login");
			intent = new Intent(this, LoginActivity.class);
		}
		startActivity(intent);
		supportFinishAfterTransition();
	}

	// Implemented Methods

	@Override
	public void onClick(View view) {
		// Handle click
		if (view instanceof RadioButton) {
			// Radio buttons are matched by type, not id, so each of them routes through
			// setLanguageFromView.
			setLanguageFromView(view);
		} else if (view.getId() == R.id.button_ok) {
			saveLanguageAndContinue();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Use super
		super.onCreate(savedInstanceState);

		// Set layout
		setContentView(R.layout.activity_select_language);

		// Create SharedPreferences
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// Declare and initialise views
		TextView textTitle = (TextView) findViewById(R.id.textTitle);
		Button button = (Button) findViewById(R.id.button_ok);
		RadioButton optionThai = (RadioButton) findViewById(R.id.optionThai);
		RadioButton optionEn = (RadioButton) findViewById(R.id.optionEn);
		RadioButton optionMy = (RadioButton) findViewById(R.id.optionMy);
		RadioButton optionZhCn = (RadioButton) findViewById(R.id.optionZhCn);

		// Hightlight selected language
		language = ActivityUtil.getCurrentLanguage(getResources());
		// The default label sits among the cases but only catches values not listed, so EN and any
		// other language tick the English option.
		switch (language) {
		case TH:
			optionThai.setChecked(true);
			break;
		default:
			optionEn.setChecked(true);
			break;
		case MY:
			optionMy.setChecked(true);
			break;
		case ZH_CN:
			optionZhCn.setChecked(true);
			break;
		}

		// Set custom font
		FontStyle fontStyle = FontStyle.NORMAL;
		ActivityUtil.setCustomFont(this, textTitle, fontStyle);
		ActivityUtil.setCustomFont(this, button, fontStyle);
		ActivityUtil.setCustomFontForLanguage(this, optionThai, fontStyle, Language.TH);
		ActivityUtil.setCustomFontForLanguage(this, optionEn, fontStyle, Language.EN);
		ActivityUtil.setCustomFontForLanguage(this, optionMy, fontStyle, Language.MY);
		ActivityUtil.setCustomFontForLanguage(this, optionZhCn, fontStyle, Language.ZH_CN);

		// Preload Chinese language
		FLog.l("Preload Chinese language");
		preloadChineseLanguage();
	}

	/**
	 * The up button only finishes this screen and saves nothing, even if a radio click already
	 * applied a new locale.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
