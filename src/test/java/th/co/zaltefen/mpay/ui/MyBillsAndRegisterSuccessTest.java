/*
 * Opens two screens straight by intent and checks how each reacts. My bills finishes once its web
 * page moves away from the bills page, which is simulated with WebTestSupport's pageLoaded.
 * Registration success reads the stored customer from the default preferences, looks it up behind
 * a loading dialog that cannot be cancelled, asks before exiting, and finishes at once when no
 * customer is stored.
 */
package th.co.zaltefen.mpay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static th.co.zaltefen.mpay.ui.WebTestSupport.base;
import static th.co.zaltefen.mpay.ui.WebTestSupport.pageLoaded;
import static th.co.zaltefen.mpay.ui.WebTestSupport.waitFor;
import static th.co.zaltefen.mpay.ui.WebTestSupport.webScreen;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.brirotec.mpay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import th.co.zaltefen.mpay.ServerSession;

/** Two screens that nothing in the app opens, each opened by intent: My bills and the registration success. */
@RunWith(RobolectricTestRunner.class)
public class MyBillsAndRegisterSuccessTest {

    @Test
    public void myBillsClosesWhenItsPageMovesOn() {
        MyBillsActivity bills = webScreen(MyBillsActivity.class, base() + "/my_account/bills").get();
        assertEquals("My bills", bills.getSupportActionBar().getTitle().toString());
        assertFalse(bills.isFinishing());

        // Reports a finished load of the main menu page as the web view would, which is what makes
        // the screen finish.
        pageLoaded(bills.webViewFragment, base() + "/main_menu");
        assertTrue(bills.isFinishing());
    }

    @Test
    public void registerSuccessChecksTheCustomerBehindItsLoadingDialogAndAsksBeforeExiting() throws Exception {
        ServerSession user = ServerSession.signIn();
        // Stored under the keys the screen reads, before it is created; commit writes
        // synchronously so the values are there when setupActivity runs.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("th.co.zaltefen.mpay.pref_customer_id", user.customerId)
                .putString("th.co.zaltefen.mpay.pref_mobile_number", user.mobileNo).commit();
        RegisterSuccessActivity screen = Robolectric.setupActivity(RegisterSuccessActivity.class);
        assertFalse(shadowOf(screen.loadingDialog).isCancelable());

        TextView subtitle = screen.findViewById(R.id.textViewSubTitle);
        // The subtitle becomes visible only when the customer lookup has finished, so this waits
        // out the server call.
        waitFor(() -> subtitle.getVisibility() == View.VISIBLE);
        // The two spaces hold the customer's name, which is empty for this newly registered
        // customer.
        assertEquals("Name  is registered with " + user.mobileNo, subtitle.getText().toString());
        assertFalse(screen.loadingDialog.isShowing());

        // Back on the screen asks and leaves it open
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A full press, down then up, as a real Back key sends it.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(screen.isFinishing());

        // Back, here as the loading dialog gets it, asks before signing out
        screen.loadingDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.message_confirm_exit),
                ((TextView) ask.findViewById(R.id.text_message)).getText().toString());
        assertFalse(screen.isFinishing());
        // Confirming starts LogoutActivity and finishes this screen.
        ask.findViewById(R.id.button_ok).performClick();
        assertEquals(LogoutActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void registerSuccessWithoutAStoredCustomerClosesAtOnce() {
        // Nothing was written to the preferences in this test, so the screen finds no customer.
        assertTrue(Robolectric.setupActivity(RegisterSuccessActivity.class).isFinishing());
    }
}
