/*
 * Runs the signed-in main screen, which holds a content frame, a left drawer of server-defined
 * side menus, a right drawer of notifications with a badge count on the action bar, and a
 * Rabbit-check button. onCreate leaves at once when the session has no customer id or mobile
 * number; otherwise it wires both drawers and, outside demo mode, starts low-priority worker
 * threads that fetch a banner, notifications, side menus and share texts. Each worker does its
 * network call off the main thread and hands list and view changes to the UI thread through
 * runOnUiThread. Push and session-timeout broadcasts feed back into the same sync and logout
 * paths, and every logout goes through restartWithIntent. onStop records the locale and a session
 * timestamp, and onStart uses that locale to restart the screen when the language has changed.
 */
package th.co.zaltefen.mpay.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.github.sahasbhop.flog.FLog;
import com.brirotec.mpay.R;
import com.brirotec.util.ActivityUtil;
import com.brirotec.util.FilePathResolver;
import com.brirotec.util.OnKeyDownListener;
import com.qualenor.DeviceUtil;
import com.qualenor.RabbitSimManager;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import th.co.zaltefen.mpay.DialogHelper;
import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.protocol.ClearUserNotification;
import th.co.zaltefen.mpay.protocol.GetBanner;
import th.co.zaltefen.mpay.protocol.GetContents;
import th.co.zaltefen.mpay.protocol.NotificationMenuProtocol;
import th.co.zaltefen.mpay.protocol.ProtocolException;
import th.co.zaltefen.mpay.protocol.SideMenuProtocol;
import th.co.zaltefen.mpay.protocol.UserNotificationProtocol;
import th.co.zaltefen.mpay.protocol.model.BannerInfo;
import th.co.zaltefen.mpay.protocol.model.NotificationItem;
import th.co.zaltefen.mpay.protocol.model.SideMenuItem;
import th.co.zaltefen.mpay.ui.HomeTabFragment.HomeTab;
import th.co.zaltefen.mpay.ui.services.NotificationAdapter;
import th.co.zaltefen.mpay.ui.services.SideMenuAdapter;
import th.co.zaltefen.mpay.ui.base.BaseActivity;

public class MainActivity extends BaseActivity implements FragmentCallback, MessageCallback {
    /**
     * Root drawer layout that holds both drawers; found in onCreate and null when onCreate
     * finished early for lack of a session, which is why onKeyDown checks it.
     */
    protected DrawerLayout drawerLayout;
    protected LinearLayout leftDrawerLayout;
    /**
     * Right-hand drawer listing notification items; its width is reset on each notification sync
     * to fit the longest name.
     */
    protected ListView rightDrawer;
    protected ListView sideMenuList;
    private ActionBarDrawerToggle drawerToggle;
    private SharedPreferences preferences;
    private Locale locale;
    private String customerId;
    private String mobileNumber;
    /**
     * Published side menus in server order, filled on the UI thread by loadSideMenus; list
     * positions here are the click positions that selectMenuItem and findMenuIndex work with,
     * because the adapter is given this same list.
     */
    private ArrayList<SideMenuItem> sideMenuItems;
    private SideMenuAdapter sideMenuAdapter;
    /**
     * Notification items shown in the right drawer; cleared and rebuilt on the UI thread each time
     * syncNotifications succeeds.
     */
    private List<NotificationItem> notifications;
    private NotificationAdapter notificationAdapter;
    /**
     * Total unread count, written by the syncNotifications worker thread and read by
     * refreshBadge's UI-thread runnable.
     */
    private int badgeCount;
    /**
     * Push receiver registered in onCreate and removed by unregisterPushReceiver from onDestroy.
     */
    private BroadcastReceiver pushReceiver;
    /**
     * Counter text inside the notification action view; it stays null until onCreateOptionsMenu
     * runs, so refreshBadge skips it and onResume holds back a sync until then.
     */
    private TextView badgeView;
    /**
     * Set to null by the receiver itself after its first broadcast, so onDestroy only unregisters
     * a receiver that is still registered.
     */
    private BroadcastReceiver sessionTimeoutReceiver;
    /**
     * Holder for the Rabbit-check button; null until addBarcodeButton runs, which
     * setBarcodeVisible tolerates.
     */
    private LinearLayout barcodeContainer;

    /**
     * Fetches banner data on a low-priority thread, stores it as a serialized object in the
     * session data directory and broadcasts it to any listener.
     */
    private void loadBannerInfo() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                FLog.l("ENTER");

                GetBanner.GetBannerResult result = null;
                BannerInfo banner = null;

                try {
                    // A null result makes the next line throw, and that exception is caught below
                    // like any other failure, so nothing is broadcast in that case.
                    result = GetBanner.getBanner(getApplicationContext(), customerId, mobileNumber);
                    if (result.success) {
                        banner = result.banner;
                        // banner is assigned before the file work, so if creating or writing the
                        // file throws, the catch only logs it and the broadcast below still goes
                        // out.
                        if (banner != null) {
                            File bannerFile = new File(SessionManager.getInstance().getDataDir(), "banner_info_cimbt.dat");
                            // The outcome of createNewFile is only logged; serialization is tried
                            // either way.
                            if (!bannerFile.exists()) {
                                boolean createSuccess = bannerFile.createNewFile();
                                FLog.l("Create banner file %s", createSuccess ? "success" : "failed");
                            }

                            FLog.l("Serialize banner info");
                            FilePathResolver.serializeObject(bannerFile.getPath(), banner);
                        }
                    } else {
                        banner = null;
                    }
                } catch (Exception e) {
                    FLog.n("Error: %s", e.toString());
                }

                // Only a successful response carrying a banner is broadcast; failures and missing
                // banners send nothing.
                if (null != banner) {
                    FLog.l("Broadcast");

                    Intent intent = new Intent("th.co.zaltefen.mpay.action_get_banner_info");
                    intent.putExtra("th.co.zaltefen.mpay.extra_banner_info", banner);
                    sendBroadcast(intent);
                }

                FLog.l("EXIT");
            }
        };

        Thread thread = new Thread(runnable);
        // Every background fetch in this class uses a new thread at minimum priority; no thread is
        // joined or cancelled, so results can arrive after the user has left the screen.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Requests the side menu list in the background and, on success, replaces sideMenuItems on the
     * UI thread and refreshes the adapter.
     */
    private void loadSideMenus() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                FLog.b("ENTER");

                SideMenuProtocol.SideMenuResult result;
                JSONArray menus = new JSONArray();
                try {
                    FLog.b("Requesting..(get.side.menus)");

                    result = SideMenuProtocol.getSideMenus(getApplicationContext(), customerId, mobileNumber);
                    // When the call returns null, menus stays an empty array and the null check in
                    // success below counts the request as failed.
                    if (result != null) {
                        menus = result.menus;
                    }

                    boolean success = result != null && result.success;
                    if (!success) {
                        FLog.b("Request failed!");
                    } else {
                        // Skips the UI update once the activity is finishing, so views about to be
                        // destroyed are not touched.
                        if (isFinishing()) {
                            FLog.b("EXIT (activity is finishing)");
                            return;
                        }

                        final JSONArray menuArray = menus;
                        // The list is changed on the UI thread because the adapter bound to the
                        // ListView reads the same list.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // assign new menus
                                int len = menuArray.length();
                                // The list is rebuilt from scratch, so menus the server drops or
                                // unpublishes vanish; with only published items kept, a click
                                // position counts published entries only.
                                sideMenuItems.clear();
                                for (int i = 0; i < len; i++) {
                                    JSONObject menu = menuArray.optJSONObject(i);
                                    SideMenuItem sideMenu = new SideMenuItem();
                                    sideMenu.fromJson(menu);
                                    if (sideMenu.isPublished()) {
                                        sideMenuItems.add(sideMenu);
                                    }
                                }

                                // When the service_configuration string equals ProductionLog in
                                // any letter case, a Debug entry is appended; its url "Debug" is
                                // matched by findMenuIndex("debug") because that comparison
                                // ignores case, so selecting it opens LogActivity.
                                boolean isProductionLogEnabled = getString(R.string.service_configuration).equalsIgnoreCase("ProductionLog");

                                if (isProductionLogEnabled) {
                                    SideMenuItem debugMenu = new SideMenuItem();
                                    debugMenu.setMenuId(9999);
                                    debugMenu.setNameEn("Debug");
                                    debugMenu.setNameMy("Debug");
                                    debugMenu.setNameTh("Debug");
                                    debugMenu.setNameZhCn("Debug");
                                    debugMenu.setUrl("Debug");
                                    debugMenu.setWalletId("");
                                    debugMenu.setEnableLink(true);
                                    debugMenu.setPublished(true);
                                    debugMenu.setOrder(9999);
                                    debugMenu.setIcon("");
                                    sideMenuItems.add(debugMenu);
                                }

                                // update adapter
                                sideMenuAdapter.setMenuItems(sideMenuItems);
                                // The adapter gets the same list object and is told to redraw.
                                sideMenuAdapter.notifyDataSetChanged();
                            }
                        });
                    }

                } catch (ProtocolException e) {
                    FLog.n("Error: %s", e.toString());
                }

                FLog.b("EXIT");
            }
        };

        Thread thread = new Thread(runnable);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Opens a follow-up screen named by the page-name extra of the launching intent, on top of the
     * home content that onCreate has already chosen.
     */
    private void handlePageNameExtra() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        String pageName = intent.getStringExtra("th.co.zaltefen.mpay.extra_page_name");
        if (!TextUtils.isEmpty(pageName)) {
            // Nothing is started for these names; my_service is handled in selectMenuItem, which
            // switches the new home fragment to its services tab.
            if (pageName.equals("main_menu") || pageName.equals("my_service")) {
                // Nothing to open here
            } else if (pageName.equals("list_service")) {
                Intent goIntent = new Intent(this, AllServicesActivity.class);
                goIntent.putExtra("th.co.zaltefen.mpay.extra_servlist_title", getString(R.string.bill_payments));
                goIntent.putExtra("th.co.zaltefen.mpay.extra_servlist_group", "bill_payment");
                startActivity(goIntent);
            } else if (pageName.equals("ais_service")) {
                Intent goIntent = new Intent(this, AllServicesActivity.class);
                goIntent.putExtra("th.co.zaltefen.mpay.extra_servlist_title", getString(R.string.ais_services));
                goIntent.putExtra("th.co.zaltefen.mpay.extra_servlist_group", "ais_service");
                startActivity(goIntent);
            } else if (pageName.equals("setting")) {
                startActivity(new Intent(this, SettingsActivity.class));
            } else if (pageName.equals("mcash")) {
                // The mcash page depends on a stored flag: flagged users get the wallet web page
                // under the session platform, others the money-transfer service list.
                boolean isCimbtUser = preferences.getBoolean("th.co.zaltefen.mpay.pref_is_cimbt_user", false);
                if (isCimbtUser) {
                    Intent webIntent = new Intent(this, WebViewActivity.class);
                    String cimbtUrl = SessionManager.getInstance().getPlatform() + "/my_wallet/cimbt";
                    webIntent.putExtra("th.co.zaltefen.mpay.extra_url", cimbtUrl);
                    startActivity(webIntent);
                } else {
                    Intent goIntent = new Intent(this, AllServicesActivity.class);
                    goIntent.putExtra("th.co.zaltefen.mpay.extra_servlist_title", getString(R.string.money_transfer));
                    goIntent.putExtra("th.co.zaltefen.mpay.extra_servlist_group", "money_transfer");
                    startActivity(goIntent);
                }
            }
        }
    }

    /**
     * When the launching intent carries a URL extra, opens it in WebViewActivity, passing the
     * title extra along only when it is present.
     */
    private void handleUrlExtra() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        String url = intent.getStringExtra("th.co.zaltefen.mpay.extra_url");
        if (url != null) {
            Intent webIntent = new Intent(this, WebViewActivity.class);
            webIntent.putExtra("th.co.zaltefen.mpay.extra_url", url);
            String title = intent.getStringExtra("th.co.zaltefen.mpay.extra_title");
            if (title != null) {
                webIntent.putExtra("th.co.zaltefen.mpay.extra_title", title);
            }
            startActivity(webIntent);
        }
    }

    /**
     * The isFinishing check, together with synchronized on the activity, lets only the first
     * logout request clear preferences and start the next screen; once finish() has run, later
     * calls from timeouts or redirects do nothing.
     */
    private synchronized void restartWithIntent(Intent intent) {
        if (!isFinishing()) {
            FLog.b("Reset session");
            SessionManager.getInstance().clearUserPreferences();
            FLog.b("startActivity: %s", intent);
            startActivity(intent);
            FLog.b("finish()");
            finish();
        }
    }

    /**
     * Opens or closes the notification drawer and closes the side menu first, so the two drawers
     * are never open together.
     */
    private void toggleNotificationDrawer() {
        if (drawerLayout.isDrawerOpen(rightDrawer)) {
            drawerLayout.closeDrawer(rightDrawer);
        } else {
            if (drawerLayout.isDrawerOpen(leftDrawerLayout)) {
                drawerLayout.closeDrawer(leftDrawerLayout);
            }
            drawerLayout.openDrawer(rightDrawer);
        }
    }

    /**
     * Opens the Rabbit-check web page under the session platform with an empty title and the
     * pinning extra set to true.
     */
    private void openRabbitCheck() {
        // show Rabbit-Check Web-App
        Intent rcIntent = new Intent(this, WebViewActivity.class);
        rcIntent.putExtra("th.co.zaltefen.mpay.extra_title", "");
        String rcUrl = SessionManager.getInstance().getPlatform() + "/rabbit/check";
        rcIntent.putExtra("th.co.zaltefen.mpay.extra_url", rcUrl);
        rcIntent.putExtra("th.co.zaltefen.mpay.extra_pinning_bss", true);
        startActivity(rcIntent);
    }

    /**
     * Registers a receiver that re-runs syncNotifications for each push broadcast, so badge and
     * list are refetched from the server rather than read from the push itself.
     */
    private void registerPushReceiver() {
        IntentFilter filter = new IntentFilter("th.co.zaltefen.mpay.action_push_message_receive");
        pushReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                FLog.b("ENTER");

                FLog.b("Push message is received");
                if (intent != null) {
                    syncNotifications();
                }

                FLog.b("EXIT");
            }
        };

        // From API 33 a runtime receiver must say whether it is exported; RECEIVER_NOT_EXPORTED
        // accepts broadcasts from this app only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(pushReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(pushReceiver, filter);
        }
    }

    /**
     * Tells the server in the background that the given menu's notifications have been read; the
     * local badge is not changed here and only updates at the next sync.
     */
    private void clearBadge(final int menuId) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    ClearUserNotification.clearNotifications(getApplicationContext(), customerId, mobileNumber,
                            menuId);
                } catch (Exception e) {
                    FLog.n("Error: %s", e.toString());
                }
            }

        };

        Thread thread = new Thread(runnable);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Builds the Rabbit-check image button in code and installs it as the action bar's custom
     * view, which shows because onCreate enables custom display.
     */
    private void addBarcodeButton() {
        ActionBar.LayoutParams layout = new Toolbar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.gravity = Gravity.END;

        barcodeContainer = new LinearLayout(this);
        barcodeContainer.setLayoutParams(layout);
        barcodeContainer.setGravity(Gravity.RIGHT);
        ImageView rabbitCheckButton = new ImageView(this);
        rabbitCheckButton.setImageResource(R.drawable.rabbit_ic);

        // The button fills the bar height and wraps its width, with the image scaled to fit.
        LinearLayout.LayoutParams factoryParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        factoryParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        rabbitCheckButton.setLayoutParams(factoryParams);
        rabbitCheckButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // The margins are set on the same params object already given to the view, so they still
        // apply.
        factoryParams.setMargins(10, 10, 20, 10);

        rabbitCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRabbitCheck();
            }
        });

        barcodeContainer.addView(rabbitCheckButton);

        getSupportActionBar().setCustomView(barcodeContainer);
    }

    /**
     * Registers a one-shot receiver for the session-timeout broadcast that sends the user to login
     * unless the broadcast carries notification details.
     */
    private void registerSessionTimeoutReceiver() {
        IntentFilter filter = new IntentFilter("th.co.zaltefen.mpay.action_session_timeout");
        sessionTimeoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                FLog.b("Session Timeout!!");

                try {
                    // Unregistering inside onReceive makes only the first timeout act; a failure
                    // here is ignored and the field is cleared anyway.
                    unregisterReceiver(this);
                    sessionTimeoutReceiver = null;
                } catch (Exception e) {
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // All three extras must be present to count as a notification timeout; for
                        // example, a broadcast carrying just the action gives notifyType -1 and
                        // leads to logout(false).
                        int notifyType = intent.getIntExtra("th.co.zaltefen.mpay.extra_notify_type", -1);
                        int notifyId = intent.getIntExtra("th.co.zaltefen.mpay.extra_notify_id", -1);
                        String scoreSession = intent.getStringExtra("th.co.zaltefen.mpay.extra_session");
                        if (notifyType < 0 || notifyId < 0 || scoreSession == null) {
                            FLog.b("Show Login");
                            logout(false);
                        } else {
                            FLog.b("Notification time out");
                        }
                    }
                });
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(sessionTimeoutReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(sessionTimeoutReceiver, filter);
        }
    }

    /**
     * Binds the side menu adapter to sideMenuItems and sends clicks on linkable items to
     * selectMenuItem.
     */
    private void setupSideMenuList() {
        // Set the adapter for the list view
        sideMenuAdapter = new SideMenuAdapter(this, sideMenuItems);
        sideMenuList.setAdapter(sideMenuAdapter);
        // Set item click event
        sideMenuList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (sideMenuAdapter == null) {
                    FLog.b("EXIT (adapter is null)");
                    return;
                }

                Object item = sideMenuAdapter.getItem(position);
                if (item == null || !(item instanceof SideMenuItem)) {
                    FLog.b("EXIT (item not found)");
                    return;
                }

                SideMenuItem menuItem = (SideMenuItem) item;
                // Items with linking turned off, such as headers, ignore clicks and keep the
                // drawer open.
                if (!menuItem.isEnableLink()) {
                    FLog.b("EXIT (item not enable link)");
                    return;
                }

                // Passes the adapter position unchanged; selectMenuItem reads sideMenuItems at
                // that position, which the shared list keeps in step with the adapter.
                selectMenuItem(leftDrawerLayout, position);
            }
        });
    }

    /**
     * Binds the notification adapter to the right drawer; a click opens the item's page, closes
     * the drawer and clears that menu's badge on the server.
     */
    private void setupNotificationList() {
        // Set the adapter for the list view
        notificationAdapter = new NotificationAdapter(this);
        rightDrawer.setAdapter(notificationAdapter);
        // Set item click event
        rightDrawer.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (notificationAdapter == null) {
                    FLog.b("EXIT (adapter is null)");
                    return;
                }

                Object item = notificationAdapter.getItem(position);
                if (item == null || !(item instanceof NotificationItem)) {
                    FLog.b("EXIT (item not found)");
                    return;
                }
                NotificationItem menu = (NotificationItem) item;

                ActivityUtil.Language language = SessionManager.getInstance().getLanguage();

                // The page URL is the session platform followed by the item's relative URL; with
                // platform P and item URL /inbox the result is P/inbox.
                String url = SessionManager.getInstance().getPlatform();
                url += menu.getUrl();
                String title = null;
                switch (language) {
                    case TH:
                        title = menu.getNameTh();
                        break;
                    case MY:
                        title = menu.getNameMy();
                        break;
                    case ZH_CN:
                        title = menu.getNameZhCn();
                        break;
                    default:
                        title = menu.getNameEn();
                        break;
                }

                // Missing or empty names in the chosen language fall back to the English name.
                if (TextUtils.isEmpty(title)) {
                    title = menu.getNameEn();
                }

                Intent intent = new Intent(MainActivity.this, NotificationActivity.class);
                intent.putExtra("th.co.zaltefen.mpay.extra_title", title);
                intent.putExtra("th.co.zaltefen.mpay.extra_url", url);

                startActivity(intent);

                // Close Drawer
                drawerLayout.closeDrawer(rightDrawer);


                FLog.b("Clear badge menuId: " + menu.getMenuId());
                // Clearing happens after the page is opened and on its own thread, so a failed
                // clear only leaves the badge to return at the next sync.
                clearBadge(menu.getMenuId());
            }
        });
    }

    /**
     * Asks for exit confirmation; only the positive button logs out, with the flag that marks a
     * user-chosen logout, and any other button just closes the dialog.
     */
    private void confirmExit() {
        DialogHelper.showDialogByResId(this, R.string.message_confirm_exit,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                                dialog.dismiss();
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                logout(true);
                                dialog.dismiss();
                                break;
                        }
                    }
                }).show();
    }

    /**
     * Shuts down the secure-element manager only when a non-blank service version is reported and
     * the service is available; any throwable is logged so onDestroy goes on.
     */
    private void shutdownSeService() {
        String version = DeviceUtil.getSeServiceVersion(getApplicationContext());
        boolean isAvailable = DeviceUtil.isSeServiceAvailable();
        if (version != null && version.trim().length() > 0) {
            if (isAvailable) {
                try {
                    FLog.b("Shut down SEService");

                    RabbitSimManager manager = RabbitSimManager.getInstance(getApplicationContext());
                    if (manager != null) {
                        manager.shutdown();
                    }
                } catch (Throwable e) {
                    FLog.n("Fail shut down SEService: %s", e.toString());
                }
            }
        }
    }

    /**
     * Makes two requests in sequence on a background thread: first the badge total and per-menu
     * badge counts, then the notification menus, and on success merges them into the drawer list
     * on the UI thread.
     */
    private void syncNotifications() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                FLog.b("ENTER");

                UserNotificationProtocol.UserNotificationResult notifyResult;
                NotificationMenuProtocol.NotificationMenuResult result;

                JSONArray notifyMenus = new JSONArray();

                try {
                    FLog.b("Requesting..(get.user.notifications)");

                    notifyResult = UserNotificationProtocol.getUserNotifications(getApplicationContext(), customerId, mobileNumber);

                    if (notifyResult == null) {
                        // A null response is treated as zero unread and an empty per-menu list,
                        // and the menu request still runs.
                        badgeCount = 0;
                    } else {
                        // Update badge
                        badgeCount = notifyResult.badges;
                    }

                    FLog.b("Badge alert-main: %d", badgeCount);

                    if (notifyResult == null) {
                        notifyMenus = new JSONArray();
                    } else {
                        notifyMenus = notifyResult.badgeMenus;
                    }

                    FLog.b("Requesting..(get.notification.menus)");
                    result = NotificationMenuProtocol.getNotificationMenus(getApplicationContext(), customerId, mobileNumber);

                    // If the menu request fails, nothing on screen changes; badgeCount has already
                    // been updated but is only shown at the next refreshBadge.
                    boolean success = result.success;
                    if (!success) {
                        FLog.b("Request failed!");
                    } else {
                        if (isFinishing()) {
                            FLog.b("EXIT (activity is finishing)");
                            return;
                        }

                        final JSONArray notifyMenuArray = notifyMenus;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notifications.clear();

                                int longerText = 0;

                                ActivityUtil.Language language = SessionManager.getInstance().getLanguage();

                                // Unpublished items are skipped and so are never shown or sized.
                                for (NotificationItem menu : result.notificationItems) {
                                    if (!menu.isPublished()) {
                                        continue;
                                    }
                                    int badge = 0;
                                    if (null != notifyMenuArray) {
                                        int notifyMenuLength = notifyMenuArray.length();
                                        // Each published item scans the whole per-menu array; when
                                        // several entries share its menu_id the last one wins, and
                                        // an item with no entry keeps whatever badge number it
                                        // already had.
                                        for (int r = 0; r < notifyMenuLength; r++) {
                                            JSONObject menuJson = notifyMenuArray.optJSONObject(r);
                                            int menuId = menuJson.optInt("menu_id");

                                            if (menuId == menu.getMenuId()) {
                                                badge = menuJson.optInt("badges");
                                                menu.setBadgeNumber(badge);
                                            }
                                        }
                                    }

                                    notifications.add(menu);

                                    // check langauge to select longer text
                                    int len = 0;
                                    // The name length is taken in the current language to size the
                                    // drawer; names are not checked for null here.
                                    switch (language) {
                                        case TH:
                                            len = menu.getNameTh().length();
                                            break;
                                        case MY:
                                            len = menu.getNameMy().length();
                                            break;
                                        case ZH_CN:
                                            len = menu.getNameZhCn().length();
                                            break;
                                        default:
                                            len = menu.getNameEn().length();
                                            break;
                                    }

                                    if (len > longerText) longerText = len;
                                }

                                // The longest shown name picks the drawer width: for example, a
                                // longest name of 30 characters selects the wider dimension and
                                // one of 25 or fewer the normal one.
                                if (longerText > 25) {
                                    rightDrawer.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.right_drawer_width_longer);
                                } else {
                                    rightDrawer.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.right_drawer_width);
                                }

                                // Update adapter
                                notificationAdapter.setItems(notifications);
                                notificationAdapter.notifyDataSetChanged();

                                FLog.b("Update notification badge");
                                // Called after the list update, so the action-bar counter shows
                                // the badgeCount from this sync.
                                refreshBadge();
                            }

                        });
                    }

                } catch (ProtocolException e) {
                    FLog.n("Error: %s", e.toString());
                }

                FLog.b("EXIT");
            }
        };

        Thread thread = new Thread(runnable);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Removes the push receiver if one is held; errors from unregistering are ignored and the
     * field is always cleared so a second call does nothing.
     */
    private void unregisterPushReceiver() {
        if (pushReceiver != null) {
            try {
                unregisterReceiver(pushReceiver);
            } catch (Throwable e) {
            }
            pushReceiver = null;
        }
    }

    /**
     * Copies badgeCount into the action-bar counter on the UI thread and hides the counter at
     * zero; for example, 3 shows "3" and 0 hides it.
     */
    private void refreshBadge() {
        FLog.b("ENTER");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // get badge sum
                int badgeSum = badgeCount;
                FLog.b("badgeSum: %d", badgeSum);

                // Refresh View Badge
                if (badgeView != null) {
                    badgeView.setText(String.valueOf(badgeSum));
                    badgeView.setVisibility((badgeSum == 0 ? View.GONE : View.VISIBLE));
                }

                FLog.b("EXIT");
            }
        });
    }

    public void bindAppSession() {
        SessionManager.getInstance().applySavedLanguage(this);
    }

    /**
     * Returns the position of the first side menu whose url equals the given text ignoring case,
     * or -1 when none does; for items with urls home, /pay and setting, findMenuIndex("SETTING")
     * is 2.
     */
    protected int findMenuIndex(String url) {
        if (sideMenuItems == null || sideMenuItems.size() == 0) {
            // An empty or missing list gives 1, and in that state selectMenuItem ignores the
            // position and shows home.
            return 1;
        }

        int ret = -1;
        for (int i = 0; i < sideMenuItems.size(); i++) {
            SideMenuItem item = sideMenuItems.get(i);
            if (item.getUrl().equalsIgnoreCase(url)) {
                ret = i;
                break;
            }
        }

        // -1 never equals a valid list position, so comparing a click position against a url that
        // is not in the list never matches.
        return ret;
    }

    /**
     * Acts on a URL reported by hosted content: a path of exactly "/" ends the session through
     * logout(false), a path ending in main_menu goes back home, and anything else, including null
     * or unparsable input, is only logged.
     */
    @Override
    public void deliver(String url) {
        FLog.b("URL: %s", url);
        String path = null;
        try {
            if (null != url) {
                URL uri = new URL(url);
                path = uri.getPath();
            }
        } catch (Exception e) {
            path = null;
        }

        boolean shouldShowLogin = false;
        // For example, a URL whose path is /main_menu leads home, while one whose path is just /
        // leads to login.
        if (null != path && path.equals("/")) {
            shouldShowLogin = true;
        }

        boolean shouldGoHome = false;
        if (null != path && path.endsWith("main_menu")) {
            shouldGoHome = true;
        }

        if (shouldShowLogin) {
            FLog.b("Session time out!!");
            logout(false);
        } else {
            if (shouldGoHome) {
                // Go Home
                FLog.b("Back to Home");

                showFragment(null);
            } else {
                FLog.b("Ignored");
            }
        }
    }

    /**
     * Starts LogoutActivity, passing whether the user chose to log out (true from confirmExit) or
     * the session ended (false from timeouts and redirects).
     */
    public void logout(boolean isLogout) {
        Intent intent = new Intent(this, LogoutActivity.class);
        intent.putExtra("th.co.zaltefen.mpay.extra_click_logout", isLogout);
        restartWithIntent(intent);
    }

    /**
     * Closes the drawers, hides the barcode button and then either switches the existing home
     * fragment's tab, starts another screen and returns, or builds a new fragment for the content
     * frame; the view argument is not used.
     */
    protected void selectMenuItem(View view, int position) {
        FLog.l("ENTER");
        FLog.l("position: %d", position);

        drawerLayout.closeDrawers();

        FragmentManager fm = getSupportFragmentManager();
        Fragment current = fm.findFragmentById(R.id.content_frame);

        // Handle menu
        Fragment fragment = null;
        String title = null;

        // The button is hidden first and only the branches that reuse an existing home fragment on
        // its home tab turn it back on.
        setBarcodeVisible(false);

        // Until side menus have loaded, every call ends on home, whatever the position.
        if (sideMenuItems == null || sideMenuItems.size() == 0) {
            // Reusing an existing home fragment only changes its tab, so no transaction is made
            // and its state is kept.
            if (current instanceof HomeTabFragment) {
                FLog.l("Home (set current item)");
                ((HomeTabFragment) current).setCurrentPosition(HomeTab.HOME.getPosition());
                // Show Barcode for HOME Tab
                setBarcodeVisible(true);
            } else {
                FLog.l("Home (new)");
                final HomeTabFragment homeFragment = new HomeTabFragment();
                fragment = homeFragment;

                Intent intent = getIntent();
                if (null != intent) {
                    // Go back to HOME page
                    String pageName = intent.getStringExtra("th.co.zaltefen.mpay.extra_page_name");
                    if (!TextUtils.isEmpty(pageName)) {
                        if (pageName.equals("my_service")) {
                            // The new fragment is committed below and commit runs asynchronously,
                            // so the switch to the services tab is posted 500 ms later for a
                            // fragment that is already attached.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    homeFragment.setCurrentPosition(HomeTab.MY_SERVICES.getPosition());
                                }
                            }, 500);

                        }
                    }
                }
            }
        } else {
            FLog.l("mSideMenus size: %d", sideMenuItems.size());
            FLog.l("selectedMenu position: %d", position);
            // The position must be a valid index into sideMenuItems; it is read before deciding
            // the branch so the title can be worked out afterwards.
            SideMenuItem selectedMenu = sideMenuItems.get(position);
            if (position == findMenuIndex("home")) {
                // The home page shows no action-bar title text.
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                if (current instanceof HomeTabFragment) {
                    FLog.l("Home (set current item)");
                    ((HomeTabFragment) current).setCurrentPosition(HomeTab.HOME.getPosition());
                    // Show Barcode for HOME Tab
                    setBarcodeVisible(true);
                } else {
                    FLog.l("Home (new)");

                    final HomeTabFragment homeFragment = new HomeTabFragment();
                    fragment = homeFragment;

                    Intent intent = getIntent();
                    if (null != intent) {
                        // Go back to HOME page
                        String pageName = intent.getStringExtra("th.co.zaltefen.mpay.extra_page_name");
                        if (!TextUtils.isEmpty(pageName)) {
                            if (pageName.equals("my_service")) {
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        homeFragment.setCurrentPosition(HomeTab.MY_SERVICES.getPosition());
                                    }
                                }, 500);
                            }
                        }
                    }
                }
            } else if (position == findMenuIndex("setting")) {
                // Settings, logout and debug start another screen or dialog and return early, so
                // the content frame and the title stay as they were.
                startActivity(new Intent(this, SettingsActivity.class));
                FLog.l("EXIT (Settings)");
                return;
            } else if (position == findMenuIndex("/sign_out")) {
                FLog.l("Logout");
                confirmExit();
                FLog.l("EXIT (Logout)");
                return;
            } else if (position == findMenuIndex("debug")) {
                FLog.l("Debug");
                startActivity(new Intent(this, LogActivity.class));
                return;
            } else if (position == findMenuIndex("my_service")) {
                if (current instanceof HomeTabFragment) {
                    FLog.l("My Services (set current item)");
                    ((HomeTabFragment) current).setCurrentPosition(HomeTab.MY_SERVICES.getPosition());
                } else {
                    FLog.l("My Services (new)");

                    // A new home fragment opens on the services tab through its arguments instead
                    // of a delayed call.
                    Bundle bundle = new Bundle();
                    bundle.putInt("th.co.zaltefen.mpay.extra_default_viewpager_item", HomeTab.MY_SERVICES.getPosition());

                    fragment = new HomeTabFragment();
                    fragment.setArguments(bundle);
                }
            } else {
                // Every other menu item loads the session platform followed by its relative URL in
                // a MenuWebFragment.
                Bundle args = new Bundle();
                args.putString("th.co.zaltefen.mpay.extra_url", SessionManager.getInstance().getPlatform() + selectedMenu.getUrl());

                fragment = new MenuWebFragment();
                fragment.setArguments(args);
            }

            // The title follows the session language, falling back to English when that name is
            // empty, and is used both as the fragment tag and as the action-bar title.
            ActivityUtil.Language language = SessionManager.getInstance().getLanguage();
            switch (language) {
                case TH:
                    title = selectedMenu.getNameTh();
                    break;
                case MY:
                    title = selectedMenu.getNameMy();
                    break;
                case ZH_CN:
                    title = selectedMenu.getNameZhCn();
                    break;
                default:
                    title = selectedMenu.getNameEn();
                    break;
            }
            if (TextUtils.isEmpty(title)) {
                title = selectedMenu.getNameEn();
            }
        }

        // Update the main content by replacing fragments
        if (fragment != null) {
            // A transaction is only made when a new fragment was created; the title is null only
            // when no side menus have loaded, and then no tag is set.
            FragmentTransaction ft = fm.beginTransaction();
            if (title == null) {
                ft.replace(R.id.content_frame, fragment);
            } else {
                ft.replace(R.id.content_frame, fragment, title);
            }
            ft.commit();

            ActionBar ab = getSupportActionBar();
            // The title is still set on the bar even though onCreate turns title display off.
            if (ab != null && !TextUtils.isEmpty(title)) {
                ab.setTitle(ActivityUtil.getStyledText(this, ActivityUtil.FontStyle.NORMAL, title));
            }
        }

        FLog.l("EXIT");
    }

    /**
     * Shows or hides the Rabbit-check button; before addBarcodeButton runs it does nothing, and
     * since onCreate selects home before creating the button, the button starts out visible as a
     * new view.
     */
    public void setBarcodeVisible(boolean isVisible) {
        if (barcodeContainer == null) return;

        if (isVisible) {
            barcodeContainer.setVisibility(View.VISIBLE);
        } else {
            barcodeContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Ignores the given fragment and always shows home, as reached through the side menu's home
     * position.
     */
    @Override
    public void showFragment(Fragment fragment) {
        selectMenuItem(leftDrawerLayout, findMenuIndex("home"));
    }

    /**
     * Hands activity results on to the content fragment only when it is a HomeTabFragment or a
     * WebViewFragment; other fragments do not receive them here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        FLog.l("ENTER");

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.content_frame);
        if (fragment != null) {
            if (fragment instanceof HomeTabFragment) {
                fragment.onActivityResult(requestCode, resultCode, data);
            } else if (fragment instanceof WebViewFragment) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }

        FLog.l("EXIT");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        FLog.l("ENTER");

        super.onConfigurationChanged(newConfig);
        // Keeps the drawer toggle icon in step after configuration changes the activity handles
        // itself.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        FLog.b("ENTER");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        SessionManager.getInstance().applySavedLanguage(this);

        // Handle orientation
        if (getResources().getBoolean(R.bool.portrait_only)) {
            // Devices whose resources set portrait_only are fixed to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Init values
        badgeCount = 0;

        // The session customer id and mobile number are sent with every server request in this
        // class, so both must be present for the screen to work.
        customerId = SessionManager.getInstance().getSessionCustomerId();
        mobileNumber = SessionManager.getInstance().getSessionMobileNumber();
        boolean isCimbtUser = preferences.getBoolean("th.co.zaltefen.mpay.pref_is_cimbt_user", false);

        // Both lists are created before the session check, so later code that reads them finds
        // empty lists rather than null.
        notifications = new ArrayList<>();
        sideMenuItems = new ArrayList<SideMenuItem>();

        FLog.b("mCustomerId: %s", customerId);
        FLog.b("mMobileNumber: %s", mobileNumber);
        FLog.b("isCimbtUser: %s", isCimbtUser);

        // Without a session there is nothing to show
        if (customerId == null || mobileNumber == null) {
            // Leaving here skips view lookup, receivers and loading, so the drawer fields stay
            // null.
            FLog.b("EXIT (No Session)");

            finish();
            return;
        }

        // Find views
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        leftDrawerLayout = (LinearLayout) findViewById(R.id.left_drawer_layout);
        rightDrawer = (ListView) findViewById(R.id.right_drawer);
        sideMenuList = (ListView) findViewById(R.id.side_menu_list);

        // Setup drawer toggle
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.string.drawer_open, /* "open drawer" description */
                R.string.drawer_close /* "close drawer" description */
        ) {
        };

        // The toggle is an anonymous subclass that changes nothing; it only supplies the drawer
        // icon and its state.
        drawerToggle.setDrawerIndicatorEnabled(true);

        drawerLayout.setFocusableInTouchMode(false);
        // Both drawers are locked closed against swipe gestures; they open only through openDrawer
        // in onOptionsItemSelected and toggleNotificationDrawer.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, leftDrawerLayout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, rightDrawer);

        // Setup the side menu list
        setupSideMenuList();
        // Adapters are created here, which onResume checks before starting its own syncs.
        setupNotificationList();

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowCustomEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
        }

        // Set the drawer shadow
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // Registers the toggle so drawer movement updates the icon; syncState then matches it to
        // the current drawer state.
        drawerLayout.addDrawerListener(drawerToggle);

        drawerToggle.syncState();

        // Clear Session Timestamp
        DialogHelper.clearSessionTimestamp(getApplicationContext());

        // Register receiver for push message (silence)
        FLog.b("Register push message receiver");
        registerPushReceiver();

        // In demo mode no server data is fetched, so the side menu stays empty and selectMenuItem
        // always shows home.
        boolean isRabbitDemo = SessionManager.getInstance().isRabbitDemo();
        if (!isRabbitDemo) {
            FLog.b("Update Service List");
            SessionManager.getInstance().syncServiceGroups();


            FLog.b("Get user services");
            SessionManager.getInstance().syncCustomerInfo(customerId, mobileNumber);

            FLog.b("Download profile image");
            SessionManager.getInstance().downloadProfileImage(customerId, mobileNumber);

            // get banner information
            FLog.b("Get banner information");
            loadBannerInfo();

            // Get latest user notifications
            FLog.b("Sync notifications");
            syncNotifications();

            // Get Side Menu
            FLog.b("Get Side Menus");
            loadSideMenus();

            // Update Share Facebook Content
            FLog.b("Update Facebook Share Content");
            updateFacebookShareContent();
        }

        // Select the "Home" item as default page if the activity is first loading
        if (savedInstanceState == null) {
            // On recreation the fragment manager restores the previous content fragment, so home
            // is only chosen on a first launch.
            selectMenuItem(leftDrawerLayout, findMenuIndex("home"));
        }

        FLog.b("Set session timeout receiver");
        // Registered after the first content is chosen and before any follow-up screen from the
        // intent extras is opened.
        registerSessionTimeoutReceiver();

        // Handle URL extra from Intent
        FLog.b("Handle entering with URL");
        // The URL and page-name extras open screens on top of the home content chosen above; both
        // run on each creation, including recreation.
        handleUrlExtra();

        // Add Barcode Button
        FLog.b("Set Barcode button on ActionBar");
        // Created after selectMenuItem has already run, so the first call to setBarcodeVisible
        // found no container.
        addBarcodeButton();

        // Handle page_name
        FLog.b("Handle entering with Page Name");
        handlePageNameExtra();


        FLog.b("EXIT");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        FLog.l("ENTER");

        if (menu != null) {
            // Adds the notifications entry with id 9, which onOptionsItemSelected and
            // onPrepareOptionsMenu treat specially, and gives it a custom action view.
            MenuItem newItem = menu.add(0, 9, 9, getString(R.string.notifications));

            newItem.setActionView(R.layout.layout_action_notification).setOnMenuItemClickListener(
                    new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The menu-item listener hands the item to the activity's own menu
                            // handling, which leads to onOptionsItemSelected.
                            return MainActivity.this.onMenuItemSelected(0, item);
                        }
                    }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            MenuItem item = menu.findItem(9);
            if (item != null) {
                View actionView = item.getActionView();

                // Holding the counter view lets refreshBadge show the current badgeCount right
                // away and after later syncs.
                badgeView = (TextView) actionView.findViewById(R.id.text_notifications);

                FLog.b("Update notification badge");
                refreshBadge();

                // A click on the custom action view is handled here and opens or closes the
                // notification drawer.
                actionView.findViewById(R.id.view_notifications).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleNotificationDrawer();
                    }
                });

                // Set font
                ActivityUtil.applyFont(getApplicationContext(), badgeView, ActivityUtil.FontStyle.NORMAL);
            }

            FLog.l("EXIT (added)");
            return true;
        }

        FLog.l("EXIT");
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Removes both receivers before shutting down the secure-element service and calling super;
     * receiver errors are ignored.
     */
    @Override
    public void onDestroy() {

        FLog.b("ENTER");

        if (sessionTimeoutReceiver != null) {
            FLog.b("Unregister session timeout receiver");

            try {
                unregisterReceiver(sessionTimeoutReceiver);
            } catch (Throwable t) {
            }
            sessionTimeoutReceiver = null;
        }

        FLog.b("Unregister push message receiver");
        unregisterPushReceiver();

        FLog.b("Shutdown SEService");
        shutdownSeService();

        super.onDestroy();

        FLog.b("EXIT");
    }

    /**
     * Handles keys in order: any key closes an open drawer, then the content fragment may consume
     * it, then back leads to home, then to the home tab, then to an exit prompt when forced login
     * is on; otherwise the default handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        FLog.b("ENTER");

        // This check runs for every key, not only back, so any key press while a drawer is open
        // just closes it.
        if (drawerLayout != null) {
            // Close the menu drawer if user is pressing the back button and it's currently open
            if (leftDrawerLayout != null && drawerLayout.isDrawerOpen(leftDrawerLayout)) {
                drawerLayout.closeDrawer(leftDrawerLayout);

                FLog.b("EXIT (close left drawer)");
                return true;
            } else if (rightDrawer != null && drawerLayout.isDrawerOpen(rightDrawer)) {
                drawerLayout.closeDrawer(rightDrawer);

                FLog.b("EXIT (close right drawer)");
                return true;
            }
        }

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.content_frame);

        // A fragment that implements OnKeyDownListener gets the key before the activity's own back
        // handling, which lets web content go back inside itself first.
        if (fragment instanceof OnKeyDownListener) {
            if (((OnKeyDownListener) fragment).onKeyDown(keyCode, event)) {
                FLog.b("EXIT (handled by %s)", fragment);
                return true;
            }
        }

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Back from any non-home content returns to home through the same path as choosing the
            // home menu.
            if (!(fragment instanceof HomeTabFragment)) {
                selectMenuItem(leftDrawerLayout, findMenuIndex("home"));

                FLog.b("EXIT (show HOME fragment)");
                return true;

            } else {
                HomeTabFragment homeFragment = (HomeTabFragment) fragment;

                // Switch to "HOME" tab if user is pressing the back button and it's currently not "HOME" tab.
                if (homeFragment.getCurrentPosition() != HomeTab.HOME.getPosition()) {
                    // On a home fragment showing another tab, back only switches to the home tab.
                    homeFragment.setCurrentPosition(HomeTab.HOME.getPosition());

                    FLog.b("EXIT (Switch to HOME tab)");
                    return true;
                }

                // On the home tab, back asks for confirmation only when forced login is on. The
                // key is passed to the superclass only when no confirmation is asked for.
                if (SessionManager.getInstance().isForceLogin()) {
                    // confirmExit logs out only on the positive button; true here stops the
                    // default back handling from closing the screen.
                    confirmExit();
                    return true;
                }
            }
        }

        FLog.b("EXIT");
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens or closes the drawers from the action bar and returns true for every item, so the
     * superclass never handles options here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        FLog.b("ID: %d", id);

        switch (id) {
            case 9:
                toggleNotificationDrawer();
                break;
            default:
                // The action bar home/up action should open or close the drawer.
                if (android.R.id.home == id) {
                    // The home button closes whichever drawer is open, and opens the side menu
                    // only when neither was open.
                    if (drawerLayout.isDrawerOpen(leftDrawerLayout)) {
                        drawerLayout.closeDrawer(leftDrawerLayout);
                        return true;
                    } else if (drawerLayout.isDrawerOpen(rightDrawer)) {
                        drawerLayout.closeDrawer(rightDrawer);
                        return true;
                    }

                    drawerLayout.openDrawer(leftDrawerLayout);
                }
                break;
        }

        return true;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        FLog.l("ENTER");

        // After super.onPostCreate the toggle is synced again, so it matches drawer state restored
        // by the framework.
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        FLog.l("ENTER");

    /* If the nav drawer is open, hide action items related to the content view. */
        if (drawerLayout != null && menu != null) {
            // While either drawer is open every action item except the notifications entry is
            // hidden, which keeps the drawer toggle reachable.
            boolean drawerOpen = drawerLayout.isDrawerOpen(leftDrawerLayout) || drawerLayout.isDrawerOpen(rightDrawer);

            int size = menu.size();
            for (int i = 0; i < size; i++) {
                MenuItem item = menu.getItem(i);
                if (item.getItemId() == 9) {
                    FLog.l("Skip notification");
                } else {
                    FLog.l("%s itemId: %d", (!drawerOpen ? "Show" : "Hide"), item.getItemId());
                    item.setVisible(!drawerOpen);
                }
            }
        }

        FLog.l("EXIT");
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On each return to the screen the side menus are reloaded, and notifications are resynced
     * once the options menu exists; on a first launch this repeats the side-menu request that
     * onCreate has just started.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (notificationAdapter != null) {
            if (badgeView != null) {
                FLog.b("Sync notifications");
                syncNotifications();
            }
        }
        if (sideMenuAdapter != null) {
            FLog.b("Get Side Menus");
            loadSideMenus();
        }
    }

    @Override
    public void onStart() {
        FLog.b("ENTER");

        super.onStart();

        // locale is only set in onStop, so the first start skips this; after a stop, a changed
        // language starts a fresh instance of the same kind of screen and finishes this one.
        if (locale != null && !locale.equals(getResources().getConfiguration().locale)) {
            FLog.b("Locale changed");

            // Demo sessions restart into MainDemoActivity and normal sessions into a new
            // MainActivity.
            final Intent intent = new Intent(this, SessionManager.getInstance().isRabbitDemo() ? MainDemoActivity.class : MainActivity.class);
            startActivity(intent);
            finish();
        }

        FLog.b("EXIT");
    }

    @Override
    public void onStop() {
        FLog.b("ENTER");

        super.onStop();

        // Records the locale at stop time for the comparison in onStart.
        locale = getResources().getConfiguration().locale;
        FLog.b("mLocale: %s", locale);

        // Keep session time into user preferences (for session timeout checking)
        long sessionTimeMs = System.currentTimeMillis();
        // apply writes the timestamp in the background, so onStop is not held up by disk access.
        preferences.edit().putLong("th.co.zaltefen.mpay.pref_session_time_ms", sessionTimeMs).apply();
        FLog.b("sessionTimeMs: %d", sessionTimeMs);

        FLog.b("EXIT");
    }

    /**
     * Fetches three share texts in the background and stores them in default preferences under
     * separate keys; any failure, including a null result, is only logged.
     */
    protected void updateFacebookShareContent() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    GetContents.GetContentsResult result = GetContents.getContents(getApplicationContext());

                    FLog.b("Response:-");
                    FLog.b(">> %s", result.content1);
                    FLog.b(">> %s", result.content2);
                    FLog.b(">> %s", result.content3);

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                    SharedPreferences.Editor e = preferences.edit();
                    e.putString("th.co.zaltefen.mpay.pref_facebook_desc1", result.content1);
                    e.putString("th.co.zaltefen.mpay.pref_facebook_desc2", result.content2);
                    e.putString("th.co.zaltefen.mpay.pref_facebook_desc3", result.content3);

                    // commit blocks until the write finishes, which is acceptable on this worker
                    // thread and gives a success flag to log.
                    boolean isSuccess = e.commit();
                    FLog.b("Contents is committed: %s", isSuccess);

                } catch (Exception e) {
                    FLog.n("Error: %s", e.toString());
                }
            }
        };

        Thread thread = new Thread(runnable);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }
}
