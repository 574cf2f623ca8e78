/*
 * Tests that SessionManager's sync jobs reach the local server and land in the app's local state:
 * service groups in the catalog, favourites in both directions, and the profile picture as a file.
 * Before each test a customer is signed in through ServerSession, which also stores the customer
 * id and mobile number in the session that the sync calls use. Each test starts a job and then
 * polls with await, which runs the main looper between checks so that work posted to the main
 * thread is delivered; asserting right after starting a job would race it.
 */
package th.co.zaltefen.mpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import th.co.zaltefen.mpay.protocol.ProtocolResponse;
import th.co.zaltefen.mpay.protocol.UpdateUserServices;
import th.co.zaltefen.mpay.protocol.UploadUserAvatar;
import th.co.zaltefen.mpay.protocol.UserServicesProtocol;
import th.co.zaltefen.mpay.protocol.model.MPayServiceGroupInfo;
import th.co.zaltefen.mpay.protocol.model.MPayServiceInfo;
import th.co.zaltefen.mpay.ui.HomeFragment;

/** SessionManager's sync jobs against the local server, as MainActivity starts them. */
@RunWith(RobolectricTestRunner.class)
public class SessionManagerSyncTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SessionManager session = SessionManager.getInstance();
    private ServerSession user;

    @Before
    public void signIn() throws Exception {
        // The no-argument signIn picks a random 08-prefixed number, so each test normally gets a
        // customer of its own and no favourites or avatar carry over from another test.
        user = ServerSession.signIn();
    }

    @Test
    public void serviceGroupsAreSavedToTheCacheAndReadBack() throws Exception {
        List<MPayServiceGroupInfo> groups = syncedGroups();

        // groups without services are dropped; each service keeps its group and a platform url
        assertEquals(4, groups.size());
        // Groups keep the server's order, so index 0 is the mCASH group whose first service is the
        // topup checked next.
        assertEquals("mCASH", groups.get(0).getNameEn());
        assertEquals(2, groups.get(0).getServices().size());
        MPayServiceInfo topup = groups.get(0).getServices().get(0);
        assertEquals("topup_mcash", topup.getServiceId());
        // The expected URL is built from the session's own platform base, so the check holds for
        // whichever server the session points at.
        assertEquals(session.getPlatform() + "/mcash/cash_in", topup.getUrl());
        assertEquals(1, session.getServiceCatalog().queryServiceGroups("bill_payment", false).size());
    }

    @Test
    public void favouritesAreSyncedUpAndDown() throws Exception {
        List<MPayServiceGroupInfo> groups = syncedGroups();
        List<MPayServiceInfo> favourites = new ArrayList<>();
        // Added in the order water, then topup; the orders set below make bill_water first, which
        // is what both the local list and the server list are compared against.
        favourites.add(groups.get(1).getServices().get(1));
        favourites.add(groups.get(0).getServices().get(0));
        favourites.get(0).setFavoriteOrder(1);
        favourites.get(1).setFavoriteOrder(2);

        // up: saved locally at once, then sent to the server
        session.syncServices(favourites);
        // Checked before any waiting because the local save happens inside syncServices itself.
        assertEquals("bill_water", session.getServiceCatalog().getMyServices(false).get(0).getServiceId());
        // List equality is positional, so this also checks that the server kept the favourite
        // order, not just the ids.
        await(() -> serverFavourites().equals(listOf("bill_water", "topup_mcash")));

        // down: the order set on the server (another device) replaces the local one
        ProtocolResponse update = UpdateUserServices.updateUserServices(context, user.customerId, user.mobileNo,
                listOf(favourites.get(1)));
        assertTrue(update.success);
        // Pulls the server's list into the local catalog; the wait ends once the local list has
        // shrunk from two entries to one.
        session.syncCustomerInfo(user.customerId, user.mobileNo);
        await(() -> session.getServiceCatalog().getMyServices(false).size() == 1);
        assertEquals("topup_mcash", session.getServiceCatalog().getMyServices(false).get(0).getServiceId());
    }

    @Test
    public void avatarIsUploadedThenDownloaded() throws Exception {
        File picture = new File(context.getCacheDir(), "me.png");
        // A single-colour picture, so a sampled pixel stays red however the upload scales it (the
        // 300, 300 arguments below).
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(UploadUserAvatar.uploadAvatar(context, user.customerId, user.mobileNo, picture.getPath(), 300, 300).success);

        final List<Intent> synced = new ArrayList<>();
        // Registered before the download starts so the finishing broadcast cannot be sent before
        // anyone listens; await running the main looper is what delivers it.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                synced.add(intent);
            }
        }, new IntentFilter("th.co.zaltefen.mpay.action_profile_image_synced"), Context.RECEIVER_NOT_EXPORTED);
        session.downloadProfileImage(user.customerId, user.mobileNo);
        await(() -> !synced.isEmpty());

        // The file name comes from HomeFragment's own helper, so the test reads the file where the
        // home screen would look for it.
        File avatar = new File(session.getNomediaPath(), HomeFragment.profileFileName(user.customerId));
        Bitmap downloaded = BitmapFactory.decodeFile(avatar.getPath());
        assertNotNull(downloaded);
        // PNG is lossless, so an exact RED shows the stored file decodes to the uploaded picture.
        assertEquals(Color.RED, downloaded.getPixel(10, 10));
    }

    private List<MPayServiceGroupInfo> syncedGroups() throws Exception {
        session.syncServiceGroups();
        await(() -> !session.getServiceCatalog().getServiceGroups(false).isEmpty());
        return session.getServiceCatalog().getServiceGroups(false);
    }

    private List<String> serverFavourites() throws Exception {
        List<String> ids = UserServicesProtocol.getUserServices(context, user.customerId, user.mobileNo).serviceIds;
        // A null list is treated as empty so the await in the favourites test can keep comparing
        // before the server holds any favourites.
        return ids == null ? new ArrayList<String>() : ids;
    }

    @SafeVarargs
    private static <T> List<T> listOf(T... items) {
        // Returns a mutable ArrayList, as the protocol calls and list comparisons here take.
        List<T> list = new ArrayList<>();
        for (T item : items) list.add(item);
        return list;
    }

    /** Waits for a background job of SessionManager, running the main looper meanwhile. */
    static void await(Callable<Boolean> condition) throws Exception {
        // A 10-second deadline; the condition is checked first, so one already true returns
        // without idling the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Runs tasks the background job posted to the main thread; the 20 ms sleep gives the
            // job's own thread time, about 500 rounds before the timeout.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
