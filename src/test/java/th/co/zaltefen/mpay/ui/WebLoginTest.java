/*
 * Runs the login, notification login, logout, page sign-out and session-timeout flows under
 * Robolectric against the local server's real HTTP pages. Each test builds an activity and reads
 * the address its web view recorded. A cookie-keeping Browser fetches that page or signs in, and
 * the resulting address is fed back to the web view client as if the page had loaded. The test
 * then checks the SessionManager singleton, the next started activity and the dialogs shown. The
 * helpers below turn a dialog's view tree into text and click its first clickable view.
 */
package th.co.zaltefen.mpay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static th.co.zaltefen.mpay.ui.WebTestSupport.base;
import static th.co.zaltefen.mpay.ui.WebTestSupport.bridge;
import static th.co.zaltefen.mpay.ui.WebTestSupport.client;
import static th.co.zaltefen.mpay.ui.WebTestSupport.lastLoaded;
import static th.co.zaltefen.mpay.ui.WebTestSupport.pageLoaded;
import static th.co.zaltefen.mpay.ui.WebTestSupport.params;
import static th.co.zaltefen.mpay.ui.WebTestSupport.query;
import static th.co.zaltefen.mpay.ui.WebTestSupport.signedIn;
import static th.co.zaltefen.mpay.ui.WebTestSupport.waitFor;
import static th.co.zaltefen.mpay.ui.WebTestSupport.webScreen;
import static th.co.zaltefen.mpay.ui.WebTestSupport.webView;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirotec.mpay.R;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.ui.WebTestSupport.Browser;
import th.co.zaltefen.mpay.ui.WebTestSupport.Page;

/** Log in, log out and the session timeout, through the web screens and the local server's pages. */
@RunWith(RobolectricTestRunner.class)
public class WebLoginTest {

    /**
     * Walks the view tree depth-first. A TextView gives its text, a ViewGroup gives each child's
     * text followed by a newline, and any other view gives an empty string, so a dialog's message
     * can be found with contains() whatever its layout.
     */
    static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup) {
            // For example, a group holding TextViews "A" and "B" yields "A\nB\n". A nested group
            // adds its own newline after its children's text.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) s.append(text(((ViewGroup) view).getChildAt(i))).append('\n');
        }
        return s.toString();
    }

    static String text(Dialog dialog) {
        // The decor view is the root of the dialog's window, so the text covers the title, message
        // and buttons alike.
        return text(dialog.getWindow().getDecorView());
    }

    /** The dialogs shown on the screen (not on an earlier test's activity, whose late thread may show one). */
    private static long dialogsOf(Activity screen) {
        // Owners are compared by reference. Counting this screen's dialogs before and after a call
        // lets a test prove that the call showed no new dialog.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.getOwnerActivity() == screen).count();
    }

    /** Presses the dialog's (first) button. */
    static void press(Dialog dialog) {
        // Fails the test when no view in the dialog has a click listener, instead of silently
        // doing nothing.
        assertTrue(pressIn(dialog.getWindow().getDecorView()));
        // Runs the work posted by the click, such as finishing activities, before the caller
        // checks the results.
        ShadowLooper.idleMainLooper();
    }

    private static boolean pressIn(View view) {
        // A view with a listener is clicked and its children are not searched. Otherwise children
        // are tried in order and the first click ends the walk.
        if (view.hasOnClickListeners()) return view.performClick();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (pressIn(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }

    @Test
    public void logsInToTheHomeAndOpensPagesWithTheExchangedKey() throws Exception {
        // setup() drives create, start and resume. Idling the main looper then lets the fragment
        // load its first address.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The web fragment is looked up by the "content" tag; the cast fails if that tag holds
        // another kind of fragment.
        WebViewFragment fragment = (WebViewFragment) login.getSupportFragmentManager().findFragmentByTag("content");
        String loginAddress = lastLoaded(fragment);
        // The address is passed as the assertion message, so a failed prefix check shows what was
        // actually loaded.
        assertTrue(loginAddress, loginAddress.startsWith(base() + "/msisdn?version=2.0&locale="));

        Browser browser = new Browser();
        // The page served at the login address must carry a form that posts to /sign_in.
        assertTrue(browser.get(loginAddress).body.contains("action=\"/sign_in\""));
        // signIn asserts a 302 response and returns the absolute redirect target, the home address
        // whose query carries customer_id.
        String home = browser.signIn("0811110001", "123456");
        // Only when this address is reported as loaded does the login screen store the session and
        // move on.
        pageLoaded(fragment, home);

        assertEquals(query(home).get("customer_id"), SessionManager.getInstance().getSessionCustomerId());
        assertEquals("0811110001", SessionManager.getInstance().getSessionMobileNumber());
        // The login hands over to MainActivity and finishes itself.
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());

        // The key exchange ran in the background: the server now seals data for this customer,
        // and the web bridge opens it with the key the app kept.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(login);
        // The key exchange runs off the main thread. waitFor polls up to 200 times, 25 ms apart
        // (about 5 seconds), idling the main looper each round until the preference exists.
        waitFor(() -> prefs.contains("th.co.zaltefen.mpay.pref_secret_key"));
        // The main menu, fetched with the signed-in browser's cookie, holds a bridge link whose
        // parameters follow "#". The pattern stops at the attribute's closing quote.
        Matcher link = Pattern.compile("#method=encryptData[^\"]*").matcher(browser.get(base() + "/main_menu").body);
        assertTrue(link.find());
        // query splits at both "?" and "#", so the sealed fields, the nonce among them, arrive as
        // a mutable map that can be altered below.
        Map<String, String> sealed = query(link.group());

        WebViewActivity screen = webScreen(WebViewActivity.class, base() + "/main_menu").get();
        // Baseline count; an equal count after the call shows that opening the sealed data raised
        // no dialog.
        long dialogs = dialogsOf(screen);
        bridge(screen.webViewFragment).encryptData(sealed);
        ShadowLooper.idleMainLooper();
        assertEquals(dialogs, dialogsOf(screen));

        // Data that does not open with the key signs the customer out.
        String nonce = sealed.get("nonce");
        // Replaces only the first character, with '1' if it was '0' and with '0' otherwise, so the
        // nonce keeps its length but no longer matches. For example, "a3f9" becomes "03f9".
        sealed.put("nonce", (nonce.charAt(0) == '0' ? "1" : "0") + nonce.substring(1));
        bridge(screen.webViewFragment).encryptData(sealed);
        ShadowLooper.idleMainLooper();
        // The latest dialog is the sign-out notice raised by the call just above.
        Dialog signOut = ShadowDialog.getLatestDialog();
        assertTrue(signOut.isShowing());
        // Dismissing the notice, without pressing a button, is enough to start LogoutActivity.
        signOut.dismiss();
        ShadowLooper.idleMainLooper();
        assertEquals(LogoutActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNotificationLoginGoesOnToTheNotifiedPage() throws Exception {
        // The extras carry the notification id, page name and path that the login must pass on
        // once the customer has signed in.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationLoginActivity.class)
                .putExtra("th.co.zaltefen.mpay.extra_notify_id", 7)
                .putExtra("th.co.zaltefen.mpay.extra_page_name", "promotion")
                .putExtra("th.co.zaltefen.mpay.extra_third_party_url", "/promotion/7");
        NotificationLoginActivity login = Robolectric.buildActivity(NotificationLoginActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        WebViewFragment fragment = (WebViewFragment) login.getSupportFragmentManager().findFragmentByTag("content");
        // A fresh Browser signs in; only its returned home address reaches the web view.
        pageLoaded(fragment, new Browser().signIn("0811110005", "123456"));

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(PushNotificationActivity.class.getName(), next.getComponent().getClassName());
        // The -1 default makes a missing extra fail against 7.
        assertEquals(7, next.getIntExtra("th.co.zaltefen.mpay.extra_notify_id", -1));
        assertEquals("/promotion/7", next.getStringExtra("th.co.zaltefen.mpay.extra_third_party_url"));
    }

    @Test
    public void logsOutAndTheServerEndsTheSession() throws Exception {
        Browser browser = new Browser();
        // signedIn signs in on the server with the given number and copies the customer id and
        // mobile number into SessionManager, as a finished login would.
        signedIn(browser, "0811110002");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LogoutActivity.class)
                .putExtra("th.co.zaltefen.mpay.extra_click_logout", true);
        // extra_click_logout set to true is expected to produce the type=button sign-out address
        // checked below.
        LogoutActivity logout = Robolectric.buildActivity(LogoutActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        WebViewFragment fragment = (WebViewFragment) logout.getSupportFragmentManager().findFragmentByTag("content");
        String address = lastLoaded(fragment);
        assertTrue(address, address.startsWith(base() + "/sign_out?type=button&version=2.0&locale="));
        // The local session is already cleared once the logout screen is set up, before the server
        // has seen the sign-out.
        assertNull(SessionManager.getInstance().getSessionCustomerId());

        // The browser that holds the session cookie requests the sign-out address itself, since
        // the web view here only records addresses.
        assertEquals(200, browser.get(address).status);
        // After sign-out, the same cookie gets a redirect from /main_menu to /sign_in, showing
        // that the server ended that session.
        assertEquals(base() + "/sign_in", browser.get(base() + "/main_menu").location);
    }

    @Test
    public void signOutFromAPageOpensTheLogout() throws Exception {
        signedIn(new Browser(), "0811110004");
        WebViewActivity screen = webScreen(WebViewActivity.class, base() + "/main_menu").get();

        // The message arrives URL-encoded, as a bridge parameter would, and must appear decoded in
        // the dialog.
        bridge(screen.webViewFragment).signOut(params("message", "Your%20account%20was%20closed"));
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog).contains("Your account was closed"));
        // Dismissing the dialog leads to LogoutActivity, finishes the screen and leaves no
        // customer in the session.
        dialog.dismiss();
        ShadowLooper.idleMainLooper();

        assertEquals(LogoutActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertNull(SessionManager.getInstance().getSessionCustomerId());
    }

    @Test
    public void aTimedOutSessionClosesTheWebScreens() throws Exception {
        signedIn(new Browser(), "0811110003");
        // under is opened first so it sits beneath screen; the timeout must close both.
        WebViewActivity under = webScreen(WebViewActivity.class, base() + "/mycode").get();
        WebViewActivity screen = webScreen(WebViewActivity.class, base() + "/mcash/condition/main").get();
        WebViewFragment fragment = screen.webViewFragment;

        // This web view has no session on the server: the page sends it to the login.
        Page page = new Browser().get(lastLoaded(fragment));
        assertEquals(base() + "/sign_in", page.location);
        // Reporting the start of the sign-in redirect makes the client load the bundled blank page
        // in its place.
        client(fragment).onPageStarted(webView(fragment), page.location, null);
        assertEquals("file:///android_asset/blank.html", lastLoaded(fragment));
        // Finishing the blank page is what raises the session-timeout dialog, once the looper
        // runs.
        client(fragment).onPageFinished(webView(fragment), "file:///android_asset/blank.html");
        ShadowLooper.idleMainLooper();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog).contains(screen.getString(R.string.session_timeout)));
        // Before the press, the screen below is still open; pressing the dialog's first button
        // finishes both screens.
        assertFalse(under.isFinishing());
        press(dialog);
        assertTrue(screen.isFinishing());
        assertTrue(under.isFinishing());
    }
}
