/*
 * Lets the user pick a top-up amount from the topup_values string array and asks the SIM manager
 * for a top-up quote. It then passes the server's amount, fee, total, session id and instrument
 * list through navigator.onResume2, under the keys TopupConfirmFragment reads. Before sending it
 * needs READ_PHONE_STATE: if that permission is missing it requests it with code 101 and resends
 * only when no result is a denial. The request runs on a worker thread. Results and errors are
 * posted to the UI thread, where an error becomes either DialogHelper's educate dialog or a
 * message dialog that returns to the customer screen.
 */
package com.qualenor.screen;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.sahasbhop.flog.FLog;
import com.brirotec.mpay.R;
import com.brirotec.util.ActivityUtil;
import com.brirotec.util.WebViewUtil;
import com.qualenor.DeviceUtil;
import com.qualenor.RabbitCallback;
import com.qualenor.RabbitSimManager;
import com.qualenor.exception.BadResultException;
import com.qualenor.exception.RecoveryLimitException;
import com.qualenor.exception.ServerException;
import com.qualenor.exception.TopupExceedLimitException;
import com.qualenor.struct.ServerResponse;
import th.co.zaltefen.mpay.DialogHelper;
import th.co.zaltefen.mpay.SessionManager;
import th.co.zaltefen.mpay.ui.ProgressMessageDialog;

import java.io.IOException;
import java.util.ArrayList;

import org.simalliance.openmobileapi.SEService;

public class TopupRequestFragment extends Fragment implements SEService.CallBack, View.OnClickListener {

    private Context appContext;
    private Activity activity;

    private View rootView;

    private RabbitSimManager simManager;
    /**
     * Non-cancelable; it is also dismissed in onStop.
     */
    private ProgressMessageDialog progressDialog;

    /**
     * Its entries are strings from R.array.topup_values and are parsed as int when the request is
     * sent.
     */
    private Spinner amountSpinner;

    private RabbitCallback navigator;

    private String customerId;
    private String mobileNo;
    /**
     * Only passed through to the next screen, so it may still be null there.
     */
    private String rabbitId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	FLog.b("ENTER");

    	SessionManager.getInstance().applySavedLanguage(getActivity());

        rootView = inflater.inflate(R.layout.activity_rabbit_topup_request, container, false);
        progressDialog = new ProgressMessageDialog(activity);
        progressDialog.setMessage(appContext.getString(R.string.message_progress));
        progressDialog.setCancelable(false);
        
        // Arguments are optional here; without them the ids stay null and are logged and forwarded
        // as null.
        Bundle arguments = getArguments();
        if(arguments != null) {
        	customerId = arguments.getString("com.qualenor.extra_customer_id");
            mobileNo = arguments.getString("com.qualenor.extra_mobile_no");
            rabbitId = arguments.getString("com.qualenor.extra_rabbit_id");
        }

        FLog.b("cusId: %s, mobile: %s", customerId, mobileNo);

        TextView headerText = (TextView)rootView.findViewById(R.id.text_title);
        ActivityUtil.setFont(appContext, headerText, ActivityUtil.FontStyle.HEADER);
        TextView subtitleText = (TextView)rootView.findViewById(R.id.text_subtitle);
        ActivityUtil.setFont(appContext, subtitleText, ActivityUtil.FontStyle.NORMAL);
        TextView amountText = (TextView)rootView.findViewById(R.id.text_amount);
        ActivityUtil.setFont(appContext, amountText, ActivityUtil.FontStyle.NORMAL);
        TextView topupWarnText = (TextView)rootView.findViewById(R.id.text_topup_warn);
        ActivityUtil.setFont(appContext, topupWarnText, ActivityUtil.FontStyle.NORMAL);

        // === Draw Topup List
        String [] mAmountsList = appContext.getResources().getStringArray(R.array.topup_values);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(appContext, R.layout.layout_spinner_text, mAmountsList);
        adapter.setDropDownViewResource(R.layout.layout_dialog_list_item_right);

        amountSpinner = (Spinner)rootView.findViewById(R.id.spinner_topup_amount);
        amountSpinner.setAdapter(adapter);

        // Only the OK button gets a listener in this fragment.
        rootView.findViewById(R.id.button_ok).setOnClickListener(this);

        FLog.b("EXIT");
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        if (activity instanceof RabbitCallback) {
            navigator = (RabbitCallback) activity;
        } else {
            // The host must implement RabbitCallback; any other host fails here.
            throw new ClassCastException();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        simManager = RabbitSimManager.getInstance(appContext);
        // Connects only when not already connected; serviceConnected is empty.
        if (!simManager.isConnected()) {
            simManager.connect(this);
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
        case R.id.button_ok :
        	// Sends only when DeviceUtil.fetchBalance returns a value above zero.
        	if(DeviceUtil.fetchBalance(appContext, navigator) > 0) {
        		sendTopupRequest();
        	}
            break;
        }
    }

    private void returnToCustomerScreen() {
    	FLog.b("ENTER");

        Bundle data = new Bundle();
        data.putString("com.qualenor.extra_customer_id", customerId);
        data.putString("com.qualenor.extra_mobile_no", mobileNo);
        // Carries only the customer id and mobile number back through navigator.onStart.
        navigator.onStart(data);
    }

    private void sendTopupRequest() {
    	FLog.b("ENTER");

    	// When a permission request was just started, sending stops here; the retry comes from
    	// onRequestPermissionsResult.
    	if(requestPhonePermission()) {
    		return;
    	}

    	WebViewUtil.setBusy(activity, true);
        if(!progressDialog.isShowing()) {
        	progressDialog.show();
        }

        new Thread() {

            @Override
            public void run() {
                try {
                    // Each entry must be an integer string: "500" gives 500, while "500.00" throws
                    // NumberFormatException, which the catch shows as the unknown-error message.
                    int amount = Integer.parseInt(amountSpinner.getSelectedItem().toString());

                    FLog.b("custId: %s, mobile: %s", customerId, mobileNo);

                    FLog.b("Sending..");
                    // A failure here, such as an exceeded limit, a server error or an IOException,
                    // skips the parsing and goes to the catch.
                    final ServerResponse topupResponse = simManager.topup(amount, customerId, mobileNo);
                    // The server returns amounts as strings. They are parsed here so that a null or
                    // non-numeric value lands in the error branch below.
                    final float parsedAmount = Float.parseFloat(topupResponse.data.productAmount);
                    final float parsedFee = Float.parseFloat(topupResponse.data.incCustomerFee);
                    final float parsedTotalAmount = Float.parseFloat(topupResponse.data.totalAmount);
                    ActivityUtil.runOnUiThread(TopupRequestFragment.this, new Runnable() {

                        @Override
                        public void run() {
                            if(progressDialog.isShowing()) {
                            	progressDialog.dismiss();
                            }

                            WebViewUtil.setBusy(activity, false);
                            float amount = 0;
                            float fee = 0;
                            float totalAmount = 0;
                            
                            // The amounts were already parsed on the worker thread.
                            amount = parsedAmount;
                            fee = parsedFee;
                            totalAmount = parsedTotalAmount;
                            
                    		Bundle data = new Bundle();
    			            data.putFloat("com.qualenor.extra_amount", amount);
    			            data.putFloat("com.qualenor.extra_fee", fee);
    			            data.putFloat("com.qualenor.extra_total_amount", totalAmount);
    						data.putString("com.qualenor.extra_customer_id", customerId);
    						data.putString("com.qualenor.extra_mobile_no", mobileNo);
    						data.putString("com.qualenor.extra_rabbit_id", rabbitId);
    						data.putString("com.qualenor.extra_session_id", topupResponse.data.sessionId);
    						// Stored as a Serializable; the confirm fragment casts it back to an
    						// ArrayList of struct_pi and falls back to a single default instrument
    						// when it is null.
    						data.putSerializable("com.qualenor.extra_pi_list", topupResponse.data.piList);
    						navigator.onResume2(data);
                        }
                    });
                } catch (final Exception e) {
                    FLog.m("Error", e);
                    // Every exception from the worker, parse errors included, is reported on the
                    // UI thread.
                    ActivityUtil.runOnUiThread(TopupRequestFragment.this, new Runnable() {

                        @Override
                        public void run() {
                            if(progressDialog.isShowing()) {
                            	progressDialog.dismiss();
                            }

                            WebViewUtil.setBusy(activity, false);
                            String errorMessage;

                            // Checked first; the limit float is formatted into the localized
                            // message with String.format.
                            if(e instanceof TopupExceedLimitException) {
                                float limit = ((TopupExceedLimitException)e).getLimit();
                                errorMessage = String.format(appContext.getString(R.string.error_rabbit_max_balance_exceed), limit);
                            } else if(e instanceof ServerException) {
                                errorMessage = ((ServerException)e).getMessage();
                            } else if(e instanceof BadResultException) {
                                String resultCode = ((BadResultException)e).getCode();
                                FLog.n("Result Code: %s", resultCode);
                                errorMessage = DeviceUtil.getErrorMessage(appContext, resultCode);
                            } else if(e instanceof RecoveryLimitException) {
                                errorMessage = appContext.getString(R.string.error_rabbit_recovery_limit);
                            } else if(e instanceof IOException) {
                            	errorMessage = appContext.getString(R.string.error_rabbit_topup_connection_failed);
                            } else {
                                errorMessage = appContext.getString(R.string.error_rabbit_unknown_error);
                            }

                            // Even when a message was built above, an educate-type server error
                            // replaces it with DialogHelper's own dialog.
                            boolean isMCashEducateError = (e instanceof ServerException) && DialogHelper.isMCashEducateError((ServerException) e);
                            
                            if(isMCashEducateError) {
                            	FLog.b("Show dialog educate mCASH");
                            	DialogHelper.showServerErrorDialog((ServerException) e, activity, navigator, customerId, mobileNo).show();
                            }
                            else {
                            	FLog.b("Show dialog common error");
                            	DialogHelper.showMessageDialog(activity, errorMessage, new DialogInterface.OnClickListener() {

                					@Override
                					public void onClick(DialogInterface dialog, int which) {
                						dialog.dismiss();
                						returnToCustomerScreen();
                					}

                            	}).show();
                            }
                        }
                    });
                }
            }
        }.start();
        
        FLog.b("EXIT");
    }

    @Override
    public void serviceConnected(SEService service) {
    }

    @Override
	public void onStop() {
		super.onStop();
		
		// Hides the progress dialog when the fragment stops; a worker that finishes later checks
		// isShowing before dismissing.
		if(progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
			case 101: {
				boolean isDenied = false;
				for (int result : grantResults) {
					if(result == PackageManager.PERMISSION_DENIED) {
						isDenied = true;
						break;
					}
				}

				if(isDenied) {
					return;
				}

				sendTopupRequest();
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	/**
	 * Returns true when a request was launched and the caller must stop, and false when
	 * READ_PHONE_STATE is already granted. The list is turned into the array that
	 * requestPermissions expects.
	 */
	boolean requestPhonePermission() {
		ArrayList<String> permissionList = new ArrayList<String>();
		if(ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			permissionList.add(Manifest.permission.READ_PHONE_STATE);
		}

		if(permissionList.size() > 0) {
			String [] permissions = new String[permissionList.size()];
			permissions = permissionList.toArray(permissions);
			requestPermissions(permissions, 101);
			return true;
		}

		return false;
	}
}
