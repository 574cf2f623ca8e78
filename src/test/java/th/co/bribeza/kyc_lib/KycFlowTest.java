/*
 * Runs the identity check from KycSdk.startKyc through its screens under Robolectric. State shared
 * across the helpers is what ties the flow together. next() builds each screen a previous one
 * started and records it in screens, in start order with the host first, and records the starting
 * intent in startedBy. returnResults() later walks that list backwards so results reach the host
 * and the callback adds a line to results. idCard, set by startKyc, names the KycApi session
 * ("token-" plus the number) that the tests read back. So every screen must come through next(),
 * and the tests rely on each screen having been started by the one listed before it.
 */
package th.co.bribeza.kyc_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.karumi.dexter.DexterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import localserver.KycApi;
import th.co.bribeza.kyc_lib.humanity_check.face_detect_camera.GraphicOverlay;

/**
 * The identity check as the app's web page starts it (KycSdk.startKyc with the settings
 * WebViewFragment gives), on Robolectric's shadow camera and the local KYC server. The test plays
 * the parts the host gives on a phone: the camera's pictures and preview frames, the surfaces, the
 * drawing of the face overlay, the user's taps, and handing each screen's result to the one that
 * started it.
 */
@RunWith(RobolectricTestRunner.class)
public class KycFlowTest {
    /**
     * Granted or refused all together in startKyc.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * One line per callback: ok, code, message, step and redirect, separated by spaces.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Keyed by object identity, so two screens never share an entry whatever Activity.equals says.
     */
    private final Map<Activity, Intent> startedBy = new IdentityHashMap<>();
    /**
     * Host at index 0, then each screen from next() in order; returnResults depends on this order.
     */
    private final List<Activity> screens = new ArrayList<>();
    private String idCard;

    @Before
    public void setUp() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Camera 0 faces back at 90 degrees, camera 1 faces front at 270; frame() builds its
        // preview bytes for the 270-degree front sensor.
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
    }

    // ---- the job through the screens ----

    @Test
    public void anUnreadableBackLeadsToTheFormAndTheRegistryCheck() throws Exception {
        Activity check = startKyc("3100501234563", true);
        Activity front = next(check, CaptureIDCardV2Activity.class);
        shoot(front, card(true));
        Activity back = next(front, CaptureIDCardV2BackActivity.class);
        // The back shot carries no print, so it cannot be read.
        shoot(back, card(false));
        tapOk();
        // Moves the main looper's clock 4 seconds on, so delayed work after the dialog runs before
        // the form is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The unreadable back leads to the form rather than straight to the selfie.
        Activity form = next(back, FormIDCardActivity.class);

        // The form holds what the front of the card read; the birth date from the card is locked
        assertEquals("Somchai", text(form, R.id.first_name_EditText));
        assertEquals("Jaidee", text(form, R.id.last_name_EditText));
        assertEquals(idCard, text(form, R.id.idcard_no_EditText));
        // "1990-01-15" from setBirthDate shows as "15 Jan 1990".
        assertEquals("15 Jan 1990", text(form, R.id.birth_date_EditText));
        // The birth date field must be disabled.
        assertTrue(!form.findViewById(R.id.birth_date_EditText).isEnabled());
        ((EditText) form.findViewById(R.id.idcard_back_no_EditText)).setText("JT1234567890");
        form.findViewById(R.id.ok_button).performClick();
        next(form, SelfieFaceActivity.class);
        // The registry result is stored on the server session once the form is sent.
        assertEquals("PASS", KycApi.session("token-" + idCard).dopaResult);
    }

    @Test
    public void theSelfieMatchesAndTheApprovalReachesTheCallback() throws Exception {
        Activity selfie = toSelfie("1234567890121");
        // Both card pictures have reached the server before the selfie starts.
        assertNotNull(KycApi.session("token-" + idCard).frontCard);
        assertNotNull(KycApi.session("token-" + idCard).backCard);
        Camera camera = startSelfieCamera(selfie);
        blink(selfie, camera);
        // Moves the clock 3 seconds on after the blink, before the picture is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The selfie picture goes through the same JPEG callback as the card shots.
        takeJpeg(camera, face());
        tapOk();
        // The approval only reaches the callback once every screen's result has been passed back
        // to the host.
        returnResults();

        assertEquals(1, results.size());
        assertEquals("true 01 APPROVE VERIFY_FACE https://app.example/kyc-done?resultCode=01&resultMessage=APPROVE&transactionId=T-"
                + idCard, results.get(0));
        // The session's e-mail is built from the card number, not the address given to setEmail.
        assertEquals(idCard + "@mail.example", KycApi.session("token-" + idCard).profileEmail);
    }

    // ---- error paths ----

    @Test
    public void refusedPermissionEndsTheCheckWithNoCapture() throws Exception {
        Activity check = startKyc("1101700230708", false);
        // Waits for both the refusal status on the server and the check screen finishing.
        waitUntil(() -> KycApi.session("token-" + idCard).statuses.contains("101 No permission") && check.isFinishing());
        ShadowActivity.IntentForResult started;
        // Drains every intent started for result; those without a component are allowed, but none
        // may open the front-card capture.
        while ((started = shadowOf(check).getNextStartedActivityForResult()) != null) {
            assertTrue(started.intent.getComponent() == null
                    || !CaptureIDCardV2Activity.class.getName().equals(started.intent.getComponent().getClassName()));
        }
    }

    @Test
    public void aCardTheServerCannotReadIsRetakenThenTheLimitEndsTheCheck() throws Exception {
        Activity check = startKyc("1101700230708", true);
        Activity front = next(check, CaptureIDCardV2Activity.class);
        // Three unreadable fronts in a row; each tapOk closes the error dialog that follows a
        // shot.
        for (int attempt = 1; attempt <= 3; attempt++) {
            shoot(front, card(false));
            tapOk();
        }
        returnResults();

        // No front card was stored, since none could be read.
        assertNull(KycApi.session("token-" + idCard).frontCard);
        assertEquals(1, results.size());
        assertEquals("false 03 OCR_FAIL VERIFY_IDCARD https://app.example/kyc-done?resultCode=03&resultMessage=OCR_FAIL&transactionId=T-"
                + idCard, results.get(0));
    }

    @Test
    public void noFaceFoundTimesTheSelfieOut() throws Exception {
        Activity selfie = toSelfie("1101700230708");
        Camera camera = startSelfieCamera(selfie);
        for (int round = 0; round < 2; round++) {
            // Six frames with no face (eyesOpen null), each jittered by its index.
            for (int i = 0; i < 6; i++) frame(selfie, camera, null, i);
            // 61 seconds is just past the 60 given to setTimeoutSeconds, so the selfie times out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            tapOk();
            // After the first round the camera is read again, so the second round feeds whatever
            // camera the selfie screen then holds.
            if (round == 0) camera = field(field(selfie, "legacyCameraSource"), "camera");
        }
        returnResults();

        // No face was stored after two timeouts.
        assertNull(KycApi.session("token-" + idCard).face);
        assertTrue(KycApi.session("token-" + idCard).statuses.contains("97 SELFIE_TIMEOUT"));
        assertEquals("false 97 SELFIE_TIMEOUT VERIFY_FACE https://app.example/kyc-done?resultCode=97&resultMessage=SELFIE_TIMEOUT&transactionId=T-"
                + idCard, results.get(0));
    }

    // ---- the app and the user ----

    /** The app's web page asks for the check, with WebViewFragment.getEkyc's settings; the user grants or refuses. */
    private Activity startKyc(String idCard, boolean grant) {
        // The number also makes the token and the transaction id, so later checks can find the
        // session.
        this.idCard = idCard;
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        // A bare Activity stands for the app's screen; it is index 0 in screens and gets the final
        // result.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        screens.add(host);
        KycSdk sdk = new KycSdk();
        sdk.setToken("token-" + idCard);
        sdk.setChannel("mpay");
        sdk.setIdCard(idCard);
        sdk.setFirstName("Somchai");
        sdk.setLastName("Jaidee");
        sdk.setBirthDate("1990-01-15");
        sdk.setEmail("somchai@example.com");
        sdk.setRedirectUrl("https://app.example/kyc-done");
        sdk.setTransactionId("T-" + idCard);
        sdk.setMobileNo("0812345678");
        sdk.setRequireOcrTextFail("");
        sdk.setRequireClassifyFail("");
        sdk.setRequireDopaFail("");
        sdk.setIntOptionC(3);
        sdk.setIntOptionA(2);
        sdk.setIntOptionB(3);
        sdk.setTimeoutSeconds(60);
        sdk.setIntOptionE(6);
        sdk.setNumericOption(5);
        sdk.setIntOptionD(5);
        sdk.setEnabledFlag(true);
        sdk.setServerUrl("PRODUCTION");
        // Each call adds one line in the format the tests compare against.
        sdk.startKyc(host, (ok, code, message, step, redirect) ->
                results.add(ok + " " + code + " " + message + " " + step + " " + redirect));
        // The check screen is the first one the host starts.
        Activity check = next(host, CheckKYCActivity.class);
        // Refusal has to come after the check screen exists, because that screen is the one that
        // starts Dexter.
        if (!grant) refusePermissions(check);
        return check;
    }

    /** Dexter asks on its own screen for what isn't granted; the user refuses. */
    private static void refusePermissions(Activity from) {
        // A one-element array lets the lambda keep the intent it found.
        Intent[] dexter = new Intent[1];
        // Each poll takes the next started intent; intents for other screens are taken and
        // dropped.
        waitUntil(() -> (dexter[0] = shadowOf(from).getNextStartedActivity()) != null
                && DexterActivity.class.getName().equals(dexter[0].getComponent().getClassName()));
        DexterActivity screen = Robolectric.buildActivity(DexterActivity.class, dexter[0]).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // One PERMISSION_DENIED for each permission asked for.
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // No system dialog appears under Robolectric, so the refusal is delivered straight to the
        // screen.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
    }

    private Activity toSelfie(String idCard) throws Exception {
        Activity check = startKyc(idCard, true);
        Activity front = next(check, CaptureIDCardV2Activity.class);
        // Two readable sides lead straight to the selfie, with no form in between.
        shoot(front, card(true));
        Activity back = next(front, CaptureIDCardV2BackActivity.class);
        shoot(back, card(true));
        Activity selfie = next(back, SelfieFaceActivity.class);
        return selfie;
    }

    /** The card screens: the surface comes, the shutter is tapped, the camera gives the picture, "use photo". */
    private static void shoot(Activity capture, byte[] jpeg) throws Exception {
        TextureView texture = capture.findViewById(R.id.textureViewCamera);
        // The screen's own listener gets a 480x640 portrait surface, as when the preview becomes
        // available.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 480, 640);
        capture.findViewById(R.id.takepicture_ImageView).performClick();
        // The capture screen keeps its Camera in a field named "camera".
        takeJpeg(field(capture, "camera"), jpeg);
        capture.findViewById(R.id.useImage_TextView).performClick();
    }

    /** The camera delivers the JPEG to the callback the app handed to Camera.takePicture. */
    private static void takeJpeg(Camera camera, byte[] jpeg) throws Exception {
        // Read by reflection; it is null until takePicture has been called, which the assert
        // reports.
        Camera.PictureCallback callback = field(camera, "mJpegCallback");
        assertNotNull("takePicture was not called", callback);
        callback.onPictureTaken(jpeg, camera);
        // Runs what the callback posted to the main thread before the next tap.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The selfie preview's surface is created, so the front camera starts. */
    private static Camera startSelfieCamera(Activity selfie) throws Exception {
        ViewGroup preview = selfie.findViewById(R.id.preview);
        for (int i = 0; i < preview.getChildCount(); i++) {
            // Only SurfaceView children get surfaceCreated; the preview may hold other views.
            if (preview.getChildAt(i) instanceof SurfaceView) {
                SurfaceView surface = (SurfaceView) preview.getChildAt(i);
                ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
                // The callbacks are copied first, so a callback that changes the holder's list
                // does not break the loop.
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                }
            }
        }
        // The first second of face events is ignored
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The started camera sits in the "camera" field of the screen's legacyCameraSource.
        Camera camera = field(field(selfie, "legacyCameraSource"), "camera");
        assertNotNull(camera);
        return camera;
    }

    /** A face held still in the frame blinks: eyes open, closed, open. */
    private static void blink(Activity selfie, Camera camera) throws Exception {
        int i = 0;
        // Six open frames, two closed, then two open: ten frames in all.
        for (boolean open : new boolean[] {true, true, true, true, true, true, false, false, true, true}) {
            frame(selfie, camera, open, i++);
        }
    }

    /**
     * One preview frame (NV21 640x480, the sensor turned 270 degrees as the front camera's is)
     * showing a face with open or closed eyes where the selfie frame is, or nothing (null); then
     * the overlay is drawn, as the display would.
     */
    private static void frame(Activity selfie, Camera camera, Boolean eyesOpen, int jitter) {
        GraphicOverlay overlay = selfie.findViewById(R.id.faceOverlay);
        View target = selfie.findViewById(R.id.frameFace_RelativeLayout);
        int[] at = new int[2];
        target.getLocationOnScreen(at);
        // upright quarter-size frame: 120 x 160; the overlay maps it onto its own size
        float centreY = (at[1] + target.getMeasuredHeight() / 2f) * 160f / overlay.getHeight();
        // The face box is 60 rows high, so taking 30 off the centre centres it; odd frames shift
        // it one row.
        int top = Math.round(centreY) - 30 + jitter % 2;
        // With left at 20 the 80-wide box spans columns 20 to 99 of the 120.
        int left = 20 + jitter % 2;
        // NV21 holds the 640x480 luma plane and half as much chroma after it, 460800 bytes; only
        // luma is written, chroma stays 0.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // Each 4x4 block of sensor pixels becomes one pixel of the turned frame: ux = y/4
                // runs 0 to 119 and uy = 159 - x/4 runs 159 down to 0, so sensor (0, 0) lands at
                // (0, 159).
                int ux = y / 4;
                int uy = 159 - x / 4;
                // Background luma is 20 and the face box 180; eyes are dark (40) only when open,
                // so closed eyes are as bright as the face.
                int value = 20;
                if (eyesOpen != null && ux >= left && ux < left + 80 && uy >= top && uy < top + 60) {
                    value = 180;
                    // The eyes take rows 21 to 26 of the box and columns 21 to 30 and 49 to 58.
                    boolean eyeRow = uy >= top + 21 && uy < top + 27;
                    boolean eyeColumn = (ux >= left + 21 && ux < left + 31) || (ux >= left + 49 && ux < left + 59);
                    if (eyesOpen && eyeRow && eyeColumn) value = 40;
                }
                nv21[y * 640 + x] = (byte) value;
            }
        }
        // Hands the bytes to the preview callback the app set on the camera.
        shadowOf(camera).invokePreviewCallback(nv21);
        // createBitmap needs a width and height above zero, so the overlay must already be laid
        // out.
        overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps OK on the dialog that shows. */
    private static void tapOk() {
        // Polls until the latest dialog exists and is showing, since it may appear after
        // background work.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // buttonRight is taken as OK on these dialogs.
        dialog.findViewById(R.id.buttonRight).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each finished screen's result goes to the screen that started it, down to the app. */
    private void returnResults() {
        // Stops at index 1, because the host at index 0 only receives results.
        for (int i = screens.size() - 1; i > 0; i--) {
            Activity child = screens.get(i);
            // A screen's result is only read once that screen is finishing.
            waitUntil(child::isFinishing);
            // receiveResult matches the intent against those the parent started, so the intent
            // kept in startedBy is passed back.
            shadowOf(screens.get(i - 1)).receiveResult(startedBy.get(child), shadowOf(child).getResultCode(),
                    shadowOf(child).getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The next screen the given one started, built and shown. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        ShadowActivity shadow = shadowOf(from);
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
            // Intents for other classes are taken off and dropped while waiting.
            if (forResult != null && type.getName().equals(forResult.intent.getComponent().getClassName())) {
                found[0] = forResult.intent;
            }
            return found[0] != null;
        });
        // Built from the found intent, so the new screen gets the extras its starter set.
        T screen = Robolectric.buildActivity(type, found[0]).setup().get();
        // Recorded so returnResults can send this screen's result to the one that started it.
        startedBy.put(screen, found[0]);
        screens.add(screen);
        return screen;
    }

    // ---- pictures ----

    /** A portrait camera picture of a card (lines of print all over), or of nothing. */
    private static byte[] card(boolean print) throws Exception {
        // Portrait 480x640, matching the camera's portrait pictures.
        BufferedImage image = new BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // Print is black on white; an unreadable card is plain grey with nothing on it.
        g.setColor(print ? Color.WHITE : new Color(0x808080));
        g.fillRect(0, 0, 480, 640);
        g.setColor(Color.BLACK);
        // A 6-pixel black band every 16 pixels, 40 bands over 640 rows.
        for (int y = 0; print && y < 640; y += 16) g.fillRect(0, y, 480, 6);
        g.dispose();
        return jpeg(image);
    }

    private static byte[] face() throws Exception {
        BufferedImage image = new BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x202020));
        g.fillRect(0, 0, 480, 640);
        g.setColor(new Color(0xE0B090));
        // A skin-coloured oval on a near-black background.
        g.fillOval(90, 120, 300, 380);
        g.dispose();
        return jpeg(image);
    }

    private static byte[] jpeg(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // TYPE_INT_RGB has no alpha, so the "jpg" writer can encode it.
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    // ---- helpers ----

    private static String text(Activity screen, int id) {
        // The view must be an EditText; any other type throws ClassCastException.
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    private static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before the deadline, so it is always tried at least once.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Searches the owner's class and then its superclasses; the first class that declares the name
     * wins.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException ignored) {
            }
        }
        // No class in the chain declares the name.
        throw new NoSuchFieldException(name);
    }
}
