/*
 * Base class that adds a collapsible search item to an options menu and turns typing into
 * debounced onSearch calls. Each text change restarts a 400 ms timer, which then calls onSearch
 * with the latest stored query. Collapsing the item clears the query and calls onSearch with an
 * empty string at once. An optional listener from setExpandListener receives each expand and
 * collapse.
 */
package com.brirotec.util;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import com.github.sahasbhop.flog.FLog;
import com.brirotec.mpay.R;

public abstract class SearchViewController implements SearchView.OnQueryTextListener {
    private MenuItem.OnActionExpandListener expandListener;
    private CountDownTimer debounceTimer;
    private String query;

    public void addSearchMenu(Context context, Menu menu) {
        FLog.l("ENTER");
        SearchView searchView = new SearchView(context);
        searchView.setOnQueryTextListener(this);

        int searchId = 3;
        // Id 3 is used again by findItem below to attach the expand listener.
        menu.add(Menu.NONE, searchId, 3, R.string.search)
                .setIcon(R.drawable.icon_search)
                .setActionView(searchView)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
                                 MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        MenuItem mi = menu.findItem(searchId);

        if (mi != null) {
            mi.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    if (expandListener != null) {
                        expandListener.onMenuItemActionCollapse(menuItem);
                    }
                    resetQuery();
                    // Returning true lets the item collapse; a timer still pending afterwards
                    // fires onSearch with the now empty query.
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    if (expandListener != null) {
                        expandListener.onMenuItemActionExpand(menuItem);
                    }
                    return true;
                }
            });
        }
        FLog.l("EXIT");
    }

    public void setExpandListener(MenuItem.OnActionExpandListener listener) {
        this.expandListener = listener;
    }

    private void resetQuery() {
        query = "";
        onSearch(query);
    }

    protected abstract void onSearch(String query);

    @Override
    public synchronized boolean onQueryTextChange(String query) {
        this.query = query;

        if (debounceTimer == null) {
            debounceTimer = new CountDownTimer(400, 100) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    onSearch(SearchViewController.this.query);
                }
            }; // 400 milliseconds time to deboucing
            debounceTimer.start();
        } else {
            debounceTimer.cancel();
            debounceTimer.start();
        }
        // Returning false lets the SearchView take its default action, such as showing
        // suggestions.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        FLog.l("query: %s", query);
        return false;
    }
}
