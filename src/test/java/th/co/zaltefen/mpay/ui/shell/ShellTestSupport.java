package th.co.zaltefen.mpay.ui.shell;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import th.co.zaltefen.mpay.ServerSession;

/** What the shell tests share: a customer signed in at the local server, and waiting for the code's own threads. */
final class ShellTestSupport {
    private ShellTestSupport() {
    }

    /** Signs a customer in at the server as the login page does and keeps the ids in the session, as LoginActivity does. */
    static String signIn(String mobileNo) throws Exception {
        return ServerSession.signIn(mobileNo).customerId;
    }

    /** Runs the main looper until the condition holds (work done on the code's own threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
