/*
 * Screen shown after registration. It marks the session as registered, reads the stored customer
 * id and mobile number, and closes at once if either is missing. Otherwise it styles every label,
 * routes all buttons and service links to one ButtonClickListener, shows a non-cancelable loading
 * dialog and starts a SessionCheckTask. The back key asks for exit confirmation through an
 * ExitConfirmListener, and logout resets the shared SessionManager before handing over to
 * LogoutActivity.
 */
package th.co.zaltefen.mpay.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brirotec.mpay.R;
import com.brirotec.util.ActivityUtil;
import com.brirotec.util.ActivityUtil.FontStyle;
import com.github.sahasbhop.flog.FLog;

import th.co.zaltefen.mpay.DialogHelper;
import th.co.zaltefen.mpay.SessionManager;

public class RegisterSuccessActivity extends AppCompatActivity {

	/**
	 * Loaded from default shared preferences in onCreate; both must be non-null for the screen to
	 * stay open.
	 */
	String customerId;
	String mobileNumber;
	private SharedPreferences pref;
	ProgressMessageDialog loadingDialog;
	Dialog progressDialog;
	/**
	 * Hidden and empty until showSubtitle fills it in.
	 */
	private TextView subtitleView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		FLog.debug("ENTER");
		super.onCreate(savedInstanceState);
		// The session is marked registered before the stored data is checked, so this happens even
		// when the screen then closes for missing values.
		SessionManager.getInstance().setAnonymous(false);
		setContentView(R.layout.activity_register_success);
		//-- Action bar
		String title = getString(R.string.registration_success_title);
		SpannableString styledTitle = ActivityUtil.styleText(getApplicationContext(), FontStyle.NORMAL, title);
		getSupportActionBar().setTitle(styledTitle);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		customerId = pref.getString("th.co.zaltefen.mpay.pref_customer_id", null);
		mobileNumber = pref.getString("th.co.zaltefen.mpay.pref_mobile_number", null);
		FLog.debug("mCustomerId: %s", customerId);
		FLog.debug("mMobileNumber: %s", mobileNumber);
		if (customerId != null && mobileNumber != null) {
			Context context = getApplicationContext();
			View.OnClickListener clickListener = createClickListener();
			subtitleView = (TextView) findViewById(R.id.textViewSubTitle);
			subtitleView.setText("");
			subtitleView.setVisibility(View.GONE);
			
			//-- Views
			TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
			TextView textViewTopupInvite = (TextView) findViewById(R.id.textViewTopupInvite);
			TextView textViewEditProfile = (TextView) findViewById(R.id.textViewEditProfile);
			TextView textViewTitleNewService = (TextView) findViewById(R.id.textViewTitleNewService);
			TextView textViewServiceMasterCard = (TextView) findViewById(R.id.textViewServiceMasterCard);
			TextView textViewServiceRabbit = (TextView) findViewById(R.id.textViewServiceRabbit);
			TextView textViewServiceCimbt = (TextView) findViewById(R.id.textViewServiceCimbt);
			TextView textViewButtonEnterApp = (TextView) findViewById(R.id.textViewButtonEnterApp);
			TextView textViewButtonHowtoTopup = (TextView) findViewById(R.id.textViewButtonHowtoTopup);
			TextView textViewButtonEditProfile = (TextView) findViewById(R.id.textViewButtonEditProfile);
			// Fonts
			ActivityUtil.applyFont(context, textViewTitle, FontStyle.HEADER);
			ActivityUtil.applyFont(context, subtitleView, FontStyle.BOLD);
			ActivityUtil.applyFont(context, textViewTopupInvite, FontStyle.NORMAL);
			ActivityUtil.applyFont(context, textViewEditProfile, FontStyle.NORMAL);
			ActivityUtil.applyFont(context, textViewTitleNewService, FontStyle.HEADER);
			ActivityUtil.applyFont(context, textViewServiceMasterCard, FontStyle.NORMAL);
			ActivityUtil.applyFont(context, textViewServiceRabbit, FontStyle.NORMAL);
			ActivityUtil.applyFont(context, textViewServiceCimbt, FontStyle.NORMAL);
			ActivityUtil.applyFont(context, textViewButtonEnterApp, FontStyle.NORMAL);
			ActivityUtil.applyFont(context, textViewButtonHowtoTopup, FontStyle.NORMAL);
			ActivityUtil.applyFont(context, textViewButtonEditProfile, FontStyle.NORMAL);
			//-- Listeners
			findViewById(R.id.buttonEnterApp).setOnClickListener(clickListener);
			findViewById(R.id.buttonHowtoTopup).setOnClickListener(clickListener);
			findViewById(R.id.buttonEditProfile).setOnClickListener(clickListener);
			textViewServiceMasterCard.setOnClickListener(clickListener);
			textViewServiceRabbit.setOnClickListener(clickListener);
			textViewServiceCimbt.setOnClickListener(clickListener);
			findViewById(R.id.imageViewServiceMasterCard).setOnClickListener(clickListener);
			findViewById(R.id.imageViewServiceRabbit).setOnClickListener(clickListener);
			findViewById(R.id.imageViewServiceCimbt).setOnClickListener(clickListener);
			// setCancelable(false) stops the back key and outside touches from dismissing the
			// dialog on their own. Key events while it shows go to a BackKeyListener instead.
			loadingDialog = new ProgressMessageDialog(this);
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(false);
			loadingDialog.setOnKeyListener(new BackKeyListener(this));
			loadingDialog.show();
			// The check starts only after the dialog is visible, so the screen stays blocked until
			// something dismisses the dialog.
			startSessionCheck();
			FLog.debug("EXIT");
		}
		else {
			FLog.debug("EXIT (No Session)");
			finish();
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the down action of back triggers the confirm dialog. The event is consumed here
        // so the activity stays open until the user confirms.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
        	confirmExit();
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	private void startSessionCheck() {
		new SessionCheckTask(this).start();
	}

	/**
	 * Builds name title, first name, linking text and mobile number, separated by spaces, plus an
	 * optional suffix. With title T, name F, text S, number M and suffix X the result is "T F S M
	 * X". An empty title drops its trailing space ("F S M X"), a null name becomes empty ("T  S M
	 * X"), and a blank suffix is left out.
	 */
	void showSubtitle(String firstName) {
		if (firstName == null) firstName = "";
		StringBuilder b = new StringBuilder(getString(R.string.name_title));
		if (b.length() > 0) {
			b.append(" ");
		}
		b.append(firstName).append(" ");
		b.append(getString(R.string.registration_success_subtitle_after_user_firstname)).append(" ");
		b.append(mobileNumber);
		String subtitleSuffix = getString(R.string.registration_success_subtitle_suffix);
		if (subtitleSuffix != null && subtitleSuffix.trim().length() > 0) {
			b.append(" ").append(subtitleSuffix);
		}
		subtitleView.setText(b.toString());
		subtitleView.setVisibility(View.VISIBLE);
	}
	
	private View.OnClickListener createClickListener() {
		return new ButtonClickListener(this);
	}
	
	private void confirmExit() {
		DialogHelper.showDialogByResId(this, R.string.message_confirm_exit, new ExitConfirmListener(this)).show();
	}

	final void logout() {
		Intent intent = new Intent(this, LogoutActivity.class);
		resetSessionAndStart(intent);
	}
	
	/**
	 * Synchronized on the activity and guarded by isFinishing(). Once one call has started the
	 * next screen and finished this one, a later call does nothing, so the session is not reset
	 * again and no second activity is started.
	 */
	private synchronized void resetSessionAndStart(Intent intent) {
		if (!isFinishing()) {
			FLog.debug("Reset session");
			SessionManager session = SessionManager.getInstance();
			session.clearUserPreferences();
			FLog.debug("startActivity: %s", intent);
			startActivity(intent);
			FLog.debug("finish()");
			finish();
		}
	}
}
