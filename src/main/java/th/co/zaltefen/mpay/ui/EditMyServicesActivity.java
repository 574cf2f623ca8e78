/*
 * Lets the user reorder and remove their saved services in a drag-sort list. The list returned by
 * the catalog is both the adapter's data and the list that is later saved. Drop and remove
 * callbacks change it in place and notify the adapter. onPause renumbers favorite orders from the
 * current list order and syncs the list to the session repository.
 */
package th.co.zaltefen.mpay.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.view.MenuItem;

import com.github.sahasbhop.flog.FLog;
import com.mobeta.android.dslv.DragSortListView;
import com.brirotec.mpay.R;
import com.brirotec.util.ActivityUtil;

import java.util.List;

import th.co.zaltefen.mpay.MPayCacheDao;
import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.protocol.model.MPayServiceInfo;
import th.co.zaltefen.mpay.ui.services.EditMyServicesAdapter;
import th.co.zaltefen.mpay.ui.base.BaseActivity;

public class EditMyServicesActivity extends BaseActivity {

    private EditMyServicesAdapter adapter;
    /**
     * Shared by the adapter and the drag listeners. Mutating it and then calling
     * notifyDataSetChanged is how edits reach the screen.
     */
    private List<MPayServiceInfo> services;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        FLog.l("ENTER");
        super.onCreate(savedInstanceState);

        // Apply saved language
        final SessionManager manager = SessionManager.getInstance();
        manager.applySavedLanguage(this);

        // Check cimbt user
        Context context =getApplicationContext();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Picks which service list getMyServices returns, matching the user type used elsewhere.
        final boolean isCimbtUser = preferences.getBoolean("th.co.zaltefen.mpay.pref_is_cimbt_user", false);

        // Set layout
        setContentView(R.layout.layout_edit_my_services);

        // Title bar
        final SpannableString s = ActivityUtil.applyFontStyle(this, ActivityUtil.FontStyle.NORMAL, getString(R.string.edit_my_services));
        getSupportActionBar().setTitle(s);

        // Get the catalog
        final MPayCacheDao catalog = manager.getServiceCatalog();
        services = catalog.getMyServices(isCimbtUser);

        adapter = new EditMyServicesAdapter(services, getLayoutInflater(), getApplicationContext(), getResources());
        final DragSortListView listView = (DragSortListView) findViewById(R.id.listview);

        // Apply list-view properties
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setAdapter(adapter);

        listView.setFadingEdgeLength(0);
        listView.setOverscrollFooter(null);

        DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // An equal from and to, or an out-of-range source, leaves the list as it is.
                if (from == to || services.size() <= from) return;

                // The target index applies after removal. For example, A,B,C with from 0 and to 2
                // becomes B,C,A.
                services.add(to, services.remove(from));
                adapter.notifyDataSetChanged();
            }
        };

        listView.setDropListener(dropListener);

        DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
            @Override
            public void remove(int which) {
                // Removes by position; the removed service is missing from the list synced in
                // onPause.
                services.remove(which);
                adapter.notifyDataSetChanged();
            }
        };

        listView.setRemoveListener(removeListener);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        FLog.l("EXIT");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        FLog.l("ID: %d", id);

        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves on every pause, even with no edits, since this list is the only store of the
        // reordering. The favorite orders are renumbered from the list order first, as
        // AllServicesActivity.saveFavorites does, so that the stored orders follow the drags.
        for (int i = 0; i < services.size(); i++) services.get(i).setFavoriteOrder(i + 1);
        SessionManager.getInstance().syncServices(services);
        FLog.l("Repository is updated");
    }
}
