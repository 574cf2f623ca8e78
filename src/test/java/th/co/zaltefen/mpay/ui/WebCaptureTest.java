/*
 * Tests the screens that capture and upload a customer's personal-id photo and signature, and the
 * card screens. A WebViewActivity's bridge starts each capture screen for a result. The test then
 * plays the capture screen's part by delivering a result or drawing on it, and waits for the
 * background upload to end. sign() is shared by both signature tests, and the card tests drive
 * their screens directly from intents.
 */
package th.co.zaltefen.mpay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static th.co.zaltefen.mpay.ui.WebLoginTest.text;
import static th.co.zaltefen.mpay.ui.WebTestSupport.base;
import static th.co.zaltefen.mpay.ui.WebTestSupport.bridge;
import static th.co.zaltefen.mpay.ui.WebTestSupport.params;
import static th.co.zaltefen.mpay.ui.WebTestSupport.signedIn;
import static th.co.zaltefen.mpay.ui.WebTestSupport.waitFor;
import static th.co.zaltefen.mpay.ui.WebTestSupport.webScreen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.brirotec.mpay.R;
import com.brirotec.util.LogBuffer;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.ui.WebTestSupport.Browser;

/** Personal-id photo and signature uploads, and the virtual card screens. */
@RunWith(RobolectricTestRunner.class)
public class WebCaptureTest {

    /**
     * Draws one stroke on the signature pad, then confirms, which starts the upload. The stroke
     * goes down at 20,20, moves to 120,60 and lifts at 200,40, all sharing one down time. The
     * method returns without waiting, so callers wait for the outcome.
     */
    private static SignatureActivity sign() {
        SignatureActivity activity = Robolectric.buildActivity(SignatureActivity.class).setup().get();
        // Runs posted main-thread work before the pad is touched.
        ShadowLooper.idleMainLooper();
        DrawingView drawing = activity.findViewById(R.id.drawing);
        long now = SystemClock.uptimeMillis();
        drawing.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        drawing.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 120, 60, 0));
        drawing.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 200, 40, 0));
        activity.findViewById(R.id.txtConfirm).performClick();
        return activity;
    }

    @Test
    public void aPersonalIdPhotoIsWatermarkedAndUploaded() throws Exception {
        String[] customer = signedIn(new Browser(), "0833330001");
        WebViewActivity screen = webScreen(WebViewActivity.class, base() + "/register/personal_id").get();

        // "take" starts the ID camera for a result and sets the session's uploading flag before
        // any photo exists.
        bridge(screen.webViewFragment).getPersonalId(params("type", "take", "personal_id", "1101700203451",
                "customer_id", customer[0], "mobile_no", customer[1]));
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CameraPersonalIDActivity.class.getName(), camera.intent.getComponent().getClassName());
        assertTrue(SessionManager.getInstance().isUploadingPersonalId);

        File photo = File.createTempFile("IMG_", ".jpg");
        // ImageIO writes a 640 by 400 black JPEG for the camera result.
        ImageIO.write(new BufferedImage(640, 400, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // Request 807 with RESULT_PATH hands the photo to the upload. The flag clears when the
        // upload ends, and the log buffer then holds the upload entry.
        screen.onActivityResult(807, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", photo.getPath()));
        waitFor(() -> !SessionManager.getInstance().isUploadingPersonalId);
        assertTrue(LogBuffer.getInstance().log.contains("personal_id_uploaded"));
    }

    @Test
    public void theIdCameraCanBeSkipped() {
        CameraPersonalIDActivity camera = Robolectric.buildActivity(CameraPersonalIDActivity.class).setup().get();
        // Skipping still returns RESULT_OK, but with no RESULT_PATH extra.
        camera.findViewById(R.id.txtSkip).performClick();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertFalse(shadowOf(camera).getResultIntent().hasExtra("RESULT_PATH"));
    }

    @Test
    public void aSignatureIsUploadedForThePage() throws Exception {
        String[] customer = signedIn(new Browser(), "0833330002");
        WebViewActivity screen = webScreen(WebViewActivity.class, base() + "/register/signature").get();
        bridge(screen.webViewFragment).getSignature(params("from", "register", "customer_id", customer[0],
                "mobile_no", customer[1]));
        ShadowActivity.IntentForResult signing = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SignatureActivity.class.getName(), signing.intent.getComponent().getClassName());
        // The signing screen runs under request 808, which is compared whole rather than masked.
        assertEquals(808, signing.requestCode);

        SignatureActivity activity = sign();
        // On success the screen finishes with RESULT_OK and status 0. The default of -1 would show
        // that the extra is missing.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("th.co.zaltefen.mpay.extra_status", -1));

        // A signing the customer gave up closes the page that asked for it.
        screen.onActivityResult(808, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aSignatureTheServerRefusesKeepsTheScreen() throws Exception {
        // C0 is an id the server answers with "Unknown customer". Its message appears in a dialog
        // while the signing screen stays open.
        SessionManager.getInstance().setSessionCustomerId("C0");
        SessionManager.getInstance().setSessionMobileNumber("0899999999");
        SignatureActivity activity = sign();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && text(ShadowDialog.getLatestDialog()).contains("Unknown customer"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theCardScreenDrawsTheCardAndFlipsIt() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyMasterCardActivity.class)
                .putExtra("th.co.zaltefen.mpay.extra_card_number", "5555 4444 3333 1111")
                .putExtra("th.co.zaltefen.mpay.extra_card_name", "SOMCHAI JAIDEE")
                .putExtra("th.co.zaltefen.mpay.extra_card_expire", "12/29")
                .putExtra("th.co.zaltefen.mpay.extra_card_cvc", "123")
                .putExtra("th.co.zaltefen.mpay.extra_card_balance", "1,250.00");
        MyMasterCardActivity activity = Robolectric.buildActivity(MyMasterCardActivity.class, intent).setup().get();
        ImageView front = activity.findViewById(R.id.imageViewFront);
        // The front view holds a drawn bitmap 612 pixels wide.
        assertEquals(612, ((BitmapDrawable) front.getDrawable()).getBitmap().getWidth());

        // Tapping the front shows the flipper's second child, and tapping the back returns to the
        // first.
        front.performClick();
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.viewFlipper)).getDisplayedChild());
        activity.findViewById(R.id.imageViewBack).performClick();
        assertEquals(0, ((ViewFlipper) activity.findViewById(R.id.viewFlipper)).getDisplayedChild());
    }

    @Test
    public void theCardPinCannotBeSentWithItsHiddenKey() throws Exception {
        signedIn(new Browser(), "0833330003");
        MasterCardPinActivity activity = Robolectric.buildActivity(MasterCardPinActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edit_pin)).setText("1234");
        // A four-digit PIN enables OK, yet pressing it ends in a dialog asking to enter the PIN.
        assertTrue(activity.findViewById(R.id.buttonOk).isEnabled());
        activity.findViewById(R.id.buttonOk).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && text(ShadowDialog.getLatestDialog()).contains("Please enter your PIN"));
    }
}
