/*
 * Runs a home screen for a card held on the SIM. In onCreate it checks for a secure-element
 * service, copies launch arguments into default SharedPreferences, and starts background threads
 * that refresh two CSV data files. Building the view connects RabbitSimManager if needed, then
 * reads card type, balance and card ID on worker threads and posts results back to the UI thread.
 * Top-up and history hand bundles to the host's RabbitCallback rather than navigating themselves.
 * customerId and mobileNo are shared state reloaded from preferences on each onResume, and a
 * showing progress dialog acts as a busy flag that makes onResume skip its refresh.
 */
package com.qualenor.screen;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.nfc.NfcManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.sahasbhop.flog.FLog;
import com.brirotec.mpay.R;
import com.brirotec.util.ActivityUtil;
import com.brirotec.util.FilePathResolver;
import com.brirotec.util.WebViewUtil;
import com.qualenor.DeviceUtil;
import com.qualenor.OnRabbitStateChangeListener;
import com.qualenor.RabbitCallback;
import com.qualenor.RabbitSimManager;
import com.qualenor.TopupProgressHelper;
import com.qualenor.exception.QualeNorException;
import com.qualenor.exception.RecoveryLimitException;
import com.qualenor.exception.SimConnectException;

import java.io.File;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.DecimalFormat;

import org.simalliance.openmobileapi.SEService;

import th.co.zaltefen.mpay.DialogHelper;
import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.protocol.ProtocolException;
import th.co.zaltefen.mpay.protocol.RabbitHandsetsFileProtocol;
import th.co.zaltefen.mpay.protocol.RabbitLocationFileProtocol;
import th.co.zaltefen.mpay.ui.ProgressMessageDialog;
import th.co.zaltefen.mpay.ui.WebViewActivity;

public class CustomerHomeFragment extends Fragment implements View.OnClickListener, OnRabbitStateChangeListener {
	/**
	 * Set in onAttach and cleared in onDetach; dialogs use it as their window, while context holds
	 * only the application context.
	 */
	private Activity activity;
	private Context context;
	/**
	 * Created first in onCreate, before the secure-element check, so it is non-null once onCreate
	 * has run; loadKey and recoverCard rely on that and skip a null check.
	 */
	private ProgressMessageDialog progressDialog;
	private View rootView;
	private TextView nfcStatusText;
	private TextView nfcHeader;
	private ImageView nfcStatusImage;
	/**
	 * Stays null when no secure-element service version is found; every card operation returns
	 * early in that case.
	 */
	private RabbitSimManager simManager;
	private RabbitCallback callback;
	private String customerId;
	private String mobileNo;
	/**
	 * Written only by refreshCardId from a worker thread, so it can still be null when startTopup
	 * copies it into the bundle.
	 */
	private String rabbitId;
	/**
	 * Read from the launch arguments; it enables the options menu and makes onCreate reload the
	 * ids from preferences.
	 */
	private boolean debugMode;
	/**
	 * Built in onAttach; receives every top-up state change through onStateChanged and owns a
	 * dialog that is dismissed on card read errors.
	 */
	private TopupProgressHelper stateHandler;

	private void openSettings() {
		Intent intent = new Intent(activity, RabbitSettings.class);
		startActivity(intent);
	}

	/**
	 * Gates top-up on network first, then battery, then non-empty ids, and only then hands control
	 * to the activity through callback.onRestoreState; empty ids end the method without any
	 * message.
	 */
	private void startTopup() {
		// CHECK INTERNET CONNECTION
		if (!WebViewUtil.isNetworkAvailable(context)) {
			FLog.b("No internet connection");
			showConnectionError();
			return;
		}
		// CHECK BATTERY LEVEL
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to 10 when nothing is saved; onCreate stores the argument value only when it is
		// above zero.
		int batteryLimit = prefs.getInt("com.qualenor.pref_battery_level", 10);
		int batteryLevel = WebViewUtil.getBatteryLevel(context);
		FLog.b("Battery current=%d, limit=%d", batteryLevel, batteryLimit);
		// A limit of 0 or less turns the check off. With a limit of 10, a level of 8 shows the
		// error, while a level of 10 passes because 10 > 10 is false.
		if (batteryLimit > 0 && batteryLimit > batteryLevel) {
			showLowBatteryError(batteryLimit);
			return;
		}
		FLog.b("custId: %s, mobile: %s", customerId, mobileNo);
		// These fields come from preferences in onResume, so they hold saved values or the fixed
		// defaults there.
		if (customerId.length() > 0 && mobileNo.length() > 0) {
			Bundle extra = new Bundle();
			extra.putString("com.qualenor.extra_customer_id", customerId);
			extra.putString("com.qualenor.extra_mobile_no", mobileNo);
			extra.putString("com.qualenor.extra_rabbit_id", rabbitId);
			callback.onRestoreState(extra);
		}
	}

	// ----------------------------------------------------------
	// ASYNC TASKS
	// ----------------------------------------------------------
	private void loadHandsetsFile() {
		// Runs on its own thread and does not block onCreate; a non-blank download replaces
		// handsets.csv in the session data directory.
		Thread thread = new Thread() {
			@Override
			public void run() {
				FLog.b("ENTER");
				String dataDir = SessionManager.getInstance().getDataDir();
				String userAgent = null;
				try {
					FLog.b("Downloading..");
					userAgent = RabbitHandsetsFileProtocol.getRabbitHandsetsFile(context);
					// A null or whitespace-only response leaves any existing file untouched rather
					// than writing an empty one.
					if (userAgent != null && userAgent.trim().length() > 0) {
						FilePathResolver.writeFile(context, dataDir, "handsets.csv", new StringReader(userAgent));
						File file = new File(dataDir, "handsets.csv");
						FLog.b("Downloaded: %d bytes", (file.exists() ? file.length() : 0L));
					}
				} catch (ProtocolException ex) {
					// Only ProtocolException is caught here; the finally block below runs in
					// either case.
					FLog.n("Error: %s", ex.toString());
				} finally {
					// Fall back to the bundled copy when nothing was downloaded
					File file = new File(dataDir, "handsets.csv");
					// The raw copy is written only when no file exists at all, so an earlier
					// downloaded file survives a failed download and is never replaced by the
					// bundled one.
					if (!file.exists()) {
						FLog.b("Create file from RAW");
						Resources resources = context.getResources();
						InputStreamReader in = new InputStreamReader(resources.openRawResource(R.raw.handsets));
						FilePathResolver.writeFile(context, dataDir, "handsets.csv", in);
					}
				}
				FLog.b("EXIT");
			}
		};
		thread.start();
	}

	private void loadLocationFile() {
		// Same download-then-fallback pattern as loadHandsetsFile, for location.csv and
		// R.raw.location; the two threads run at the same time on separate files.
		Thread thread = new Thread() {
			@Override
			public void run() {
				FLog.b("ENTER");
				String dataDir = SessionManager.getInstance().getDataDir();
				String userAgent = null;
				try {
					FLog.b("Downloading..");
					userAgent = RabbitLocationFileProtocol.getRabbitLocationFile(context);
					if (userAgent != null && userAgent.trim().length() > 0) {
						FilePathResolver.writeFile(context, dataDir, "location.csv", new StringReader(userAgent));
						File txt = new File(dataDir, "location.csv");
						FLog.b("Downloaded: %d bytes", (txt.exists() ? txt.length() : 0L));
					}
				} catch (ProtocolException ex) {
					FLog.n("Error: %s", ex.toString());
				} finally {
					// Fall back to the bundled copy when nothing was downloaded
					File file = new File(dataDir, "location.csv");
					if (!file.exists()) {
						FLog.b("Create file from RAW");
						Resources resources = context.getResources();
						InputStreamReader in = new InputStreamReader(resources.openRawResource(R.raw.location));
						FilePathResolver.writeFile(context, dataDir, "location.csv", in);
					}
				}
				FLog.b("EXIT");
			}
		};
		thread.start();
	}

	// ----------------------------------------------------------
	// ERROR FUNCTIONS
	// ----------------------------------------------------------
	private void showLowBatteryError(float batteryLimit) {
		// The limit is cast to int so the message shows a whole number, e.g. 10 rather than 10.0.
		DialogHelper.createAlertDialog(activity, String.format(context.getString(R.string.error_rabbit_low_battery), (int) batteryLimit)).show();
	}

	private void showConnectionError() {
		DialogHelper.createAlertDialog(activity, context.getString(R.string.error_rabbit_topup_connection_failed)).show();
	}

	private void showDeviceNotSupportedError() {
		// Called from onCreate on the UI thread, so unlike the helpers below it does not check
		// whether the activity is finishing.
		DialogHelper.createAlertDialogWithListener(activity, context.getString(R.string.error_rabbit_device_not_support), createDismissListener()).show();
	}

	private void showRecoveryLimitError() {
		// The local getActivity() result only guards against a detached or finishing host, since
		// these helpers run from runnables posted after background work; the field still supplies
		// the dialog's window.
		Activity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			DialogHelper.createAlertDialogWithListener(this.activity, context.getString(R.string.error_rabbit_recovery_limit), createDismissListener()).show();
		}
	}

	private void showNotSupportedError() {
		Activity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			DialogHelper.createAlertDialogWithListener(this.activity, context.getString(R.string.error_rabbit_device_not_support), createDismissListener()).show();
		}
	}

	private void showUnknownError() {
		Activity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			DialogHelper.createAlertDialogWithListener(this.activity, context.getString(R.string.error_rabbit_unknown_error), createDismissListener()).show();
		}
	}

	/**
	 * Resolves the card ID off the UI thread and shows it; it is called at the end of
	 * updateCardInfo's UI runnable, so the ID is fetched after type and balance are displayed.
	 */
	private void refreshCardId() {
		if (simManager == null) {
			FLog.b("EXIT (No SimManager)");
			return;
		}
		Thread thread = new Thread() {
			@Override
			public void run() {
				FLog.b("ENTER");
				try {
					// Passing this fragment as the listener routes any state changes during
					// resolution to onStateChanged.
					String cardId = simManager.resolveCardId(customerId, mobileNo, CustomerHomeFragment.this);
					FLog.b("cardId13: %s", cardId);
					// A null result leaves the "--" placeholder set in onCreateView.
					if (cardId != null) {
						rabbitId = cardId;
						ActivityUtil.runOnUiThread(CustomerHomeFragment.this, new Runnable() {
							@Override
							public void run() {
								TextView rabbitIdText = (TextView) rootView.findViewById(R.id.text_rabbit_id);
								rabbitIdText.setText(rabbitId);
							}
						});
					}
				} catch (final QualeNorException exception) {
					FLog.m("Error", exception);
					ActivityUtil.runOnUiThread(CustomerHomeFragment.this, new Runnable() {
						@Override
						public void run() {
							// SimConnectException maps to the not-supported message and any other
							// QualeNorException to the unknown one; both dialogs end through
							// createDismissListener.
							if (exception instanceof SimConnectException) {
								FLog.n("API is not compatible");
								showNotSupportedError();
							} else {
								FLog.n("Unknown error");
								showUnknownError();
							}
						}
					});
				}
				FLog.b("EXIT");
			}
		};
		thread.start();
	}

	/**
	 * Runs waitForCardId, readCardType and readBalance in sequence on one worker thread, so type
	 * and balance are read only after the ID wait returns; any QualeNorException skips all UI
	 * updates.
	 */
	private void updateCardInfo() {
		if (simManager == null) {
			FLog.b("EXIT (No SimManager)");
			return;
		}
		Thread thread = new Thread() {
			@Override
			public void run() {
				FLog.b("ENTER");
				try {
					FLog.b("Check card ID for auto-recovery or auto-loadkey");
					String cardId = simManager.waitForCardId(customerId, mobileNo, CustomerHomeFragment.this);
					FLog.b("Card ID: %s", cardId);
					final RabbitSimManager.CardType cardType = simManager.readCardType();
					final float balance = simManager.readBalance();
					// The trailing "0.00" forces two decimals and a leading zero: 1234.5 becomes
					// "1,234.50" and 0.5 becomes "0.50".
					final String balanceStr = new DecimalFormat("###,###,##0.00").format(balance);
					ActivityUtil.runOnUiThread(CustomerHomeFragment.this, new Runnable() {
						@Override
						public void run() {
							FLog.b("ENTER");
							TextView typeText = (TextView) rootView.findViewById(R.id.text_rabbit_card_type);
							// Only ADULT and STUDENT get a coloured label; any other type hides
							// the view.
							switch (cardType) {
								case ADULT:
									typeText.setText(context.getString(R.string.rabbit_info_card_type_adult));
									typeText.setTextColor(context.getResources().getColor(R.color.card_type_adult));
									typeText.setVisibility(View.VISIBLE);
									break;
								case STUDENT:
									typeText.setText(context.getString(R.string.rabbit_info_card_type_student));
									typeText.setTextColor(context.getResources().getColor(R.color.card_type_student));
									typeText.setVisibility(View.VISIBLE);
									break;
								default:
									typeText.setVisibility(View.GONE);
									break;
							}
							TextView balanceText = (TextView) rootView.findViewById(R.id.text_balance);
							balanceText.setText(balanceStr);

							// Chained here so the card ID lookup starts only after a successful
							// read.
							refreshCardId();
						}
					});
				} catch (final QualeNorException exception) {
					FLog.m("Error", exception);
					ActivityUtil.runOnUiThread(CustomerHomeFragment.this, new Runnable() {
						@Override
						public void run() {
							// Both the progress dialog and the top-up state dialog are closed
							// first, so the error dialog is not left behind them.
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							if (stateHandler != null) {
								stateHandler.dismissDialog();
							}
							if (exception instanceof SimConnectException) {
								FLog.n("API is not compatible");
								showNotSupportedError();
							} else if (exception instanceof RecoveryLimitException) {
								FLog.n("Recovery limit is reached");
								showRecoveryLimitError();
							} else {
								FLog.n("Unknown error");
								showUnknownError();
							}
						}
					});
				}
				FLog.b("EXIT");
			}
		};
		thread.start();
	}

	/**
	 * Reached only from the debug menu. The activity is marked as processing and the progress
	 * dialog is shown before the thread starts, which also makes onResume skip its refresh until
	 * the work ends.
	 */
	private void loadKey() {
		if (simManager == null) {
			FLog.b("EXIT (No SimManager)");
			return;
		}
		if (!WebViewUtil.isNetworkAvailable(context)) {
			showConnectionError();
			return;
		}
		WebViewUtil.setProcessing(this.activity, true);
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
		FLog.b("Start thread");
		Thread thread = new Thread() {
			@Override
			public void run() {
				String errorMessage = null;
				try {
					FLog.b("Begin load key");
					simManager.loadKey(customerId, mobileNo, CustomerHomeFragment.this);
				} catch (Exception ex) {
					FLog.m("Error", ex);
					errorMessage = (ex != null ? ex.toString() : null);
				}
				final String message = errorMessage;
				ActivityUtil.runOnUiThread(CustomerHomeFragment.this, new Runnable() {
					@Override
					public void run() {
						// Dismissal and clearing the processing flag happen before either branch,
						// so the screen is unlocked whether the next step is a reload or an error.
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						WebViewUtil.setProcessing(CustomerHomeFragment.this.activity, false);
						if (message == null) {
							FLog.b("Update card info");
							updateCardInfo();
						} else {
							FLog.b("Notify unknown error");
							showUnknownError();
						}
						FLog.b("EXIT");
					}
				});
			}
		};
		thread.start();
	}

	/**
	 * Like loadKey, but the ids are read from preferences at call time rather than from the fields
	 * and captured as final locals for the thread, falling back to fixed defaults when unset.
	 */
	private void recoverCard() {
		if (simManager == null) {
			FLog.b("EXIT (No SimManager)");
			return;
		}
		if (!WebViewUtil.isNetworkAvailable(context)) {
			showConnectionError();
			FLog.b("EXIT (No Internet)");
			return;
		}
		WebViewUtil.setProcessing(this.activity, true);
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
		SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(context);
		final String savedCustomerId = sh.getString("com.qualenor.pref_customer_id", "100000000000000");
		final String savedMobileNo = sh.getString("com.qualenor.pref_mobile_number", "0800000000");
		FLog.b("Start thread");
		Thread t1 = new Thread() {
			@Override
			public void run() {
				String errorMessage = null;
				try {
					FLog.b("Begin recovery");
					simManager.recoverTopup(savedCustomerId, savedMobileNo, CustomerHomeFragment.this);
				} catch (Exception ex) {
					FLog.m("Error", ex);
					errorMessage = (ex != null ? ex.toString() : null);
				}
				final String message = errorMessage;
				ActivityUtil.runOnUiThread(CustomerHomeFragment.this, new Runnable() {
					@Override
					public void run() {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						WebViewUtil.setProcessing(CustomerHomeFragment.this.activity, false);
						if (message == null) {
							updateCardInfo();
						} else {
							showUnknownError();
						}
					}
				});
				// Logged once the runnable is posted, not after it has run on the UI thread.
				FLog.b("EXIT");
			}
		};
		t1.start();
	}

	// ----------------------------------------------------------
	// HELPER FUNCTIONS
	// ----------------------------------------------------------
	private DialogInterface.OnClickListener createDismissListener() {
		// Every error dialog built with this listener dismisses itself and then calls
		// callback.onDestroy2, so acknowledging any error hands control back to the activity.
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				callback.onDestroy2();
			}
		};
	}

	private ProgressMessageDialog createProgressDialog() {
		ProgressMessageDialog dialog = new ProgressMessageDialog(activity);
		String message = context.getString(R.string.message_progress);
		dialog.setMessage(message);
		// Not cancelable, so the back key cannot close it while a worker thread is still running;
		// this keeps the isShowing busy check in onResume accurate.
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * Unlike startTopup, it does no network, battery or empty-id checks and does not pass
	 * rabbitId.
	 */
	private void openHistory() {
		Bundle extras = new Bundle();
		extras.putString("com.qualenor.extra_customer_id", customerId);
		extras.putString("com.qualenor.extra_mobile_no", mobileNo);
		callback.onSaveState(extras);
	}

	/**
	 * Called by RabbitSimManager operations that received this fragment as their listener,
	 * possibly from a worker thread; the state is passed on to stateHandler together with this
	 * fragment.
	 */
	@Override
	public void onStateChanged(OnRabbitStateChangeListener.TopupState state) {
		stateHandler.updateState(state, this);
	}

	/**
	 * Runs before onCreate, so context and stateHandler exist by then; a host that does not
	 * implement RabbitCallback makes the cast throw ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		this.context = activity.getApplicationContext();
		this.stateHandler = new TopupProgressHelper(activity);
		try {
			callback = (RabbitCallback) activity;
		} catch (ClassCastException ex) {
			throw new ClassCastException();
		}
	}

	/**
	 * The order matters: the progress dialog is built before the secure-element check, and an
	 * early return there leaves simManager null and skips the file loads.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		FLog.b("ENTER");
		super.onCreate(savedInstanceState);
		this.progressDialog = createProgressDialog();
		// CHECK SMARTCARD API ENABLED
		String version = DeviceUtil.getSeServiceVersion(context);
		// A null or blank version string counts as no secure-element support.
		if (version == null || version.trim().length() == 0) {
			showDeviceNotSupportedError();
			FLog.b("EXIT (No OMA)");
			return;
		}
		FLog.b("Smart Card API found");
		simManager = RabbitSimManager.getInstance(context);
		Bundle extra = getArguments();
		if (extra != null) {
			FLog.b("Get values from arguments");
			customerId = extra.getString("com.qualenor.extra_customer_id");
			mobileNo = extra.getString("com.qualenor.extra_mobile_no");
			debugMode = extra.getBoolean("com.qualenor.extra_rabbit_debug", false);
			// Defaults to 10; values of 0 or less are not stored, so the saved limit keeps its
			// earlier value.
			int batteryLevel = extra.getInt("com.qualenor.extra_battery_level", 10);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			// Null extras do not overwrite saved values; apply updates the in-memory preferences
			// at once, so later reads in onCreate and onResume see the new values.
			if (customerId != null) {
				editor.putString("com.qualenor.pref_customer_id", customerId);
			}
			if (mobileNo != null) {
				editor.putString("com.qualenor.pref_mobile_number", mobileNo);
			}
			if (batteryLevel > 0) {
				editor.putInt("com.qualenor.pref_battery_level", batteryLevel);
			}
			editor.apply();
		}

		// HANDSETS CSV FILE
		FLog.b("Load Rabbit handsets file");
		// Both loads start without waiting for each other or for the arguments to be used.
		loadHandsetsFile();
		// LOCATION CSV FILE
		FLog.b("Load Rabbit location file");
		loadLocationFile();
		// In debug mode the fields are reloaded from preferences, giving the argument values if
		// they were passed, otherwise earlier saved values or the defaults.
		if (debugMode) {
			FLog.b("Get values from SharedPreferences");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			customerId = prefs.getString("com.qualenor.pref_customer_id", "100000000000000");
			FLog.b("Update Customer ID: %s", customerId);
			mobileNo = prefs.getString("com.qualenor.pref_mobile_number", "0800000000");
			setHasOptionsMenu(true);
		}
		FLog.b("EXIT");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// setHasOptionsMenu is called only in debug mode, so outside it this callback adds
		// nothing.
		if (debugMode) {
			inflater.inflate(R.menu.menu_rabbit_main, menu);
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FLog.b("ENTER");
		SessionManager.getInstance().applySavedLanguage(getActivity());
		this.rootView = inflater.inflate(R.layout.activity_rabbit_main, container, false);
		// Apply layout fonts
		DeviceUtil.applyFonts(context, rootView);
		{
			TextView menuText = (TextView) rootView.findViewById(R.id.text_menu_topup);
			ActivityUtil.setFont(context, menuText, ActivityUtil.FontStyle.NORMAL);
			menuText = (TextView) rootView.findViewById(R.id.text_menu_history);
			ActivityUtil.setFont(context, menuText, ActivityUtil.FontStyle.NORMAL);
			menuText = (TextView) rootView.findViewById(R.id.text_menu_promotion);
			ActivityUtil.setFont(context, menuText, ActivityUtil.FontStyle.NORMAL);
			menuText = (TextView) rootView.findViewById(R.id.text_menu_carrot);
			ActivityUtil.setFont(context, menuText, ActivityUtil.FontStyle.NORMAL);
		}
		nfcStatusText = (TextView) rootView.findViewById(R.id.text_nfc_status);
		nfcHeader = (TextView) rootView.findViewById(R.id.text_nfc_header);

		boolean nfcAvailable = false;
		// NFC counts as available only when the device has it and the default adapter is enabled.
		if (DeviceUtil.hasNfc(context)) {
			NfcManager nfc = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
			if (nfc.getDefaultAdapter().isEnabled())
				nfcAvailable = true;
		}
		rootView.findViewById(R.id.layout_button_nfc).setOnClickListener(this);
		nfcStatusImage = (ImageView) rootView.findViewById(R.id.image_nfc_status);
		nfcStatusImage.setImageResource(nfcAvailable ? R.drawable.rabbit_nfc_active
				: R.drawable.rabbit_nfc_inactive);
		// History
		rootView.findViewById(R.id.button_history).setOnClickListener(this);
		// Top-up
		rootView.findViewById(R.id.button_topup).setOnClickListener(this);
		// Promotion
		rootView.findViewById(R.id.button_promotion).setOnClickListener(this);
		// Carrot Rewards
		rootView.findViewById(R.id.button_carrot).setOnClickListener(this);
		TextView typeView = (TextView) rootView.findViewById(R.id.text_rabbit_card_type);
		typeView.setVisibility(View.GONE);
		TextView idView = (TextView) rootView.findViewById(R.id.text_rabbit_id);
		// Placeholders stay until the worker threads post real values; on any read failure they
		// remain.
		idView.setText("--");
		TextView balanceValue = (TextView) rootView.findViewById(R.id.text_balance);
		balanceValue.setText("--");
		// With no simManager, from a failed secure-element check, no card data is ever requested
		// and the placeholders remain.
		if (simManager != null) {
			if (simManager.isConnected()) {
				FLog.b("Update card information");
				updateCardInfo();
			} else {
				FLog.b("Start SE service");
				// When not yet connected, the read is deferred to the connection callback and
				// posted to the UI thread, because updateCardInfo touches views from its UI
				// runnable.
				simManager.connect(new SEService.CallBack() {
					@Override
					public void serviceConnected(SEService service) {
						// Service not ready
						if (service == null) {
							return;
						}
						ActivityUtil.runOnUiThread(CustomerHomeFragment.this, new Runnable() {
							@Override
							public void run() {
								FLog.b("Update card information");
								updateCardInfo();
							}
						});
					}
				});
			}
		}
		FLog.b("EXIT");
		return rootView;
	}

	@Override
	public void onResume() {
		FLog.b("ENTER");
		super.onResume();
		// While loadKey or recoverCard is running, the NFC indicator and ids are left as they are
		// so the running task is not disturbed.
		if (progressDialog != null && progressDialog.isShowing()) {
			FLog.b("EXIT (Avoid double the tasks)");
			return;
		}

		boolean nfcAvailable = false;
		// Rechecked on every resume because the user may change NFC in system settings through the
		// NFC button.
		if (DeviceUtil.hasNfc(context)) {
			NfcManager nfc = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
			if (nfc.getDefaultAdapter().isEnabled()) {
				nfcAvailable = true;
			}
		}
		if (nfcAvailable) {
			nfcStatusImage.setImageResource(R.drawable.rabbit_nfc_active);
			nfcStatusText.setText(R.string.on);
			nfcHeader.setTextColor(getResources().getColor(R.color.text_common));
		} else {
			nfcStatusImage.setImageResource(R.drawable.rabbit_nfc_inactive);
			nfcStatusText.setText(R.string.off);
			nfcHeader.setTextColor(getResources().getColor(R.color.text_nfc_off));
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The ids are reloaded on each resume, so any change saved to these keys while the
		// fragment was paused is picked up.
		customerId = prefs.getString("com.qualenor.pref_customer_id", "100000000000000");
		FLog.b("Update Customer ID: %s", customerId);
		mobileNo = prefs.getString("com.qualenor.pref_mobile_number", "0800000000");
		FLog.b("Update Mobile Number: %s", mobileNo);
		FLog.b("EXIT");
	}

	@Override
	public void onDestroy() {
		FLog.b("ENTER");
		super.onDestroy();
		FLog.b("EXIT");
	}

	@Override
	public void onDetach() {
		// Posted error helpers check getActivity() before using the field, since it may already be
		// cleared here.
		activity = null;
		super.onDetach();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// These items exist only when debugMode inflated the menu.
		switch (item.getItemId()) {
			case R.id.menu_rabbit_settings:
				openSettings();
				return true;
			case R.id.menu_rabbit_load_key:
				loadKey();
				return true;
			case R.id.menu_rabbit_recovery:
				recoverCard();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.layout_button_nfc:
				DeviceUtil.openNfcSettings(context);
				break;
			case R.id.button_topup:
				startTopup();
				break;
			case R.id.button_history:
				openHistory();
				break;
			// The URL is the session platform base followed by a fixed path, opened in
			// WebViewActivity with a localized title.
			case R.id.button_promotion: {
				Intent intent = new Intent(activity, WebViewActivity.class);
				String url = SessionManager.getInstance().getPlatform() + "/promotion/rabbit";
				intent.putExtra("th.co.zaltefen.mpay.extra_title", getString(R.string.rabbit_subtitle_promotion));
				intent.putExtra("th.co.zaltefen.mpay.extra_url", url);
				startActivity(intent);
				break;
			}
			case R.id.button_carrot:
				// Opens another installed app by its package name instead of showing content in
				// this screen.
				WebViewUtil.launchApp(context, "th.co.carrotrewards");
				break;
		}
	}
}
