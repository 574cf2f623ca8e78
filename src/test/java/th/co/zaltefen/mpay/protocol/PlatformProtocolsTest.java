/*
 * Calls the platform's REST methods through the protocol classes for a freshly signed-in customer:
 * wallet information, notification badges and menus, a two-step topup followed by an emailed
 * receipt, and the errors HttpClientHelper reports. Notifications are posted straight through
 * CoreApi so that their counts are known. The error test separates a platform error status, which
 * returns a result with success false, from transport failures, which throw a ProtocolException
 * whose message tells them apart.
 */
package th.co.zaltefen.mpay.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.qualenor.struct.ServerResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import localserver.CoreApi;
import localserver.LocalServer;
import th.co.zaltefen.mpay.ServerSession;

/** The platform's REST calls through the protocol classes, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class PlatformProtocolsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ServerSession user;

    @Before
    public void signIn() throws Exception {
        user = ServerSession.signIn();
    }

    @Test
    public void userInformationGivesTheWalletOfTheCustomer() throws Exception {
        UserInformationProtocol.UserInformationResult info =
                UserInformationProtocol.getUserInformation(context, user.customerId, user.mobileNo);

        assertTrue(info.success);
        // These are the values expected for a newly registered customer: a 5000.00 balance,
        // anonymous, and the mobile number standing in as the name.
        assertEquals(5000.00, info.currentBalance, 0.001);
        assertFalse(info.lowValue);
        assertTrue(info.anonymous);
        assertEquals(user.mobileNo, info.name);
    }

    @Test
    public void notificationsAreListedAndCleared() throws Exception {
        // Two notifications on menu 1 and one on menu 4: the badge total counts all three.
        CoreApi.postNotification(user.customerId, 1);
        CoreApi.postNotification(user.customerId, 1);
        CoreApi.postNotification(user.customerId, 4);

        UserNotificationProtocol.UserNotificationResult badges =
                UserNotificationProtocol.getUserNotifications(context, user.customerId, user.mobileNo);
        assertEquals(3, badges.badges);
        // The menu list has four entries whatever their notifications.
        assertEquals(4, NotificationMenuProtocol.getNotificationMenus(context, user.customerId, user.mobileNo)
                .notificationItems.size());

        // Clearing menu 1 removes its two notifications, leaving one badge, and the only badge
        // menu left is 4.
        assertTrue(ClearUserNotification.clearNotifications(context, user.customerId, user.mobileNo, 1).success);
        badges = UserNotificationProtocol.getUserNotifications(context, user.customerId, user.mobileNo);
        assertEquals(1, badges.badges);
        assertEquals(4, badges.badgeMenus.getJSONObject(0).getInt("menu_id"));
    }

    @Test
    public void aConfirmedTopupHasItsReceiptMailed() throws Exception {
        // The quote's session id and the sequence number of its first piList entry are what the
        // confirm call needs; desc is the failure message the assertion shows.
        ServerResponse quote = RabbitTopupRequest.requestTopup("1234567890123", user.mobileNo, user.customerId, "100.00", "04A1B2C3", "8966");
        assertTrue(quote.desc, quote.success);
        ServerResponse paid = RabbitTopupProtocol.confirmTopup("1234567890123", user.mobileNo, user.customerId, "1234",
                quote.detail.piList.get(0).seqNum, quote.detail.sessionId);
        assertTrue(paid.desc, paid.success);

        assertTrue(SendEmailReceipt.sendEmailReceipt(paid.data.tranId, "me@example.com"));
        // An unknown transaction id gives false rather than an exception.
        assertFalse(SendEmailReceipt.sendEmailReceipt("no-such-transaction", "me@example.com"));
    }

    @Test
    public void errorsTheCodeChecks() throws Exception {
        // the platform's error status (a customer it doesn't know: session ended)
        UserInformationProtocol.UserInformationResult info =
                UserInformationProtocol.getUserInformation(context, "C0", user.mobileNo);
        assertFalse(info.success);
        // Status 2 is what the platform returns for a customer id it does not know.
        assertEquals(2, info.status);

        // an HTTP error status, a reply that is not JSON, no connection
        assertFails("HTTP connection failed.", LocalServer.start() + "/rest/?method=no.such.method");
        assertFails("JSON operation failed.", LocalServer.start() + "/set_language?locale=EN");
        // Port 1 on the loopback address has nothing listening, so the connection itself fails
        // with an IO error.
        assertFails("IO operation failed.", "http://127.0.0.1:1/rest/?method=get.menus");
    }

    private static void assertFails(String message, String url) {
        try {
            HttpClientHelper.getJson(url);
            // fail throws an AssertionError, which the catch below does not take, so a call that
            // succeeds fails the test.
            fail("no ProtocolException for " + url);
        } catch (ProtocolException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
