/*
 * Shows a top-up receipt screen. It fills text views from the argument bundle and reformats the
 * transaction time and amounts for display. The OK button can start a background thread that
 * emails the receipt, then always hands the customer ID and mobile number to the host's onStart.
 * The host activity must implement RabbitCallback, checked in onAttach. onAttach sets the activity
 * and context that onCreateView then uses. onCreateView stores customerId, mobileNo and txid,
 * which the OK handler reads.
 */
package com.qualenor.screen;

import static com.brirotec.util.ActivityUtil.FontStyle.NORMAL;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.sahasbhop.flog.FLog;
import com.brirotec.mpay.R;
import com.brirotec.util.ActivityUtil;
import com.brirotec.util.ActivityUtil.FontStyle;
import com.brirotec.util.FacebookShare;
import com.qualenor.RabbitApiClient;
import com.qualenor.RabbitCallback;
import th.co.zaltefen.mpay.SessionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BalanceFragment extends Fragment implements OnClickListener {
	/**
	 * Set in onAttach. The application context is used for fonts and for the API client in the
	 * email thread.
	 */
	private Activity activity;
	private View rootView;
	private RabbitCallback host;
	private Context context;
	/**
	 * Read from the arguments in onCreateView; they stay null when there are no arguments.
	 */
	private String customerId, mobileNo;
	private String txid, selectedPi;

	/**
	 * Sends the host the same customer-ID and mobile-number keys that this screen received in its
	 * arguments.
	 */
	private void returnToMain() {
		FLog.b("ENTER");
		Bundle data = new Bundle();
		data.putString("com.qualenor.extra_customer_id", customerId);
		data.putString("com.qualenor.extra_mobile_no", mobileNo);
		host.onStart(data);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		this.context = activity.getApplicationContext();
		if (activity instanceof RabbitCallback) {
			host = (RabbitCallback) activity;
		} else {
			// A host that does not implement RabbitCallback fails at attach time with a
			// message-less exception.
			throw new ClassCastException();
		}
	}

	@Override
	public void onClick(View v) {
		// Only OK and the share image are routed here, since they are the only views given this
		// listener.
		switch (v.getId()) {
		case R.id.button_ok:
			FLog.b("OK");
			CheckBox checkbox_send_email = rootView
					.findViewById(R.id.checkbox_send_email);
			// The email address is read on the UI thread and captured as final before the thread
			// starts, because views must be read on that thread.
			boolean checked = checkbox_send_email.isChecked();
			if (checked) {
				EditText edit_send_email = rootView
						.findViewById(R.id.edit_send_email);
				final String email = edit_send_email.getText().toString();
				// The network call runs off the main thread. Nothing waits for it and its result
				// is not read, so returnToMain runs immediately and does not depend on whether the
				// send succeeds.
				new Thread() {
					@Override
					public void run() {
						FLog.b("Send email..");
						RabbitApiClient ac = RabbitApiClient
								.getInstance(context);
						// The rabbit API URL is passed as the roaming argument.
						String rabbitApiUrl = SessionManager.getInstance()
								.getRabbitApiUrl();
						// Uses the customerId, mobileNo and txid fields loaded in onCreateView.
						ac.sendReceipt(true, rabbitApiUrl, customerId, mobileNo,
								txid, email);
						FLog.b("Send email finish");
					}
				}.start();
			}
			FLog.b("Back to RabbitMain");
			// Runs whether or not an email was requested.
			returnToMain();
			break;
		case R.id.button_facebook_share:
			FLog.b("Facebook share");
			FacebookShare.share(getActivity());
			break;
		}
	}

	@Override
	@SuppressLint("SimpleDateFormat")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		FLog.b("ENTER");
		// The saved language is applied before inflating, so the layout's strings load in that
		// language.
		SessionManager.getInstance().applySavedLanguage(getActivity());
		rootView = inflater.inflate(
				R.layout.activity_rabbit_topup_summary, container, false);
		// Keeps the soft keyboard hidden when the window gets focus, even though the layout holds
		// an email field.
		activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		TextView text_title = (TextView) rootView.findViewById(R.id.text_title);
		TextView text_subtitle = (TextView) rootView
				.findViewById(R.id.text_subtitle);
		TextView text_topup_success = (TextView) rootView
				.findViewById(R.id.text_topup_success);
		TextView text_rabbit_id_header = (TextView) rootView
				.findViewById(R.id.text_rabbit_id_header);
		TextView text_rabbit_id_value = (TextView) rootView
				.findViewById(R.id.text_rabbit_id_value);
		TextView text_topup_header = (TextView) rootView
				.findViewById(R.id.text_topup_header);
		TextView text_topup_value = (TextView) rootView
				.findViewById(R.id.text_topup_value);
		TextView text_topup_value_unit = (TextView) rootView
				.findViewById(R.id.text_topup_value_unit);
		TextView text_fee_header = (TextView) rootView
				.findViewById(R.id.text_fee_header);
		TextView text_fee_value = (TextView) rootView
				.findViewById(R.id.text_fee_value);
		TextView text_fee_value_unit = (TextView) rootView
				.findViewById(R.id.text_fee_value_unit);
		TextView text_total_amount_header = (TextView) rootView
				.findViewById(R.id.text_total_amount_header);
		TextView text_total_amount_value = (TextView) rootView
				.findViewById(R.id.text_total_amount_value);
		TextView text_total_amount_value_unit = (TextView) rootView
				.findViewById(R.id.text_total_amount_value_unit);
		TextView text_payment_header = (TextView) rootView
				.findViewById(R.id.text_payment_header);
		TextView text_payment_value = (TextView) rootView
				.findViewById(R.id.text_payment_value);
		TextView text_txdatetime_header = (TextView) rootView
				.findViewById(R.id.text_txdatetime_header);
		TextView text_txdatetime_value = (TextView) rootView
				.findViewById(R.id.text_txdatetime_value);
		TextView text_txid_header = (TextView) rootView
				.findViewById(R.id.text_txid_header);
		TextView text_txid_value = (TextView) rootView
				.findViewById(R.id.text_txid_value);
		TextView text_send_email = (TextView) rootView
				.findViewById(R.id.text_send_email);
		EditText edit_send_email = (EditText) rootView
				.findViewById(R.id.edit_send_email);
		ImageView button_facebook_share = (ImageView) rootView
				.findViewById(R.id.button_facebook_share);
		Button button_ok = (Button) rootView.findViewById(R.id.button_ok);
		// The title gets the header font, the success line gets bold, and the other labels,
		// values, OK button and email field get the normal font.
		ActivityUtil.setFont(context, text_title,
				FontStyle.HEADER);
		ActivityUtil.setFont(context, text_subtitle,
				NORMAL);
		ActivityUtil.setFont(context, text_topup_success,
				FontStyle.BOLD);
		ActivityUtil.setFont(context, text_rabbit_id_header,
				NORMAL);
		ActivityUtil.setFont(context, text_rabbit_id_value,
				NORMAL);
		ActivityUtil.setFont(context, text_topup_header,
				NORMAL);
		ActivityUtil.setFont(context, text_topup_value,
				NORMAL);
		ActivityUtil.setFont(context, text_topup_value_unit,
				NORMAL);
		ActivityUtil.setFont(context, text_fee_header,
				NORMAL);
		ActivityUtil.setFont(context, text_fee_value,
				NORMAL);
		ActivityUtil.setFont(context, text_fee_value_unit,
				NORMAL);
		ActivityUtil.setFont(context, text_total_amount_header,
				NORMAL);
		ActivityUtil.setFont(context, text_total_amount_value,
				NORMAL);
		ActivityUtil.setFont(context,
				text_total_amount_value_unit,
				NORMAL);
		ActivityUtil.setFont(context, text_payment_header,
				NORMAL);
		ActivityUtil.setFont(context, text_payment_value,
				NORMAL);
		ActivityUtil.setFont(context, text_txdatetime_header,
				NORMAL);
		ActivityUtil.setFont(context, text_txdatetime_value,
				NORMAL);
		ActivityUtil.setFont(context, text_txid_header,
				NORMAL);
		ActivityUtil.setFont(context, text_txid_value,
				NORMAL);
		ActivityUtil.setFont(context, button_ok,
				NORMAL);
		ActivityUtil.setFont(context, text_send_email,
				NORMAL);
		ActivityUtil.setFont(context, edit_send_email,
				NORMAL);

		// Without arguments the views keep their layout text and the OK button sends null IDs to
		// the host.
		Bundle bundle = getArguments();
		if (bundle != null) {
			String rabbitId = bundle
					.getString("com.qualenor.extra_rabbit_id");
			// Missing amounts read as 0.0 and display as "0.00".
			float amount = bundle.getFloat("com.qualenor.extra_amount",
					0.0F);
			float fee = bundle.getFloat("com.qualenor.extra_fee", 0.0F);
			float totalAmount = bundle.getFloat(
					"com.qualenor.extra_total_amount", 0.0F);
			String txdatetime = bundle
					.getString("com.qualenor.extra_tx_datetime");
			String email = bundle.getString("com.qualenor.extra_email");
			customerId = bundle
					.getString("com.qualenor.extra_customer_id");
			mobileNo = bundle.getString("com.qualenor.extra_mobile_no");
			txid = bundle.getString("com.qualenor.extra_txid");

			selectedPi = bundle.getString("com.qualenor.extra_selected_pi");

			// Converts "yyyy-MM-dd HH:mm:ss" to "dd/MM/yyyy HH:mm:ss". A null input leaves time at
			// 0, so the epoch is formatted in the local time zone. If parsing fails, the
			// reassignment is skipped and the raw string is displayed.
			try {

				SimpleDateFormat df = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				long time = 0;
				if (txdatetime != null) {
					time = df.parse(txdatetime).getTime();
				}

				Date d = new Date(time);
				df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				txdatetime = df.format(d);
			} catch (ParseException e) {
				// The error is logged and the method continues with the unformatted time string.
				FLog.n("Error: %s", e.toString());
			}

			// Two decimals in the default locale. For example, 50 becomes "50.00" and 1.5 becomes
			// "1.50", and the decimal separator may be a comma in some locales.
			String amountStr = String.format("%.2f", amount);
			String feeStr = String.format("%.2f", fee);
			String totalAmountStr = String.format("%.2f", totalAmount);

			text_rabbit_id_value.setText(rabbitId);
			text_topup_value.setText(amountStr);
			text_fee_value.setText(feeStr);
			text_total_amount_value.setText(totalAmountStr);

			text_txdatetime_value.setText(txdatetime);
			text_txid_value.setText(txid);
			edit_send_email.setText(email);
			text_payment_value.setText(selectedPi);
		}

		// Both listeners route to onClick above.
		button_ok.setOnClickListener(this);
		button_facebook_share.setOnClickListener(this);
		FLog.b("EXIT");
		return rootView;
	}
}
