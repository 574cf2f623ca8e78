/*
 * The help the card form's info buttons open: where the security code (CVV) is printed on the
 * card.
 */
package com.garrovo.my2c2psdk.cores;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.garrovo.my2c2psdk.R;

public class InfoDialog extends Dialog {

	public InfoDialog(Activity activity) {
		super(activity);
		setTitle(R.string.my2c2pSDK_cvv_title);
		TextView text = new TextView(activity);
		int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
		text.setPadding(padding, padding, padding, padding);
		text.setText(R.string.my2c2pSDK_cvv_info);
		setContentView(text);
		setCanceledOnTouchOutside(true);
	}
}
