/*
 * Shows the user's own services in a list, with an empty-state message, a search menu that filters
 * by localized name, and an edit action. onCreateView loads the list synchronously from the
 * session's catalog and wires up the adapter. onStart then reloads the list on a background
 * thread, guarded by a one-permit semaphore, and swaps the contents on the UI thread. Filtering
 * and reloading both clear and refill the same services list and then call notifyDataSetChanged,
 * which the adapter's registered EmptyViewObserver reacts to. The options menu exists only while
 * the list is non-empty, so a reload that empties or fills the list rebuilds the menu.
 */
package th.co.zaltefen.mpay.ui;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.github.sahasbhop.flog.FLog;
import com.brirotec.mpay.R;
import com.brirotec.util.ActivityUtil;
import com.brirotec.util.SearchViewController;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

import th.co.zaltefen.mpay.MPayCacheDao;
import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.protocol.model.MPayServiceInfo;
import th.co.zaltefen.mpay.ui.services.ServiceListAdapter;

public class MyServicesFragment extends Fragment implements View.OnClickListener {

private TextView emptyView;
/**
 * This is the same list instance handed to the adapter in onCreateView; later updates clear and
 * refill it rather than reassign the field.
 */
private List<MPayServiceInfo> services;
private ServiceListAdapter adapter;
private MPayCacheDao serviceRepository;
/**
 * One permit. refreshServices checks adapter first, and adapter is null until onCreateView runs,
 * so this semaphore is never touched before it is created.
 */
private Semaphore loadSemaphore;
private boolean cimbtUser;
/**
 * Set by the search item's expand listener; while true, the empty message stays hidden.
 */
private boolean searchExpanded;

/**
 * Example: an empty list with search collapsed gives VISIBLE; the same empty list with search
 * expanded, or any non-empty list, gives GONE. A null list counts as size 0.
 */
void updateEmptyView(View parent) {
    if (emptyView != null) {
        final int size = services == null ? 0 : services.size();
        emptyView.setVisibility((size == 0 && !searchExpanded) ? View.VISIBLE : View.GONE);
    }
}

private void filterServices(final String text) {
    FLog.l("text: %s", text);
    // Each search starts from the repository's full list, so it filters afresh instead of
    // narrowing the previous result.
    final List<MPayServiceInfo> source = serviceRepository.getMyServices(cimbtUser);
    final Set<MPayServiceInfo> exclude = new HashSet<>();
    final String keyword = text;
    // Null, empty or all-space text leaves exclude empty, which restores the full list.
    if (keyword != null && keyword.trim().length() > 0) {
        // Split on runs of spaces; a service is kept if its name contains any one word. "foo bar"
        // keeps names with either "foo" or "bar".
        final String[] chunks = keyword.trim().toLowerCase().split(" +");
        final ActivityUtil.Language language = ActivityUtil.getLanguage(getResources());
        for (MPayServiceInfo info : source) {
            String name;
            // Any language other than TH, MY or ZH_CN is matched against the English name.
            switch (language) {
                case TH: {
                    name = info.getNameTh();
                    break;
                }

                case MY: {
                    name = info.getNameMy();
                    break;
                }

                case ZH_CN: {
                    name = info.getNameZhCn();
                    break;
                }

                default: {
                    name = info.getNameEn();
                }
            }

            // fallback to EN
            if (TextUtils.isEmpty(name)) {
                name = info.getNameEn();
                // A service with neither a localized nor an English name reaches continue before
                // it can be added to exclude, so it always stays in the filtered list.
                if (TextUtils.isEmpty(name)) {
                    // Service without any name
                    continue;
                }
            }

            // Example: the text "  Top  UP " becomes the chunks ["top", "up"]; the name "Mobile
            // Topup", lowercased, contains "top", so the service matches and is kept.
            boolean match = false;
            for (String m : chunks) {
                if (name.toLowerCase().contains(m)) {
                    match = true;
                    break;
                }
            }

            if (!match) {
                // Removal later depends on MPayServiceInfo equals and hashCode, because exclude is
                // a HashSet and removeAll compares entries against it.
                exclude.add(info);
            }
        }
    }

    // The name matching above runs on the caller's thread; only the list mutation and the adapter
    // notification are posted to the UI thread.
    ActivityUtil.runOnUiThread(getActivity(), new Runnable() {
        @Override
        public void run() {
            services.clear();
            services.addAll(source);
            if (exclude.size() > 0) {
                services.removeAll(exclude);
            }
            // The null check tolerates a search that arrives before the adapter exists.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    });
}

public void refreshServices() {
    FLog.l("ENTER");
    FLog.l("Semaphore permits: %d", loadSemaphore.availablePermits());
    // A null adapter means onCreateView has not run yet. Zero permits means a reload is already in
    // flight, so this call is dropped rather than queued.
    if (adapter == null || loadSemaphore.availablePermits() <= 0) {
        FLog.l("EXIT");
        return;
    }

    // Don't allow 2+ simultaneous refresh calls
    FLog.l("Semaphore is acquiring..");
    // Held until the UI-thread update below releases it; any refresh in the meantime returns at
    // the permit check.
    loadSemaphore.acquireUninterruptibly();
    FLog.l("Semaphore is acquired");
    // Load the updated list on another thread
    new Thread() {

        @Override
        public void run() {
            // The repository read happens here, off the main thread.
            final List<MPayServiceInfo> arrivingServices =
                serviceRepository.getMyServices(cimbtUser);
            // Wait a moment and then update services on the main thread
            SystemClock.sleep(500L);
            ActivityUtil.runOnUiThread(getActivity(), new Runnable() {
                @Override
                public void run() {
                    // Released before the list is touched, so a refresh started from this point on
                    // loads again from the repository.
                    loadSemaphore.release();
                    FLog.l("Semaphore is released");
                    // 1. Clear current services
                    final int oldSize = services.size();
                    services.clear();
                    // 2. Add all new services
                    services.addAll(arrivingServices);
                    final int newSize = services.size();
                    // 3. Fire update event
                    adapter.notifyDataSetChanged();

                    FLog.l("notifyDataSetChanged");

                    // 4. Invalidate menu
                    if ((oldSize == 0 || newSize == 0) && oldSize != newSize) {
                        getActivity().invalidateOptionsMenu();
                        FLog.l("invalidateOptionsMenu");
                    }
                }
            });
        }
    }.start();
    FLog.l("EXIT");
}

@Override
public void onClick(View v) {
    // button_edit is the button inside the edit action view built in onCreateOptionsMenu;
    // button_add_services lives in the fragment layout.
    switch (v.getId()) {
        case R.id.button_add_services: {
            startActivity(new Intent(getActivity(), AllServicesActivity.class));
            break;
        }

        case R.id.button_edit: {
            startActivity(new Intent(getActivity(), EditMyServicesActivity.class));
            break;
        }
    }
}

@Override
public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    FLog.l("ENTER");
    // No search or edit item is added while the list is empty; refreshServices invalidates the
    // menu when that changes.
    if (services == null || services.size() <= 0) {
        // No service found, no menu
        FLog.l("EXIT");
        return;
    }

    // Each query from the search view goes to filterServices.
    final SearchViewController controller = new SearchViewController() {
        @Override
        protected void onSearch(String text) {
            filterServices(text);
        }
    };

    // Tracks whether search is open, so updateEmptyView can hide the empty message during a
    // search.
    controller.setExpandListener(new MenuItem.OnActionExpandListener() {
        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            searchExpanded = false;
            return false;
        }

        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            searchExpanded = true;
            return false;
        }
    });
    controller.addSearchMenu(getActivity().getApplicationContext(), menu);

    // Add EDIT menu
    View editView = getActivity().getLayoutInflater().inflate(R.layout.layout_action_edit, null);
    FragmentActivity activity = getActivity();
    Button editLink = (Button) editView.findViewById(R.id.button_edit);
    editLink.setOnClickListener(this);
    ActivityUtil.applyFont(activity, editLink, ActivityUtil.FontStyle.NORMAL);
    // Item id 5 with order 5. Its button action view routes clicks to onClick, which opens
    // EditMyServicesActivity.
    menu.add(0, 5, 5, R.string.edit).setActionView(editView)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    FLog.l("EXIT");
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {
    FLog.b("ENTER");
    // Apply language to Resources
    SessionManager.getInstance().applySavedLanguage(getActivity());
    Application app = getActivity().getApplication();

    final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
    // Read once per view creation; every later load and filter in this fragment passes this flag
    // to getMyServices.
    cimbtUser = pref.getBoolean("th.co.zaltefen.mpay.pref_is_cimbt_user", false);

    // A new one-permit semaphore is created each time the view is created.
    loadSemaphore = new Semaphore(1);

    final View root = inflater.inflate(R.layout.layout_my_services, null);
    root.findViewById(R.id.button_add_services).setOnClickListener(this);

    TextView addText = (TextView) root.findViewById(R.id.text_add_services);
    // Kept for updateEmptyView, which does nothing while this field is null.
    emptyView = (TextView) root.findViewById(R.id.text_no_user_services);

    ActivityUtil.applyFont(app, addText, ActivityUtil.FontStyle.NORMAL);
    ActivityUtil.applyFont(app, emptyView, ActivityUtil.FontStyle.NORMAL);

    final SessionManager session = SessionManager.getInstance();
    serviceRepository = session.getServiceCatalog();
    // Load services
    services = serviceRepository.getMyServices(cimbtUser);

    // Runs before the adapter exists and sets the initial empty-message visibility from the list
    // loaded just above.
    updateEmptyView(root);

    // Set up the list adapter
    adapter = new ServiceListAdapter(services, inflater, app, getResources());
    // From here on, every notifyDataSetChanged from filtering or refreshing posts updateEmptyView
    // to the UI thread.
    adapter.registerDataSetObserver(new EmptyViewObserver(this, root));
    final ListView listview = (ListView) root.findViewById(R.id.listview);
    listview.setAdapter(adapter);
    listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
            FLog.b("ENTER");
            final Object object = adapter.getItem(pos);
            // Only MPayServiceInfo items open a service; null or other item types are ignored.
            if (object != null && object instanceof MPayServiceInfo) {
                MPayServiceInfo info = (MPayServiceInfo) object;
                FLog.b("service: %s (%s)", info.getNameEn(), info.getUrl());
                AllServicesActivity.openService(info, getActivity());
            }
        }
    });
    FLog.b("EXIT");
    return root;
}

@Override
public void onStart() {
    // Runs after onCreateView in the fragment lifecycle, so the adapter exists and the reload
    // proceeds. Each return to the started state reloads the list again.
    super.onStart();
    FLog.b("Refresh data");
    refreshServices();
}
}
