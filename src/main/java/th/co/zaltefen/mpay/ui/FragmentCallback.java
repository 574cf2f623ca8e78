package th.co.zaltefen.mpay.ui;

import androidx.fragment.app.Fragment;

/**
 * Implemented by hosts that can show a fragment as a child.
 */
public interface FragmentCallback {
	/**
	 * Show the new fragment as a child
	 * @param childFragment the fragment to make as a child fragment
	 */
	void showFragment(Fragment childFragment);
}
