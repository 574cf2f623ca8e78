package th.co.zaltefen.mpay.ui.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static th.co.zaltefen.mpay.ui.shell.ShellTestSupport.signIn;
import static th.co.zaltefen.mpay.ui.shell.ShellTestSupport.waitFor;

import android.app.Dialog;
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
import org.robolectric.shadows.ShadowDialog;

import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.protocol.UserNotificationProtocol;
import th.co.zaltefen.mpay.protocol.model.NotificationItem;
import th.co.zaltefen.mpay.protocol.model.SideMenuItem;
import th.co.zaltefen.mpay.ui.LogoutActivity;
import th.co.zaltefen.mpay.ui.MainActivity;
import th.co.zaltefen.mpay.ui.MenuWebFragment;
import th.co.zaltefen.mpay.ui.NotificationActivity;

/** The main shell: the home with the server's name and balance, the side menu and the notification drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainShellTest {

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
        waitFor(() -> balance.equals(text(activity, R.id.text_balance_value)));
        assertEquals("0811000001", text(activity, R.id.text_name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_balance).getVisibility());
    }

    @Test
    public void aCustomerTheServerDoesNotKnowSeesItsMessageAndIsLoggedOut() throws Exception {
        SessionManager.getInstance().setCustomerFirstName("no-such-customer");
        SessionManager.getInstance().setCustomerLastName("0811000009");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.view_balance).getVisibility());
        Dialog message = ShadowDialog.getLatestDialog();
        message.dismiss();
        waitFor(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LogoutActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void theSideMenuListsTheServersPublishedItemsAndOpensThem() throws Exception {
        signIn("0811000002");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView sideMenu = (ListView) activity.findViewById(R.id.side_menu_list);

        waitFor(() -> sideMenu.getAdapter().getCount() > 0);
        List<String> names = new ArrayList<>();
        ListAdapter adapter = sideMenu.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) names.add(((SideMenuItem) adapter.getItem(i)).getNameEn());
        assertEquals(List.of("My services", "My account", "Promotions", "Terms and conditions"), names);

        // a web item opens the platform page in the content frame
        sideMenu.performItemClick(null, names.indexOf("My account"), 0);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MenuWebFragment);
        MenuWebFragment page = (MenuWebFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(SessionManager.getInstance().getPlatform() + "/my_account",
                page.getArguments().getString("th.co.zaltefen.mpay.extra_url"));
    }

    @Test
    public void theNotificationDrawerShowsTheServersBadgesAndClearsThemOnOpen() throws Exception {
        String customerId = signIn("0811000003");
        CoreApi.postNotification(customerId, 2);
        CoreApi.postNotification(customerId, 2);
        CoreApi.postNotification(customerId, 4);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView drawer = (ListView) activity.findViewById(R.id.right_drawer);

        waitFor(() -> drawer.getAdapter().getCount() == 4 && "3".equals(text(activity, R.id.text_notifications)));
        NotificationItem promotions = (NotificationItem) drawer.getAdapter().getItem(1);
        assertEquals("Promotions", promotions.getNameEn());
        assertEquals(2, promotions.getBadgeNumber());

        drawer.performItemClick(null, 1, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(SessionManager.getInstance().getPlatform() + promotions.getUrl(),
                opened.getStringExtra("th.co.zaltefen.mpay.extra_url"));
        // the menu's badge is cleared at the server; the news one stays
        waitFor(() -> badges(activity, customerId) == 1);
    }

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
