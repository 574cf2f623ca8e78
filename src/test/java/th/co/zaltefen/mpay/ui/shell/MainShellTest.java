/*
 * Drives MainActivity against the local server with a customer already placed in the session by
 * ShellTestSupport.signIn. Each test starts the activity, waits with waitFor for fetches made off
 * the main looper to reach the views, then checks the home's balance and name, the side menu's
 * items and navigation, the notification drawer's badges, the promo banner, the profile photo
 * upload and the wallpaper choice. Server state is seeded through CoreApi and RabbitApi and read
 * back by calling the protocol classes directly, so a test can confirm the app's effect on the
 * server.
 */
package th.co.zaltefen.mpay.ui.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static th.co.zaltefen.mpay.ui.shell.ShellTestSupport.signIn;
import static th.co.zaltefen.mpay.ui.shell.ShellTestSupport.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brirotec.mpay.R;

import java.util.ArrayList;
import java.util.List;

import localserver.CoreApi;
import localserver.RabbitApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.protocol.UserAvatarProtocol;
import th.co.zaltefen.mpay.protocol.UserNotificationProtocol;
import th.co.zaltefen.mpay.protocol.model.NotificationItem;
import th.co.zaltefen.mpay.protocol.model.SideMenuItem;
import th.co.zaltefen.mpay.ui.HomeFragment;
import th.co.zaltefen.mpay.ui.HomeTabFragment;
import th.co.zaltefen.mpay.ui.LogoutActivity;
import th.co.zaltefen.mpay.ui.MainActivity;
import th.co.zaltefen.mpay.ui.MenuWebFragment;
import th.co.zaltefen.mpay.ui.NotificationActivity;
import th.co.zaltefen.mpay.ui.SettingsActivity;

/** The main shell: the home with the server's name, balance, banner and profile photo, the side menu and the notification drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainShellTest {

    /**
     * Returns null while the view is absent, so waitFor conditions can run before the layout is
     * filled. A view that is not a TextView fails the cast.
     */
    private static String text(MainActivity activity, int id) {
        View view = activity.findViewById(id);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    @Test
    public void homeShowsTheNameAndBalanceFromTheServer() throws Exception {
        signIn("0811000001");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // the wallet's balance in satang, shown in baht with two decimals
        String balance = String.format(java.util.Locale.US, "%,.2f", RabbitApi.WALLET_START / 100.0);
        // Locale.US fixes the grouping comma and the decimal point. For example, a start of 123456
        // satang would show as "1,234.56".
        waitFor(() -> balance.equals(text(activity, R.id.text_balance_value)));
        assertEquals("0811000001", text(activity, R.id.text_name));
        // The balance panel becomes visible once the server's balance has arrived.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_balance).getVisibility());
    }

    @Test
    public void aCustomerTheServerDoesNotKnowSeesItsMessageAndIsLoggedOut() throws Exception {
        // An id the server does not know, set straight into the session without any sign-in.
        SessionManager.getInstance().setSessionCustomerId("no-such-customer");
        SessionManager.getInstance().setSessionMobileNumber("0811000009");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // The server's error message arrives from a background fetch, so the test waits for a
        // dialog that is actually showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // With no balance loaded, the panel stays INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.view_balance).getVisibility());
        Dialog message = ShadowDialog.getLatestDialog();
        message.dismiss();
        // Dismissing the message makes the activity finish and start LogoutActivity.
        waitFor(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LogoutActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void theSideMenuListsTheServersPublishedItemsAndOpensThem() throws Exception {
        signIn("0811000002");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView sideMenu = (ListView) activity.findViewById(R.id.side_menu_list);

        // The adapter fills only after the server's menu arrives.
        waitFor(() -> sideMenu.getAdapter().getCount() > 0);
        List<String> names = new ArrayList<>();
        ListAdapter adapter = sideMenu.getAdapter();
        // Names are collected in adapter order, and the list is compared in order, so the server's
        // ordering must be kept.
        for (int i = 0; i < adapter.getCount(); i++) names.add(((SideMenuItem) adapter.getItem(i)).getNameEn());
        assertEquals(List.of("Home", "My services", "My account", "Promotions", "Terms and conditions", "Settings",
                "Sign out"), names);

        // "My services" switches the home to its tab
        sideMenu.performItemClick(null, names.indexOf("My services"), 0);
        // Lets the fragment transaction run before the content frame is read.
        ShadowLooper.idleMainLooper();
        // The home fragment in the content frame must now sit on the My services tab's position.
        HomeTabFragment home = (HomeTabFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(HomeTabFragment.HomeTab.MY_SERVICES.getPosition(), home.getCurrentPosition());

        // a web item opens the platform page in the content frame
        sideMenu.performItemClick(null, names.indexOf("My account"), 0);
        // The web page fragment replaces the home asynchronously, so the test waits for it.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MenuWebFragment);
        MenuWebFragment page = (MenuWebFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The page's address is the session's platform base plus the item's path, passed in the
        // fragment's arguments.
        assertEquals(SessionManager.getInstance().getPlatform() + "/my_account",
                page.getArguments().getString("th.co.zaltefen.mpay.extra_url"));

        // Back on that page brings the home back
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeTabFragment);

        sideMenu.performItemClick(null, names.indexOf("Settings"), 0);
        // Settings starts its own activity rather than swapping the content frame.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Sign out asks first; OK signs out
        sideMenu.performItemClick(null, names.indexOf("Sign out"), 0);
        // The confirmation is a custom dialog that uses its own text_message and button_ok views.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.message_confirm_exit),
                ((TextView) ask.findViewById(R.id.text_message)).getText().toString());
        // Nothing is started until the customer confirms.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ask.findViewById(R.id.button_ok).performClick();
        assertEquals(LogoutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theNotificationDrawerShowsTheServersBadgesAndClearsThemOnOpen() throws Exception {
        String customerId = signIn("0811000003");
        // Three notifications are posted, two with 2 and one with 4; the header badge is expected
        // to total them as "3".
        CoreApi.postNotification(customerId, 2);
        CoreApi.postNotification(customerId, 2);
        CoreApi.postNotification(customerId, 4);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView drawer = (ListView) activity.findViewById(R.id.right_drawer);

        // The drawer lists four entries, and the header count must reach 3 in the same poll.
        waitFor(() -> drawer.getAdapter().getCount() == 4 && "3".equals(text(activity, R.id.text_notifications)));
        NotificationItem promotions = (NotificationItem) drawer.getAdapter().getItem(1);
        assertEquals("Promotions", promotions.getNameEn());
        assertEquals(2, promotions.getBadgeNumber());

        // Opening the entry starts NotificationActivity on the platform base plus the entry's url.
        drawer.performItemClick(null, 1, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(SessionManager.getInstance().getPlatform() + promotions.getUrl(),
                opened.getStringExtra("th.co.zaltefen.mpay.extra_url"));
        // the menu's badge is cleared at the server; the news one stays
        waitFor(() -> badges(activity, customerId) == 1);
    }

    @Test
    public void thePromoBannerFromTheServerShowsAndOpensItsPage() throws Exception {
        signIn("0811000004");
        // the first start fetches the banner and keeps it in the session's data folder
        Robolectric.setupActivity(MainActivity.class);
        // The banner is expected in a fixed file under the session's data folder.
        java.io.File bannerFile = new java.io.File(SessionManager.getInstance().getDataDir(), "banner_info_cimbt.dat");
        // The first start only fetches and stores the banner; the second start below shows it from
        // the stored file.
        waitFor(bannerFile::exists);

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> activity.findViewById(R.id.view_banner).getVisibility() == View.VISIBLE);
        assertEquals("Add your details to raise your limits", text(activity, R.id.text_banner));
        assertEquals("Click here", text(activity, R.id.text_banner_click));

        activity.findViewById(R.id.text_banner_click).performClick();
        // The page is started from the application context, so it is read from the application's
        // shadow, not the activity's.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SessionManager.getInstance().getPlatform() + "/register/thai?from=webview",
                opened.getStringExtra("th.co.zaltefen.mpay.extra_url"));
        // a banner once opened or closed stays away
        assertEquals(View.GONE, activity.findViewById(R.id.view_banner).getVisibility());
        // A fresh start after the click must still keep the banner hidden.
        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, again.findViewById(R.id.view_banner).getVisibility());
    }

    @Test
    public void aProfilePhotoIsCroppedKeptAndUploaded() throws Exception {
        String customerId = signIn("0811000005");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The profile view appears only after the home has loaded.
        waitFor(() -> activity.findViewById(R.id.view_profile) != null);

        activity.findViewById(R.id.view_profile).performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        options.getListView().performItemClick(null, 0, 0); // take a photo
        // The camera is started for a result, so a fake result can be delivered back to the
        // activity.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        // A 640x480 filled bitmap stands in as the camera's "data" extra.
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF3366CC);
        // Delivering the result makes the activity save the photo under the customer's file name
        // in the nomedia folder and upload it.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));

        java.io.File kept = new java.io.File(SessionManager.getInstance().getNomediaPath(), HomeFragment.profileFileName(customerId));
        waitFor(kept::exists);
        // Polls the server's avatar download for this customer until it returns status 0.
        waitFor(() -> avatarStatus(activity, customerId) == 0);
    }

    @Test
    public void aBundledWallpaperIsChosenOnceTheCameraIsAllowed() throws Exception {
        signIn("0811000006");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> activity.findViewById(R.id.button_wallpaper) != null);

        // without the camera permission the user is sent to the app's settings
        activity.findViewById(R.id.button_wallpaper).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Without the camera permission, the wallpaper button asks for it with the
        // permission_camera message.
        assertEquals(activity.getString(R.string.permission_camera), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // Granting the permission makes the next click open the wallpaper choices.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        activity.findViewById(R.id.button_wallpaper).performClick();
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        // The choice at index 2 is labelled "Beat".
        assertEquals("Beat", choices.getListView().getAdapter().getItem(2));
        choices.getListView().performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();

        // Choosing index 2 stores account type 3 and sets the background from background_beat.
        assertEquals(3, SessionManager.getInstance().getAccountType());
        assertEquals(R.drawable.background_beat,
                shadowOf(activity.findViewById(R.id.view_background).getBackground()).getCreatedFromResId());
    }

    /**
     * Downloads the customer's avatar into a new temp file at 300 by 300 and returns the server's
     * status. Checked exceptions become an AssertionError so the call fits inside a waitFor
     * lambda. The mobile number is the one the photo test signs in with.
     */
    private static int avatarStatus(MainActivity activity, String customerId) {
        try {
            java.io.File out = java.io.File.createTempFile("avatar", ".png");
            return UserAvatarProtocol.downloadUserAvatar(activity, customerId, "0811000005", out.getPath(), 300, 300).status;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads the customer's notification result from the server and returns its badge total. The
     * mobile number matches the drawer test's sign-in, and a null result fails at once.
     */
    private static int badges(MainActivity activity, String customerId) {
        try {
            UserNotificationProtocol.UserNotificationResult result = UserNotificationProtocol.getUserNotifications(
                    activity.getApplicationContext(), customerId, "0811000003");
            assertNotNull(result);
            return result.badges;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
