/*
 * Adapter observer that, on each data change, posts an EmptyViewUpdater to the fragment's activity
 * UI thread, which then calls updateEmptyView with the stored root view.
 */
package th.co.zaltefen.mpay.ui;

import android.database.DataSetObserver;
import android.view.View;

import com.brirotec.util.ActivityUtil;

class EmptyViewObserver extends DataSetObserver {

    final MyServicesFragment fragment;
    final View view;

    EmptyViewObserver(MyServicesFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void onChanged() {
        super.onChanged();
        // Update the view on the UI thread
        ActivityUtil.runOnUiThread(fragment.getActivity(), new EmptyViewUpdater(this));
    }
}
