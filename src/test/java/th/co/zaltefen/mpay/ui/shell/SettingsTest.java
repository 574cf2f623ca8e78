/*
 * Exercises the settings screen under Robolectric for a signed-in customer. Each test taps a
 * preference row the way a user would, then checks the intent started, the dialog shown or the
 * state left behind. The language test follows the choice into the session, the resource
 * configuration and the saved preference, and through waitFor into the local server's record for
 * the customer. The report test fills in the problem form and reads what the server received.
 * Because a language choice can change the process-wide default locale, that locale is captured
 * for each test instance and put back after each test.
 */
package th.co.zaltefen.mpay.ui.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static th.co.zaltefen.mpay.ui.shell.ShellTestSupport.signIn;
import static th.co.zaltefen.mpay.ui.shell.ShellTestSupport.waitFor;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brirotec.mpay.R;
import com.brirotec.util.ActivityUtil;

import java.util.List;
import java.util.Locale;

import localserver.CoreApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.ui.ReportProblemActivity;
import th.co.zaltefen.mpay.ui.SettingsActivity;

/** Settings: the language choice, the entries that open pages, and a problem report sent to the server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Captured when JUnit creates the instance for a test, which happens before that test runs.
     */
    private final Locale original = Locale.getDefault();

    @After
    public void restoreLocale() {
        // Puts the default back so a Thai locale set by the language test does not leak into later
        // tests.
        Locale.setDefault(original);
    }

    /** Taps a preference's row in the settings list. */
    private static void tap(SettingsActivity activity, int keyRes) {
        // The preference is found by its key string; if it is missing, the null matches no row and
        // the method fails with "no row for null".
        Preference preference = activity.findPreference(activity.getString(keyRes));
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matched by identity, since the adapter hands out the screen's own Preference
            // objects.
            if (adapter.getItem(i) == preference) {
                // Clicking through the list runs the preference's click handling; the id passed is
                // just the position.
                list.performItemClick(null, i, i);
                // Runs posted work so dialogs and started activities are in place before the
                // caller checks them.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row for " + preference);
    }

    @Test
    public void choosingALanguageAppliesItSavesItAndTellsTheServer() throws Exception {
        String customerId = signIn("0813000001");
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        String thai = activity.getString(R.string.pref_language_summary_th);

        tap(activity, R.string.pref_language);
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        // Thai is the first choice in the dialog, so position 0 selects it.
        assertEquals(thai, choices.getListView().getAdapter().getItem(0));
        choices.getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();

        assertEquals(ActivityUtil.Language.TH, SessionManager.getInstance().getLanguage());
        assertEquals("th", activity.getResources().getConfiguration().locale.getLanguage());
        // The preference stores the displayed Thai summary text under the language key, not a
        // language code.
        assertEquals(thai, PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(activity.getString(R.string.pref_language), null));
        // the screen restarts in the new language
        assertTrue(activity.isFinishing());
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The server is told on another thread, so its stored language is polled, with case
        // ignored.
        waitFor(() -> "TH".equalsIgnoreCase(CoreApi.language(customerId)));
    }

    @Test
    public void theOtherEntriesOpenTheirPages() throws Exception {
        signIn("0813000003");
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        String platform = SessionManager.getInstance().getPlatform();

        tap(activity, R.string.pref_change_pin);
        assertEquals(platform + "/my_account/pin", shadowOf(activity).getNextStartedActivity().getStringExtra("th.co.zaltefen.mpay.extra_url"));
        tap(activity, R.string.pref_terms);
        assertEquals(platform + "/term", shadowOf(activity).getNextStartedActivity().getStringExtra("th.co.zaltefen.mpay.extra_url"));
        tap(activity, R.string.pref_rate);
        // Rate opens the market page of this app's own package.
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        tap(activity, R.string.pref_tell_friends);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Tell friends starts a chooser, whose wrapped intent is an ACTION_SENDTO.
        assertEquals(Intent.ACTION_SENDTO, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        tap(activity, R.string.pref_social);
        android.app.Dialog social = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        social.findViewById(R.id.image_social_facebook).performClick();
        assertEquals("https://www.facebook.com/examplefanpage", shadowOf(activity).getNextStartedActivity().getDataString());
        // Choosing a network also closes the social dialog.
        assertTrue(!social.isShowing());
    }

    @Test
    public void aReportIsSentToTheServer() throws Exception {
        signIn("0813000002");
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        tap(settings, R.string.pref_report_problem);
        Intent form = shadowOf(settings).getNextStartedActivity();
        assertEquals(ReportProblemActivity.class.getName(), form.getComponent().getClassName());

        ReportProblemActivity activity = Robolectric.buildActivity(ReportProblemActivity.class, form).setup().get();
        // The form is prefilled with the signed-in mobile number.
        assertEquals("0813000002", ((EditText) activity.findViewById(R.id.edit_problem_mobile)).getText().toString());
        // Counted first, since the server's report list may already hold reports from other tests.
        int before = CoreApi.problemReports().size();

        // without a subject nothing is sent
        ((EditText) activity.findViewById(R.id.edit_report_message)).setText("The top-up never arrived");
        ((EditText) activity.findViewById(R.id.edit_contact_email)).setText("somchai@example.com");
        // Title and contact name are still empty, so the form refuses with a toast and no report
        // reaches the server.
        activity.findViewById(R.id.button_send).performClick();
        assertEquals(activity.getString(R.string.report_missing_fields), ShadowToast.getTextOfLatestToast());
        assertEquals(before, CoreApi.problemReports().size());

        ((EditText) activity.findViewById(R.id.edit_report_title)).setText("Top-up");
        ((EditText) activity.findViewById(R.id.edit_contact_name)).setText("Somchai");
        activity.findViewById(R.id.button_send).performClick();
        // Sending runs off the main thread and the form finishes once it is done, so waitFor polls
        // for that.
        waitFor(activity::isFinishing);
        List<JSONObject> reports = CoreApi.problemReports();
        assertEquals(before + 1, reports.size());
        // The newest report is the last one in the list.
        JSONObject report = reports.get(reports.size() - 1);
        assertEquals("Top-up", report.getString("title"));
        assertEquals("The top-up never arrived", report.getString("message"));
        assertEquals("0813000002", report.getString("phone_number"));
        assertEquals("Somchai", report.getString("contact_name"));
        assertEquals("somchai@example.com", report.getString("contact_email"));
        assertEquals(activity.getString(R.string.report_sent), ShadowToast.getTextOfLatestToast());
    }
}
