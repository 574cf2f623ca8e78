package th.co.zaltefen.mpay.ui;

import android.view.View;

/*
 * A StUB!!
 */
public class ServicesFragmentStub extends MyServicesFragment {

	/**
	 * Click handler that does nothing, in place of the MyServicesFragment buttons.
	 */
	@Override
	public void onClick(View v) {
		// INTENTIONALLY left blank
	}
}
