/*
 * Builds the settings screen from a preference XML, using the demo set when SessionManager reports
 * demo mode, and routes clicks and value changes to this activity's listeners. A language change
 * applies the locale, reports it through SessionManager and restarts the screen, while a startup
 * screen change only refreshes its summary. Clicks open web pages, a mail chooser, the dialer, or
 * the social and contact dialogs, or count taps on the version entry. The tap counter shares state
 * with a Timer that clears it after a pause, and five quick taps copy the push token to the
 * clipboard. Both dialogs are kept in fields so that onClick can dismiss them.
 */
package th.co.zaltefen.mpay.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.github.sahasbhop.flog.FLog;
import com.brirotec.mpay.PushRegistrar;
import com.brirotec.mpay.R;
import com.brirotec.util.ActivityUtil;
import com.brirotec.util.ActivityUtil.FontStyle;
import com.brirotec.util.ActivityUtil.Language;
import com.brirotec.util.WebViewUtil;

import java.util.Timer;
import java.util.TimerTask;

import th.co.zaltefen.mpay.DialogHelper;
import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.ui.base.BasePreferenceActivity;

public class SettingsActivity extends BasePreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, View.OnClickListener {
    // Attributes
    private final int maxTapCount = 5;
    /**
     * Taps on the version entry since the last reset. It is changed only on the thread that
     * handles preference clicks, where the timer's reset is also posted.
     */
    private int tapCount;
    /**
     * Pending reset of tapCount, or null when none is scheduled.
     */
    private Timer resetTimer;
	/**
	 * Created on the first token copy and reused after that.
	 */
	private PushRegistrar tokenHolder;
	/**
	 * Built on its first show and reused later, so its click listeners are wired only once.
	 */
	private Dialog socialDialog;
	/**
	 * Replaced on each contact click and kept so the next contact click or any dialog button click
	 * can dismiss it.
	 */
	private Dialog contactDialog;
	
	// Methods
	private void cancelResetTimer() {
		// The null check lets callers cancel when nothing is scheduled, and clearing the field
		// marks that no reset is pending.
		if (resetTimer != null) {
			resetTimer.cancel();
			resetTimer = null;
		}
	}
	
	/**
	 * Builds the PushRegistrar lazily on the first call, then copies its token.
	 */
	private void copyToken() {
		// Initialise token holder
        if (tokenHolder == null) {
        	tokenHolder = new PushRegistrar(this);
        } 
        
        // Copy token to clipboard
        String token = tokenHolder.getPushToken();
        // A null or empty token copies nothing, and the clipboard result is not reported to the
        // user.
        if (!TextUtils.isEmpty(token)) {
			copyToClipboard(this, token);
		}
	}

	/**
	 * A layout is inflated on every call but is attached only when the dialog is first created;
	 * later calls just reshow the existing dialog if it is hidden.
	 */
	private void showSocialDialog() {
		// Prepare views
		View view = getLayoutInflater().inflate(R.layout.layout_dialog_social, null);

		// Initialise the dialog
		if (socialDialog == null) {
			// Create new dialog
			socialDialog = new Dialog(this, R.style.TranslucentDialog);
			socialDialog.setContentView(view);
			socialDialog.setCancelable(true);
			socialDialog.setCanceledOnTouchOutside(true);

			// Set OnClickListener
			view.findViewById(R.id.image_social_facebook).setOnClickListener(this);
			view.findViewById(R.id.image_social_youtube).setOnClickListener(this);
			view.findViewById(R.id.image_social_mpay).setOnClickListener(this);

			// Set cancel button
			Button btn_cancel = (Button) view.findViewById(R.id.button_cancel);
			btn_cancel.setOnClickListener(this);
			ActivityUtil.setCustomFont(this, btn_cancel, FontStyle.NORMAL);
		}

		// Show dialog
		if (socialDialog != null && !socialDialog.isShowing())
			socialDialog.show();
	}
	
	/**
	 * Restarts a 2000 ms countdown after each tap that does not reach the limit. If no further tap
	 * arrives in time, tapCount drops back to 0.
	 */
	private void startResetTimer() {
		// Cancel old timer
		cancelResetTimer();

		// Use a Handler since Timer is background thread
		final Handler handler = new Handler();
		resetTimer = new Timer();

		// Create a sub-thread
		TimerTask timerTask = new TimerTask() {
			public void run() {
                // Timer runs the task on its own thread, so the reset is handed to the Handler
                // created on the calling thread, keeping tapCount and resetTimer changes on the
                // same thread as onPreferenceClick.
                handler.post(new Runnable() {
                	public void run() {
                		tapCount = 0;
                    	cancelResetTimer();
                    }
                });
			}
		};

		// Start timer
		resetTimer.schedule(timerTask, 2000);
	}
	
	/**
	 * Before Honeycomb only the text-based ClipboardManager is available; newer versions get a
	 * ClipData labelled token. Any exception thrown while copying is caught and reported as false.
	 */
	@SuppressLint("NewApi")
	public boolean copyToClipboard(Context context, String text) {
	    try {
	        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
	            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	            clipboard.setText(text);
	        } else {
	            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	            ClipData clip = ClipData.newPlainText("token", text);
	            clipboard.setPrimaryClip(clip);
	        }
	        return true;
	    } catch (Exception e) {
	        return false;
	    }
	}

	// Implemented Methods

	@Override
	public void onClick(View v) {
		// Each social icon opens its page through WebViewUtil. The cancel button and any other id
		// skip the switch and only reach the dismissals below.
		switch (v.getId()) {
		case R.id.image_social_facebook:
			WebViewUtil.openUrl(this, "https://www.facebook.com/examplefanpage");
			break;
		case R.id.image_social_youtube:
			WebViewUtil.openUrl(this, "http://www.youtube.com/user/examplechannel?feature=watch");
			break;
		case R.id.image_social_mpay:
			WebViewUtil.openUrl(this, "http://www.wallet-provider.example/wallet/");
			break;
		}
		// Close other dialog
		if (contactDialog != null && contactDialog.isShowing())
			contactDialog.dismiss();
		// Both dialogs are closed after every click, so choosing an icon also hides the social
		// dialog.
		if (socialDialog != null && socialDialog.isShowing())
			socialDialog.dismiss();
	}

	/**
	 * The language default is written before the XML is loaded, so the language entry finds a
	 * stored value. Every findPreference result is null-checked, so a key absent from the loaded
	 * XML is simply skipped.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Use super
		super.onCreate(savedInstanceState);

		// Initialise attributes
		tapCount = 0;

		// Create SharedPreferences
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Get selected languange
        String selectedLanguange = prefs.getString(getString(R.string.pref_language), null);

        // Detect default language
        if (!prefs.contains(getString(R.string.pref_language))) {
        	// Get default language
        	Language language = ActivityUtil.getCurrentLanguage(getResources());
    		// Runs only when no language was ever saved. The current locale's display name is then
    		// stored, so the entry and its summary start from the active language.
    		FLog.l("Default language: %s", language);

    		// Set selected language
        	selectedLanguange = ActivityUtil.getLanguageName(getResources(), language);
        	prefs.edit().putString(getString(R.string.pref_language), selectedLanguange).apply();
        }

		// Demo mode loads a separate preference set. The null checks below cover any key that set
		// does not define.
		if (SessionManager.getInstance().isRabbitDemo()) {
			// Add demo preferences from XML
			addPreferencesFromResource(R.xml.preferences_demo);
		} else {
			// Add preferences from XML
			addPreferencesFromResource(R.xml.preferences);
		}

		// Set custom preferences
		Preference changePinPreference = findPreference(getString(R.string.pref_change_pin));
		if (changePinPreference != null)
			changePinPreference.setOnPreferenceClickListener(this);

		// Set summary language
		Preference languagePreference = findPreference(getString(R.string.pref_language));
		if (languagePreference != null) {
			// Shows the stored name, with selectedLanguange only as the fallback.
			languagePreference.setSummary(prefs.getString(getString(R.string.pref_language), selectedLanguange));
			languagePreference.setOnPreferenceChangeListener(this);
		}

		// Set startupScreenEntries language
		Preference startupScreenPreference = findPreference(getString(R.string.pref_startup_screen));
		if (startupScreenPreference != null) {
			// A missing value counts as "Home". Any value other than exactly "Home" shows the My
			// Services label.
			String startupScreen = prefs.getString(getString(R.string.pref_startup_screen), "Home");
			startupScreenPreference.setSummary(getString(
					"Home".equals(startupScreen) ? R.string.home : R.string.my_services));
			startupScreenPreference.setOnPreferenceChangeListener(this);
		}

		Preference quickStartPreferences = findPreference(getString(R.string.pref_quick_start));
		if (quickStartPreferences != null) {
			boolean startQuickStart = prefs.getBoolean(getString(R.string.pref_quick_start), true);
			// Reads the flag with a default of true and writes it back, so the key is stored
			// explicitly and later reads, such as the language screen's, see the same value.
			quickStartPreferences.getEditor()
					.putBoolean(getString(R.string.pref_quick_start), startQuickStart)
					.apply();
		}

		// Set custom version
		Preference versionPreference = findPreference(getString(R.string.pref_version));
		if (versionPreference != null) {
			// Get version name
			String version;
			try {
				// Falls back to "N/A" if the package lookup fails.
				version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				version = "N/A";
			}
			// Set version name to preference
			String versionDescription = "serverProduction".toLowerCase();
			if (!versionDescription.contains("production")) {
				version = version + " " + versionDescription;
			}
			versionPreference.setSummary(version);
			versionPreference.setOnPreferenceClickListener(this);
		}
		
		// Set custom rate
		Preference ratePreference = findPreference(getString(R.string.pref_rate));
		if (ratePreference != null)
			ratePreference.setOnPreferenceClickListener(this);
		
		Preference socialPreference = findPreference(getString(R.string.pref_social));
		if (socialPreference != null) {
			socialPreference.setOnPreferenceClickListener(this);
		}
		
		// Set custom terms
		Preference termsPreference = findPreference(getString(R.string.pref_terms));
		if (termsPreference != null)
			termsPreference.setOnPreferenceClickListener(this);
		
		// Set custom tell friends
		Preference tellFriendsPreference = findPreference(getString(R.string.pref_tell_friends));
		if (tellFriendsPreference != null)
			tellFriendsPreference.setOnPreferenceClickListener(this);
		
		// Set custom report problem
		Preference reportProblemPreference = findPreference(getString(R.string.pref_report_problem));
		if (reportProblemPreference != null)
			reportProblemPreference.setOnPreferenceClickListener(this);
		
		// Set custom contact preference, removed on devices without telephony
		Preference customerServicePreference = findPreference(getString(R.string.pref_contact_ais));
		if (customerServicePreference != null) {
			// Without telephony the entry is removed from the about category, so no dial option is
			// offered.
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
				customerServicePreference.setOnPreferenceClickListener(this);
			else {
				PreferenceGroup parent = (PreferenceGroup) findPreference(getString(R.string.pref_category_about));
				parent.removePreference(customerServicePreference);
			}
		}
		
		// Add custom views
		SpannableString s = ActivityUtil.getStyledText(getApplicationContext(), FontStyle.NORMAL, getString(R.string.settings));
		// The title is styled with the app's normal custom font. The home-as-up arrow is handled
		// by onOptionsItemSelected.
		getSupportActionBar().setTitle(s);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The summary holds the current language name, so comparing it with newValue skips
		// reapplying an unchanged language. The new value is matched against the localized summary
		// strings for TH, MY and ZH_CN, and any other value falls back to EN.
		if (getString(R.string.pref_language).equals(preference.getKey()) && !preference.getSummary().equals(newValue)) {
			preference.setSummary((String) newValue);

			// Check selected language
			if (getString(R.string.pref_language_summary_th).equals(newValue)) {
				SessionManager.getInstance().applyLanguage(this, Language.TH);
			} else if (getString(R.string.pref_language_summary_my).equals(newValue)){
				SessionManager.getInstance().applyLanguage(this, Language.MY);
			} else if (getString(R.string.pref_language_summary_zhcn).equals(newValue)) {
				SessionManager.getInstance().applyLanguage(this, Language.ZH_CN);
			} else {
				SessionManager.getInstance().applyLanguage(this, Language.EN);
			}
			SessionManager.getInstance().sendLanguage();
			FLog.l("locale: %s", getResources().getConfiguration().locale);

			// Implicitly navigate to settings screen
			startActivity(new Intent(this, SettingsActivity.class));
			// Recreating the activity reloads every title in the new locale. Returning true lets
			// the preference store newValue.
			finish();
			return true;
		} else if (getString(R.string.pref_startup_screen).equals(preference.getKey())) {
			// Maps the value to its label the same way as onCreate and accepts the change.
			preference.setSummary(getString("Home".equals(newValue) ? R.string.home : R.string.my_services));
			return true;
		}
		// Reached for an unchanged language or any other key. Returning false tells the preference
		// not to store the value.
		return false;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		Intent intent;
		if (getString(R.string.pref_change_pin).equals(preference.getKey())) {
			String path = "/my_account/pin";
			// The page URL is the platform base from SessionManager plus a fixed path, passed to
			// WebViewActivity as an extra; the terms entry below works the same way.
			String url = SessionManager.getInstance().getPlatform() + path;
			intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("th.co.zaltefen.mpay.extra_url", url);
			startActivity(intent);
			return true;
		} else if (getString(R.string.pref_rate).equals(preference.getKey())) {
			DialogHelper.openAppStorePage(this);
			return true;
		} else if (getString(R.string.pref_social).equals(preference.getKey())) {
			showSocialDialog();
			return true;
		} else if (getString(R.string.pref_terms).equals(preference.getKey())) {
			String url = SessionManager.getInstance().getPlatform() + "/term";
			intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("th.co.zaltefen.mpay.extra_url", url);
			startActivity(intent);
			return true;
		} else if (getString(R.string.pref_tell_friends).equals(preference.getKey())) {
			// Create SharedPreferences
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

			// Get names from prefs
			String firstname = prefs.getString("th.co.zaltefen.mpay.pref_customer_firstname", "");
			String lastname = prefs.getString("th.co.zaltefen.mpay.pref_customer_lastname", "");
			
			// Create subject of the mail.
			String title = String.format("%s %s %s", getString(R.string.tell_friends_subject_part1), firstname, getString(R.string.tell_friends_subject_part2));
			
			// Create body of the mail.
			String description = String.format("%s %s %s %s", getString(R.string.tell_friends_content_part1)
					, firstname, lastname, getString(R.string.tell_friends_content_part2));

			// A mailto URI with no address offers mail apps in the chooser and leaves the
			// recipient for the user to fill in. The body goes through Html.fromHtml, so markup in
			// the content strings is rendered.
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
			emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(description));

			startActivity(Intent.createChooser(emailIntent, getString(R.string.pref_tell_friends_title)));
			return false;
		} else if (getString(R.string.pref_report_problem).equals(preference.getKey())) {
			intent = new Intent(this, ReportProblemActivity.class);
			startActivity(intent);
			return false;
		} else if (getString(R.string.pref_contact_ais).equals(preference.getKey())) {
			// Any open contact dialog is dismissed before the field is replaced by a new one.
			if (contactDialog != null && contactDialog.isShowing())
				contactDialog.dismiss();
			contactDialog = DialogHelper.showDialogByResId(this, R.string.contact_ais_popup_message, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Check selected button
					if (which == DialogInterface.BUTTON_POSITIVE) {
						// Create intent
						Intent intent = new Intent(Intent.ACTION_DIAL);
						// ACTION_DIAL only opens the dialer with the number filled in; the user
						// still has to place the call.
						intent.setData(Uri.parse("tel:5550100"));
						
						// Dial to customer service
						startActivity(intent);
					}
					
					// Close current dialog
					dialog.dismiss();
				}
			});
			contactDialog.show();
			return false;
		} else if (getString(R.string.pref_version).equals(preference.getKey())) {
			// Each tap is counted before the check. Example: taps at 0, 1, 2, 3 and 4 s reach 5
			// and copy the token, because each gap is under 2 s. A 3 s pause after the second tap
			// lets the timer zero the count first, so five more taps are needed.
			if (++tapCount >= maxTapCount) {
				copyToken();
	            tapCount = 0;
			} else {
				startResetTimer();
			}
			return false;
		}
		// Keys not listed above are left to default handling.
		return false;
	}
}
