/*
 * Drives the favourites flow through the real screens under Robolectric, against the server that
 * signIn reaches. Services are switched on in the catalogue and read back from the server, then
 * shown on the My services tab, then reordered and removed in the edit screen, and finally checked
 * both on the server and in the session's stored catalogue. Where a screen needs the catalogue,
 * the test syncs the service groups and waits for them before building any activity. Work the app
 * does on its own threads is awaited with waitFor, and saving is triggered by pausing an activity
 * controller. Two more tests follow the money-transfer shortcut into the catalogue and check which
 * services an anonymous user may open.
 */
package th.co.zaltefen.mpay.ui.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static th.co.zaltefen.mpay.ui.shell.ShellTestSupport.signIn;
import static th.co.zaltefen.mpay.ui.shell.ShellTestSupport.waitFor;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.brirotec.mpay.R;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.protocol.UserServicesProtocol;
import th.co.zaltefen.mpay.protocol.model.MPayServiceInfo;
import th.co.zaltefen.mpay.ui.AllServicesActivity;
import th.co.zaltefen.mpay.ui.EditMyServicesActivity;
import th.co.zaltefen.mpay.ui.HomeTabFragment;
import th.co.zaltefen.mpay.ui.MainActivity;
import th.co.zaltefen.mpay.ui.WebViewActivity;

/** Favourites: added in the catalogue, listed in My services, reordered and removed; the anonymous limit. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * Reads each item's English name in adapter order; every item must be an MPayServiceInfo or
     * the cast throws, so this fits only lists of services.
     */
    private static List<String> names(android.widget.Adapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add(((MPayServiceInfo) adapter.getItem(i)).getNameEn());
        return names;
    }

    private static List<String> serverFavourites(String customerId, String mobileNo) {
        try {
            // Asks the server for the customer's saved favourite ids, in the order the server
            // returns them.
            List<String> ids = UserServicesProtocol.getUserServices(RuntimeEnvironment.getApplication(), customerId, mobileNo).serviceIds;
            // A null list counts as no favourites, so a waitFor comparing against an expected list
            // keeps polling instead of failing on null.
            return ids == null ? List.of() : ids;
        } catch (Exception e) {
            // BooleanSupplier cannot throw checked exceptions, so a failed request becomes an
            // AssertionError, which ends the enclosing waitFor at once rather than being retried.
            throw new AssertionError(e);
        }
    }

    /** Taps the favourite toggle of a service's row in the catalogue. */
    private static void toggleFavourite(ExpandableListView list, String name) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (name.equals(((MPayServiceInfo) adapter.getChild(g, c)).getNameEn())) {
                    // A row is built fresh, with no view to reuse, and its toggle is clicked; this
                    // relies on the adapter wiring the toggle's listener inside getChildView,
                    // since this row is not the one on screen.
                    View row = adapter.getChildView(g, c, false, null, list);
                    row.findViewById(R.id.toggle_favorite).performClick();
                    // Only the first row whose name matches is toggled, even if the service sits
                    // in several groups.
                    return;
                }
            }
        }
        throw new AssertionError(name + " is not in the catalogue");
    }

    /** A touch at the centre of a view of a row, in the list's coordinates. */
    private static void touch(ListView list, int action, View view) {
        Rect r = new Rect();
        view.getDrawingRect(r);
        // getDrawingRect is in the view's own coordinates; shifting it into the list's lets the
        // list route the event to the row and child aimed at, such as the icon of the second row.
        list.offsetDescendantRectToMyCoords(view, r);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, r.exactCenterX(), r.exactCenterY(), 0);
        list.dispatchTouchEvent(event);
        // The event goes back to the pool, so it must not be used after dispatch.
        event.recycle();
    }

    private static void layout(View root) {
        // Measures and lays out at an exact 480 by 800 so the list creates and positions its child
        // rows; without it getChildAt has no rows to return and touch has no bounds to aim at.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    @Test
    public void aFavouriteAddedInTheCatalogueIsListedReorderedAndRemoved() throws Exception {
        String mobileNo = "0812000001";
        String customerId = signIn(mobileNo);
        SessionManager session = SessionManager.getInstance();
        session.syncServiceGroups();
        // The catalogue screen lists the session's groups, so they must be loaded before it is
        // built or toggleFavourite finds nothing.
        waitFor(() -> session.getServiceCatalog().getServiceGroups(false).size() > 0);

        // the catalogue: two favourites are switched on, saved when the screen is left
        ActivityController<AllServicesActivity> catalogue = Robolectric.buildActivity(AllServicesActivity.class).setup();
        ExpandableListView all = (ExpandableListView) catalogue.get().findViewById(R.id.expandable_listview);
        toggleFavourite(all, "Electricity bill");
        toggleFavourite(all, "Water bill");
        // Pausing the screen sends the changed favourites; the expected server list keeps the
        // order in which they were switched on.
        catalogue.pause();
        waitFor(() -> serverFavourites(customerId, mobileNo).equals(List.of("bill_electricity", "bill_water")));

        // My services lists them
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The home fragment appears asynchronously, so it is awaited before its tab is switched to
        // My services.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeTabFragment);
        ((HomeTabFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame))
                .setCurrentPosition(HomeTabFragment.HomeTab.MY_SERVICES.getPosition());
        waitFor(() -> main.findViewById(R.id.listview) != null
                && names(((ListView) main.findViewById(R.id.listview)).getAdapter()).equals(List.of("Electricity bill", "Water bill")));

        // edit: the water bill is dragged by its handle above the electricity bill, which is then removed
        ActivityController<EditMyServicesActivity> edit = Robolectric.buildActivity(EditMyServicesActivity.class).setup();
        DragSortListView list = (DragSortListView) edit.get().findViewById(R.id.listview);
        layout(list);
        // Pressing on the second row's icon starts a drag, with the icon acting as the handle;
        // moving over the first row's name and releasing there drops Water bill at position 0.
        touch(list, MotionEvent.ACTION_DOWN, list.getChildAt(1).findViewById(R.id.image_icon));
        touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(0).findViewById(R.id.text_name));
        touch(list, MotionEvent.ACTION_UP, list.getChildAt(0).findViewById(R.id.text_name));
        assertEquals(List.of("Water bill", "Electricity bill"), names(list.getAdapter()));
        // Laid out again so the child rows and their bounds follow the new order before the remove
        // button of row 1, now Electricity bill, is aimed at.
        layout(list);
        touch(list, MotionEvent.ACTION_DOWN, list.getChildAt(1).findViewById(R.id.click_remove));
        touch(list, MotionEvent.ACTION_UP, list.getChildAt(1).findViewById(R.id.click_remove));
        assertEquals(List.of("Water bill"), names(list.getAdapter()));
        // Pausing the edit screen saves the shortened list to the server.
        edit.pause();

        waitFor(() -> serverFavourites(customerId, mobileNo).equals(List.of("bill_water")));
        List<MPayServiceInfo> stored = session.getServiceCatalog().getMyServices(false);
        assertEquals(1, stored.size());
        assertEquals("Water bill", stored.get(0).getNameEn());
        // The one remaining favourite is stored with order 1, so stored orders count from 1.
        assertEquals(1, stored.get(0).getFavoriteOrder());
    }

    @Test
    public void theMoneyTransferShortcutListsItsGroupsServices() throws Exception {
        // Uses a mobile number of its own, distinct from those of the other tests.
        signIn("0812000003");
        SessionManager session = SessionManager.getInstance();
        session.syncServiceGroups();
        waitFor(() -> session.getServiceCatalog().getServiceGroups(false).size() > 0);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> main.findViewById(R.id.button_money_transfer) != null);

        main.findViewById(R.id.button_money_transfer).performClick();
        // The click starts no screen under Robolectric; the recorded intent is replayed into a new
        // catalogue screen, so its extras pick which groups are listed.
        Intent shortcut = shadowOf(main).getNextStartedActivity();
        AllServicesActivity list = Robolectric.buildActivity(AllServicesActivity.class, shortcut).setup().get();
        ExpandableListAdapter adapter = ((ExpandableListView) list.findViewById(R.id.expandable_listview)).getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) names.add(((MPayServiceInfo) adapter.getChild(g, c)).getNameEn());
        }
        // Names are collected across all groups in display order, so the assertion fixes both the
        // content and the order of the shortcut's list.
        assertEquals(List.of("Top up mCASH", "Money transfer"), names);
    }

    private static MPayServiceInfo service(String path) throws Exception {
        MPayServiceInfo info = new MPayServiceInfo();
        // Only the url differs between calls; the id, service id and English name stay fixed, so
        // in these tests openService can tell services apart only by the path.
        info.fromJson(new JSONObject().put("id", "send").put("service_id", "send").put("name_en_us", "Send money").put("url", path), 1);
        return info;
    }

    @Test
    public void anAnonymousUserGetsTheLimitDialogForAMoneyMovingService() throws Exception {
        signIn("0812000002");
        AllServicesActivity activity = Robolectric.setupActivity(AllServicesActivity.class);
        String platform = SessionManager.getInstance().getPlatform();

        // the anonymous flag is unset: a missing flag counts as anonymous
        AllServicesActivity.openService(service("/mcash/transfer/mcash"), activity);
        // Runs posted main-thread work so a dialog shown that way is visible before
        // getLatestDialog reads it.
        ShadowLooper.idleMainLooper();
        Dialog limit = ShadowDialog.getLatestDialog();
        assertTrue(limit.isShowing());
        // No screen is started while the limit dialog is up.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.anonymous_payment_limit),
                ((android.widget.TextView) limit.findViewById(R.id.text_message)).getText().toString());
        limit.findViewById(R.id.button_ok).performClick();
        // Pressing OK leads to registration: a WebViewActivity loading the platform's Thai
        // register page.
        Intent register = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), register.getComponent().getClassName());
        assertEquals(platform + "/register/thai?from=webview", register.getStringExtra("th.co.zaltefen.mpay.extra_url"));

        // a service that moves no money opens at once
        AllServicesActivity.openService(service("/my_account/bills/water"), activity);
        assertEquals(platform + "/my_account/bills/water",
                shadowOf(activity).getNextStartedActivity().getStringExtra("th.co.zaltefen.mpay.extra_url"));

        // a registered user opens the money-moving service itself
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("th.co.zaltefen.mpay.pref_is_anonymous", false).commit();
        // The commit above writes synchronously, so this call already reads the registered flag.
        AllServicesActivity.openService(service("/mcash/cashout"), activity);
        assertEquals(platform + "/mcash/cashout",
                shadowOf(activity).getNextStartedActivity().getStringExtra("th.co.zaltefen.mpay.extra_url"));
    }
}
