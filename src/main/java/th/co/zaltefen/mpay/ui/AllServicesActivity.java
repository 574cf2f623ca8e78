/*
 * Shows the service catalog as an expandable list of groups and their services, either every group
 * or only the group named in the launching intent. onCreate reads the user-type preference,
 * queries the catalog held by SessionManager, and binds the resulting groups list to the adapter.
 * The search menu calls filterServices, which re-queries the catalog and refills that same list on
 * the UI thread. Tapping a service goes through openService, which may show a registration dialog
 * instead of opening the web view. onPause saves favorite orders when the adapter reports a
 * change, and a session-timeout broadcast closes the activity.
 */
package th.co.zaltefen.mpay.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import com.github.sahasbhop.flog.FLog;
import com.brirotec.mpay.R;
import com.brirotec.util.ActivityUtil;
import com.brirotec.util.SearchViewController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import th.co.zaltefen.mpay.DialogHelper;
import th.co.zaltefen.mpay.MPayCacheDao;
import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.protocol.model.MPayServiceGroupInfo;
import th.co.zaltefen.mpay.protocol.model.MPayServiceInfo;
import th.co.zaltefen.mpay.ui.services.ServiceExpandableAdapter;
import th.co.zaltefen.mpay.ui.base.BaseActivity;

/**
 * AllServicesActivity displays list of all available services in the catalog.
 */
public class AllServicesActivity extends BaseActivity {

    /**
     * Both are set in onCreate. The adapter is built over the groups list instance, so
     * filterServices must change that list in place rather than replace it.
     */
    private ExpandableListView listView;
    private ServiceExpandableAdapter adapter;

    /**
     * The service group which the user requested.
     */
    private String serviceGroup;

    /**
     * Use service catalog as data source.
     */
    private MPayCacheDao serviceCatalog;

    /**
     * List of available service groups. Each service group contains list of its sub-services.
     */
    private List<MPayServiceGroupInfo> groups;

    /**
     * Receiver to handle session-timeout event.
     */
    private BroadcastReceiver sessionTimeoutReceiver;

    /**
     * Read from preferences in onCreate with a default of false, and passed to every catalog query
     * and to saveFavorites so that all of them see the same set of groups.
     */
    private boolean isCimbtUser;

    /**
     * Static entry point, also usable from other activities, for opening a tapped service; it does
     * nothing when the parent activity is null or already finishing.
     */
    public static void openService(MPayServiceInfo serviceInfo, Activity parentActivity) {
        if (parentActivity == null || parentActivity.isFinishing()) return; // Make sure parent is valid

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(parentActivity.getApplicationContext());
        final Resources resources = parentActivity.getResources();
        final String url = serviceInfo.getUrl();
        // The preference defaults to true, so a user counts as anonymous until the preference has
        // been explicitly set to false.
        final boolean isAnonymous = preferences.getBoolean("th.co.zaltefen.mpay.pref_is_anonymous", true);

        // Validate limitation
        final boolean isLimited =
                url.contains("mcash/transfer/mcash") ||
                url.contains("mcash/unload") ||
                url.contains("mcash/cashout") ||
                url.contains("mcash/transfer/qrcode") ||
                url.contains("mcash/transfer/cash");
        // A service URL such as ".../mcash/cashout/..." opened by an anonymous user shows the
        // limit dialog with the registration path and never reaches the web view; any other URL,
        // or any non-anonymous user, opens the web view.
        if (isAnonymous && isLimited) {
            DialogHelper.showAnonymousLimitDialog(parentActivity, resources, "/register/thai?from=webview");
        }
        else {
            openWebView(serviceInfo, parentActivity);
        }
    }

    /**
     * Passes only the service URL, under the extra_url key, to WebViewActivity.
     */
    private static void openWebView(MPayServiceInfo serviceInfo, Activity parentActivity) {
        Intent intent = new Intent(parentActivity, WebViewActivity.class);
        intent.putExtra("th.co.zaltefen.mpay.extra_url", serviceInfo.getUrl());
        parentActivity.startActivity(intent);
    }

    /**
     * Filter the service list using some search term.
     *
     * @param text Search term to filter.
     */
    private void filterServices(final String text) {
        FLog.l("text: %s", text);
        // The catalog is queried again on every search, on the caller's thread, so a wider search
        // term is never limited by the results of an earlier, narrower one.
        final List<MPayServiceGroupInfo> matchingGroups = serviceCatalog.queryServiceGroups(serviceGroup, isCimbtUser);
        // Despite its name, this map collects, per group, the services to remove: those whose
        // names contain none of the search words.
        final HashMap<MPayServiceGroupInfo, Set<MPayServiceInfo>> matches = new HashMap<>();

        if (text != null && text.trim().length() > 0) { // Apply "name" filter
            // The term is lowercased and split on single spaces, so "Top Up" gives the words "top"
            // and "up", and a service is kept when either name contains at least one of them.
            final String[] jargons = text.toLowerCase().split(" ");
            for (MPayServiceGroupInfo group : matchingGroups) {
                final List<MPayServiceInfo> serviceList = group.getServices();
                // An empty set is recorded for the group so that the UI step below drops it, since
                // it has nothing to show.
                if (serviceList == null) { // No services under this group
                    matches.put(group, new HashSet<MPayServiceInfo>());
                    continue;
                }
                for (MPayServiceInfo service : serviceList) {
                    final String nameEn = service.getNameEn().toLowerCase();
                    final String nameTh = service.getNameTh().toLowerCase();
                    boolean accepted = false;
                    for (String jargon : jargons) {
                        if (nameEn.contains(jargon) || nameTh.contains(jargon)) {
                            accepted = true;
                            break;
                        }
                    }

                    // The set is created on the first rejected service of a group. A group whose
                    // services all match therefore gets no entry and is left whole.
                    if (!accepted) {
                        Set<MPayServiceInfo> matchingSet = matches.containsKey(group) ?
                            matches.get(group) : new HashSet<MPayServiceInfo>();
                        matches.put(group, matchingSet);
                        matchingSet.add(service);
                    }
                }
            }
        }

        // The list changes and the adapter notification are posted to the UI thread, because the
        // adapter reads groups while drawing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // clear plus addAll keeps the adapter's list instance while swapping in the fresh
                // query result.
                groups.clear();
                groups.addAll(matchingGroups);

                for (MPayServiceGroupInfo group : matchingGroups) {
                    // With an empty search term the map is empty, so every group is kept
                    // unchanged.
                    if (!matches.keySet().contains(group)) continue;

                    Set<MPayServiceInfo> matchingServices = matches.get(group);
                    if (group.getServices() != null && group.getServices().size() > 0) {
                        group.getServices().removeAll(matchingServices);
                    }
                    // Groups with no services left after removal are dropped, so a search that
                    // rejects every service of a group hides that group entirely.
                    if (group.getServices() == null || group.getServices().size() == 0) {
                        groups.remove(group);
                    }
                }

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    // After filtering, every remaining group is expanded, whatever its collapsed
                    // flag says.
                    for (int i = 0; i < groups.size(); i++) {
                        listView.expandGroup(i);
                    }
                }
            }
        });
    }

    private void registerSessionTimeoutReceiver() {
        final IntentFilter intentFilter = new IntentFilter("th.co.zaltefen.mpay.action_session_timeout");
        // When the session-timeout action arrives, the receiver removes itself and then finishes
        // the activity.
        sessionTimeoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                FLog.b("Session Timeout!!");
                try {
                    // Clearing the field after unregistering stops onDestroy from unregistering
                    // the same receiver a second time; any exception from unregistering is
                    // swallowed.
                    unregisterReceiver(this);
                    sessionTimeoutReceiver = null;
                } catch (Exception ignored) { }

                // Finish this activity on the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) return;

                        FLog.b("Finish");
                        finish();
                    }
                });
            }
        };

        // From API 33 a runtime receiver must state whether it is exported. NOT_EXPORTED keeps
        // other apps from delivering this action to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(sessionTimeoutReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(sessionTimeoutReceiver, intentFilter);
        }
    }

    /**
     * Finally, modified favorite list is saved here.
     */
    private void saveFavorites() {
        FLog.l("ENTER");
        // SparseArray keeps its keys in ascending order, so iterating by index yields services
        // sorted by favorite order.
        final SparseArray<MPayServiceInfo> services = new SparseArray<>(); // Sorted array
        ArrayList<MPayServiceInfo> favoriteList = null;

        // Prepare ascending sorted list of favorite services
        for (MPayServiceGroupInfo group : serviceCatalog.getServiceGroups(isCimbtUser)) {
            favoriteList = group.getServices();
            if (favoriteList == null || favoriteList.size() == 0) continue;

            for (MPayServiceInfo service : favoriteList) {
                final int favoriteOrder = service.getFavoriteOrder();
                if (favoriteOrder > 0) {
                    // Services with order 0 or less are not favorites. If two services share an
                    // order, the later one replaces the earlier in the array.
                    services.put(favoriteOrder, service);
                }
            }
        }

        // favoriteList still points at the last group's service list, if there was one. A new
        // list is used as the output so that group's own list is left untouched.
        if (favoriteList == null) {
            favoriteList = new ArrayList<>();
        }
        else {
            favoriteList = new ArrayList<>();
        }

        FLog.l("Favorite services:-");

        // Enumerate to be the service favorite list
        for (int i = 0; i < services.size(); i++) {
            final int key = services.keyAt(i);
            final MPayServiceInfo service = services.get(key);

            service.setFavoriteOrder(favoriteList.size() + 1);
            favoriteList.add(service);
            FLog.l(">> %d = %s", key, service.getNameEn());
        }

        // Update repository
        SessionManager.getInstance().syncServices(favoriteList);
        FLog.l("Repository is updated");

        FLog.l("EXIT");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        FLog.l("ENTER");
        setContentView(R.layout.layout_all_services);
        super.onCreate(savedInstanceState);

        // Apply saved language
        final SessionManager manager = SessionManager.getInstance();
        manager.applySavedLanguage(this);

        // Check cimbt user
        Context context =getApplicationContext();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Selects which catalog view the queries below return.
        isCimbtUser = preferences.getBoolean("th.co.zaltefen.mpay.pref_is_cimbt_user", false);

        // Get request parameters (if any)
        final Intent intent = getIntent();
        String title = null;

        if (intent != null) {
            title = intent.getStringExtra("th.co.zaltefen.mpay.extra_servlist_title");
            serviceGroup = intent.getStringExtra("th.co.zaltefen.mpay.extra_servlist_group");
        }

        // Without a title extra, the generic all-services title is shown.
        if (title == null) title = getString(R.string.all_services);
        final SpannableString s = ActivityUtil.applyFontStyle(context, ActivityUtil.FontStyle.NORMAL, title);
        getSupportActionBar().setTitle(s);

        // Get the catalog
        serviceCatalog = manager.getServiceCatalog();
        // A null serviceGroup (no extra given) is passed straight to the query; the result list
        // becomes the adapter's backing list.
        groups = serviceCatalog.queryServiceGroups(serviceGroup, isCimbtUser);
        adapter = new ServiceExpandableAdapter(groups, getLayoutInflater(), context, getResources());
        listView = (ExpandableListView) findViewById(R.id.expandable_listview);
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int g, int c, long id) {
                final Object obj = adapter.getChild(g, c);
                // Only children that are MPayServiceInfo objects are opened; other child objects
                // are ignored.
                if (obj != null && obj instanceof MPayServiceInfo) {
                    final MPayServiceInfo serviceInfo = (MPayServiceInfo) obj;
                    FLog.l("service: %s (%s)", serviceInfo.getNameEn(), serviceInfo.getUrl());

                    openService(serviceInfo, AllServicesActivity.this);
                }
                // Returning true marks every child click as handled, including ignored ones.
                return true;
            }
        });

        // With no requested group, each group is expanded unless its collapsed flag is set; with a
        // requested group, every group returned is expanded.
        if (serviceGroup == null) { // User didn't request specific group
            for (int i = 0; i < groups.size(); i++) {
                if (!groups.get(i).isCollapsed()) // Expand it by default unless its flag says collapsed
                    listView.expandGroup(i);
            }
        }
        else { // Expand everything which user requested!
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                listView.expandGroup(i);
            }
        }

        // Register session-timeout here forever until this activity is finishing or destroying
        FLog.l("Set session timeout receiver");
        // The receiver stays registered until it fires or onDestroy removes it.
        registerSessionTimeoutReceiver();

        // Setup back navigation
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        FLog.l("EXIT");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        FLog.l("ENTER");
        // Clearing the menu first keeps repeated calls from adding a second search item.
        if (menu != null) menu.clear();
        new SearchViewController() {
            @Override
            protected void onSearch(String text) {
                // Each search runs filterServices, which rebuilds the visible list from a fresh
                // catalog query.
                filterServices(text);
            }
        }.addSearchMenu(getApplicationContext(), menu);
        FLog.l("EXIT");
        return true;
    }

    @Override
    public void onDestroy() {
        // The field is already null if the timeout receiver has unregistered itself.
        if (sessionTimeoutReceiver != null) {
            try { unregisterReceiver(sessionTimeoutReceiver); }
            catch (Throwable ignored) { }
            sessionTimeoutReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home ) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        FLog.l("ENTER");
        super.onPause();
        // Favorites are saved only when the adapter reports a change, so a pause without edits
        // writes nothing.
        if (adapter != null && adapter.isChanged()) {
            FLog.l("Update favorite list");
            saveFavorites();
        }
        FLog.l("EXIT");
    }
}
