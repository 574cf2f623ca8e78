/*
 * Brings the bank list's preselected row (BankListActivity.pos) into view once the list is laid
 * out.
 */
package com.garrovo.easybillsdk;

public class ListScrollRunnable implements Runnable {
	private final BankListActivity activity;

	public ListScrollRunnable(BankListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.getListView().setSelection(activity.pos);
	}
}
