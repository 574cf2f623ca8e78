/*
 * Shows the confirmation step of a top-up: it displays the amount, fee and total from the fragment
 * arguments, offers the payment instruments in a spinner, and enables the confirm button only for
 * a PIN of exactly four characters. On confirm, and only when the balance check returns a positive
 * value, a worker thread calls confirmTopup on the shared SIM manager. On success it posts
 * navigation to the result screen and then reports the top-up status. Any exception goes to
 * handleTopupResult, which weighs the card lock state, a cache check of the last top-up and the
 * exception type to choose between the result screen and an error dialog. onAttach must run first,
 * because onCreate and onCreateView use the activity and application context it stores.
 */
package com.qualenor.screen;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.sahasbhop.flog.FLog;
import com.brirotec.mpay.R;
import com.brirotec.util.ActivityUtil;
import com.brirotec.util.WebViewUtil;
import com.qualenor.DeviceUtil;
import com.qualenor.OnRabbitStateChangeListener;
import com.qualenor.RabbitCallback;
import com.qualenor.RabbitProgressDialog;
import com.qualenor.RabbitSimManager;
import com.qualenor.exception.BadResultException;
import com.qualenor.exception.QualeNorException;
import com.qualenor.exception.RecoveryLimitException;
import com.qualenor.exception.ServerException;
import com.qualenor.struct.ServerResponse;
import com.qualenor.struct.struct_pi;
import th.co.zaltefen.mpay.DialogHelper;
import th.co.zaltefen.mpay.SessionManager;

import java.io.IOException;
import java.util.ArrayList;

import org.simalliance.openmobileapi.SEService;

/**
 * The fragment itself is the PIN field's text watcher, the click listener, the SIM service
 * callback and the top-up state listener, so all of those events land in the methods below.
 */
public class TopupConfirmFragment extends Fragment implements SEService.CallBack, View.OnClickListener, OnRabbitStateChangeListener, TextWatcher {

    /**
     * Application context taken from the host in onAttach; used for strings, resources and to
     * obtain the SIM manager.
     */
    private Context appContext;
    /**
     * Host activity, used for dialogs and for the busy flag that WebViewUtil toggles around a
     * request.
     */
    private Activity activity;

    private View rootView;

    /**
     * Shared instance from RabbitSimManager.getInstance; it is used from both the UI thread and
     * the worker thread started in sendTopupWithPin.
     */
    private RabbitSimManager simManager;
    /**
     * Non-cancelable dialog with a maximum of 3; onStateChanged sets steps 0 to 2, and the success
     * path sets 3 just before dismissing it.
     */
    private RabbitProgressDialog progressDialog;

    private EditText pinField;
    
    private Button confirmButton;
    private Spinner piSpinner;
    
    /**
     * Read from the arguments with -1 as the default for a missing key, so an absent fee shows as
     * "-1.00"; the values are passed unchanged to the result screen.
     */
    private float amount;
    private float fee;
    private float totalAmount;

    /**
     * The host activity cast to RabbitCallback in onAttach; every screen change goes through it.
     */
    private RabbitCallback navigator;

    private String customerId;
    private String mobileNo;
    /**
     * May arrive empty; it is then filled by resolveCardId once a top-up is known to have
     * succeeded, before it goes into the result bundle.
     */
    private String rabbitId;
    /**
     * Passed to confirmTopup together with favoriteId; both come only from the arguments.
     */
    private String sessionId;
    private String favoriteId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	FLog.b("ENTER");

    	SessionManager.getInstance().applySavedLanguage(getActivity());

        // appContext and activity must already be set here, which onAttach guarantees, or the
        // progress dialog and string lookups would fail.
        rootView = inflater.inflate(R.layout.activity_rabbit_topup_confirm, container, false);
        progressDialog = new RabbitProgressDialog(activity);
        progressDialog.setCancelable(false);
        // The maximum matches the highest progress value used in this class (3 on success).
        progressDialog.setMax(3);
        progressDialog.setMessage(appContext.getString(R.string.rabbit_topup_progress_topup_confirm));
        
        pinField = (EditText)rootView.findViewById(R.id.edit_pin);
        pinField.setTextColor(appContext.getResources().getColor(android.R.color.black));
        // Registering the fragment as watcher makes afterTextChanged toggle confirmButton on every
        // edit.
        pinField.addTextChangedListener(this);
        
        TextView headerText = (TextView)rootView.findViewById(R.id.text_title);
        TextView subtitleText = (TextView)rootView.findViewById(R.id.text_subtitle);
        TextView topupHeaderText = (TextView)rootView.findViewById(R.id.text_topup_header);
        TextView topupValueText = (TextView)rootView.findViewById(R.id.text_topup_value);
        TextView topupValueUnitText = (TextView)rootView.findViewById(R.id.text_topup_value_unit);
        TextView feeHeaderText = (TextView)rootView.findViewById(R.id.text_fee_header);
        TextView feeValueText = (TextView)rootView.findViewById(R.id.text_fee_value);
        TextView feeValueUnitText = (TextView)rootView.findViewById(R.id.text_fee_value_unit);
        TextView totalAmountHeaderText = (TextView)rootView.findViewById(R.id.text_total_amount_header);
        TextView totalAmountValueText = (TextView)rootView.findViewById(R.id.text_total_amount_value);
        TextView totalAmountValueUnitText = (TextView)rootView.findViewById(R.id.text_total_amount_value_unit);
        TextView paymentHeaderText = (TextView)rootView.findViewById(R.id.text_payment_header);
        TextView pinHeaderText = (TextView)rootView.findViewById(R.id.text_pin_header);
        
        confirmButton = (Button)rootView.findViewById(R.id.button_ok);
        // Stays disabled until afterTextChanged sees a four-character PIN.
        confirmButton.setEnabled(false);
        
        ActivityUtil.setFont(appContext, headerText, ActivityUtil.FontStyle.HEADER);
        ActivityUtil.setFont(appContext, subtitleText, ActivityUtil.FontStyle.NORMAL);
        ActivityUtil.setFont(appContext, topupHeaderText, ActivityUtil.FontStyle.NORMAL);
        ActivityUtil.setFont(appContext, topupValueText, ActivityUtil.FontStyle.NORMAL);
        ActivityUtil.setFont(appContext, topupValueUnitText, ActivityUtil.FontStyle.NORMAL);
        ActivityUtil.setFont(appContext, feeHeaderText, ActivityUtil.FontStyle.NORMAL);
        ActivityUtil.setFont(appContext, feeValueText, ActivityUtil.FontStyle.NORMAL);
        ActivityUtil.setFont(appContext, feeValueUnitText, ActivityUtil.FontStyle.NORMAL);
        ActivityUtil.setFont(appContext, totalAmountHeaderText, ActivityUtil.FontStyle.NORMAL);
        ActivityUtil.setFont(appContext, totalAmountValueText, ActivityUtil.FontStyle.NORMAL);
        ActivityUtil.setFont(appContext, totalAmountValueUnitText, ActivityUtil.FontStyle.NORMAL);
        ActivityUtil.setFont(appContext, paymentHeaderText, ActivityUtil.FontStyle.NORMAL);
        ActivityUtil.setFont(appContext, pinHeaderText, ActivityUtil.FontStyle.NORMAL);
        ActivityUtil.setFont(appContext, confirmButton, ActivityUtil.FontStyle.NORMAL);
        
        // Remains null when there are no arguments or no instrument list, which triggers the
        // single default entry further down.
        struct_pi[] piArrays = null;
        
        Bundle arguments = getArguments();
        if(arguments != null) {
        	customerId = arguments.getString("com.qualenor.extra_customer_id");
            mobileNo = arguments.getString("com.qualenor.extra_mobile_no");
            rabbitId = arguments.getString("com.qualenor.extra_rabbit_id");
            sessionId = arguments.getString("com.qualenor.extra_session_id");
            favoriteId = arguments.getString("com.qualenor.favorite_id");

            // The value stored under this key must be an ArrayList of struct_pi; any other
            // serializable type makes this cast throw a ClassCastException.
            @SuppressWarnings("unchecked")
			ArrayList<struct_pi> piList = (ArrayList<struct_pi>)arguments.getSerializable("com.qualenor.extra_pi_list");
            
            if(piList != null){
	            // Copied into an array because the ArrayAdapter below is built from one.
	            piArrays = new struct_pi[piList.size()];
	            for (int i = 0; i < piList.size(); i++) {
	            	piArrays[i] = (struct_pi)piList.get(i);
	            }
	        }
            
            amount = arguments.getFloat("com.qualenor.extra_amount", -1);
            fee = arguments.getFloat("com.qualenor.extra_fee", -1);
            totalAmount = arguments.getFloat("com.qualenor.extra_total_amount", -1);
            
            // Two decimals in the default locale, e.g. 100.0 becomes "100.00".
            topupValueText.setText(String.format("%.2f", amount));
            feeValueText.setText(String.format("%.2f", fee));
            totalAmountValueText.setText(String.format("%.2f", totalAmount));
        }
        else {
        	// Without arguments the host is sent back to the customer screen, with customerId and
        	// mobileNo still null.
        	FLog.n("Cannot get data from bundles");
            returnToCustomerScreen();
        }
        
        confirmButton.setOnClickListener(this);
        
        if(piArrays == null){
			// Default to mCASH when no payment instruments were passed
			struct_pi mCashPi = new struct_pi();
			mCashPi.seqNum = "1";
			mCashPi.piDesc = "mCASH";
			piArrays = new struct_pi[1];
			piArrays[0] = mCashPi;
		}
        // ArrayAdapter renders each struct_pi through its toString, both in the spinner and in the
        // drop-down list.
        ArrayAdapter<struct_pi> adapter = new ArrayAdapter<struct_pi>(appContext, R.layout.layout_spinner_text, piArrays);
        adapter.setDropDownViewResource(R.layout.layout_dialog_list_item_center);
        piSpinner = (Spinner)rootView.findViewById(R.id.spinner_pi);
        piSpinner.setAdapter(adapter);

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
            throw new ClassCastException();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        simManager = RabbitSimManager.getInstance(appContext);
        if (!simManager.isConnected()) {
            simManager.connect(this);
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
        case R.id.button_cancel :
            returnToCustomerScreen();
            break;
        case R.id.button_ok :
        	if(DeviceUtil.fetchBalance(appContext, navigator) > 0) {
        		sendTopupWithPin();
        	}
            break;
        }
    }

    /**
     * Carries only the customer id and mobile number back through navigator.onStart.
     */
    private void returnToCustomerScreen() {
    	FLog.b("ENTER");

        Bundle data = new Bundle();
        data.putString("com.qualenor.extra_customer_id", customerId);
        data.putString("com.qualenor.extra_mobile_no", mobileNo);
        navigator.onStart(data);
    }

    /**
     * Does nothing for a null response; otherwise response.data must be non-null, since the
     * transaction time, id and email are read from it for navigator.onCreate2.
     */
    private void navigateToTopupResult(ServerResponse topupResponse, String selectedPi){
    	if(topupResponse != null){
    		Bundle data = new Bundle();
            data.putFloat("com.qualenor.extra_amount", amount);
            data.putFloat("com.qualenor.extra_fee", fee);
            data.putFloat("com.qualenor.extra_total_amount", totalAmount);
            data.putString("com.qualenor.extra_rabbit_id", rabbitId);
			data.putString("com.qualenor.extra_customer_id", customerId);
			data.putString("com.qualenor.extra_mobile_no", mobileNo);
			data.putString("com.qualenor.extra_tx_datetime", topupResponse.data.txnDateTime);
			data.putString("com.qualenor.extra_txid", topupResponse.data.tranId);
			data.putString("com.qualenor.extra_email", topupResponse.data.email);
			data.putString("com.qualenor.extra_selected_pi", selectedPi);
			navigator.onCreate2(data);
    	}
    }
    
    /**
     * Runs on the worker thread from sendTopupWithPin and decides success after a failure.
     * Example: an unlocked card with no response and an IOException sets skipCacheCheck, success
     * stays false, and showError shows the connection-failed text. With a ServerException and no
     * response, the cache is still checked, but without a response the result screen is never
     * reached.
     */
    private void handleTopupResult(final ServerResponse topupResponse, final String selectedPi, final Exception exception) {
    	FLog.b("ENTER");

		try{
	    	boolean isLocked = simManager.isCardLocked();
	    	FLog.b("Is card locked: %s", isLocked);

	    	// Without a response and without a server error the cache is not consulted
	    	boolean skipCacheCheck = false;
	    	
	    	// A locked card goes through recovery first. If recovery throws a QualeNorException,
	    	// the catch below shows the error instead of deciding success.
	    	if(isLocked){
	    		FLog.b("Recovery (get card ID)..");
	        	simManager.waitForCardId(customerId, mobileNo, null);
	    	}
	    	else {
	    		if(topupResponse != null){
	    			FLog.b("Send topup status..");
	    			
	    			if(!topupResponse.success){
	    				// A failed response is overwritten with the cache result before the status
	    				// is sent, so requestTopupStatus reports what the cache shows.
	    				boolean isTopupCacheShowSuccess = simManager.checkLastTopup();
	    				FLog.b("isTopupCacheShowSuccess: %s", isTopupCacheShowSuccess);
	    				topupResponse.success = isTopupCacheShowSuccess;
	    			}
	    			
	    			simManager.requestTopupStatus(topupResponse);
		    	}
		    	else if(!(exception instanceof ServerException)){
		    		skipCacheCheck = true;
		    	}
	    	}
	    	
	    	// Short-circuits, so checkLastTopup is not called when skipCacheCheck is true.
	    	boolean success = !skipCacheCheck && simManager.checkLastTopup();
	    	
	    	FLog.b("Cache show success? %s", success);
	    	
	    	if(success) {
	    		if(rabbitId == null || rabbitId.trim().length() == 0) {
	    			// Fills the card id only on success, because the result screen receives
	    			// rabbitId.
	    			rabbitId = simManager.resolveCardId(customerId, mobileNo, null);
	    		}
	    	}

	    	final boolean showSuccess = success;
	    	
	    	// Dialog and navigation work is posted to the UI thread because this method runs on
	    	// the worker thread.
	    	ActivityUtil.runOnUiThread(this, new Runnable() {

			    @Override
			    public void run() {
			    	if(progressDialog.isShowing()) {
			    		progressDialog.dismiss();
			    	}
			    	
			    	WebViewUtil.setBusy(activity, false);
			    	
			    	// A positive cache check alone is not enough: without a response, for example
			    	// on the locked-card path after a null response, an error dialog is shown.
			    	if(showSuccess && topupResponse != null) {
			    		navigateToTopupResult(topupResponse, selectedPi);
			    	}
			    	else {
			    		// An educate-type server error gets DialogHelper's own dialog; every other
			    		// exception goes through showError.
			    		boolean isMCashEducateError = (exception instanceof ServerException) && DialogHelper.isMCashEducateError((ServerException) exception);

			    		if(isMCashEducateError) {
			    			FLog.b("Show dialog educate mCASH");
				        	DialogHelper.showServerErrorDialog((ServerException) exception, activity, navigator, customerId, mobileNo).show();
			    		}
			    		else {
			    			FLog.b("Show dialog common error");
			    			showError(exception);
			    		}
			    	}
			    }
			});
		} catch(final QualeNorException e) {
			// A QualeNorException from the lock check, recovery, cache check, status request or
			// card id lookup ends here and is shown through showError.
			FLog.a("Error checking card ID!!", e);
			
			ActivityUtil.runOnUiThread(this, new Runnable() {

			    @Override
			    public void run() {
			    	if(progressDialog.isShowing()) {
			    		progressDialog.dismiss();
			    	}
			    	
			    	WebViewUtil.setBusy(activity, false);
			    	showError(e);
			    }
			});
		}

    	FLog.b("EXIT");
    }

    /**
     * The busy flag and progress dialog are set on the UI thread before the worker starts; the
     * worker then reads the spinner and PIN field from its own thread.
     */
    private void sendTopupWithPin() {
    	FLog.b("ENTER");

    	WebViewUtil.setBusy(activity, true);
        if(!progressDialog.isShowing()) {
        	progressDialog.show();
        }

        new Thread() {

            @Override
            public void run() {
                // seqNum is sent as the payment instrument, while piDesc is only logged and handed
                // to the result screen as selectedPi.
                String pi = ((struct_pi)piSpinner.getSelectedItem()).seqNum;
                String selectedPi = ((struct_pi)piSpinner.getSelectedItem()).piDesc;
                FLog.b("Selected PI: %s(%s)", selectedPi, pi);

                String pin = pinField.getText().toString();

                ServerResponse topupResponse = null;
                Exception exception = null;
                
                try {
                	FLog.b("Sending..");
					// Passes this fragment as the last argument; sessionId and favoriteId come
					// straight from the arguments.
					topupResponse = simManager.confirmTopup(pin, customerId, mobileNo, sessionId, pi, favoriteId, TopupConfirmFragment.this);

					// A non-success response is turned into an exception so that the catch routes
					// it to handleTopupResult with topupResponse still set.
					if(!topupResponse.success) {
						throw new QualeNorException(String.format("Error Code: %s", topupResponse.resultCode));
					}

					if(rabbitId == null || rabbitId.trim().length() == 0) {
						// If this lookup throws after a successful confirm, the catch still sends
						// the successful response to handleTopupResult, which re-checks through
						// the cache.
						rabbitId = simManager.resolveCardId(customerId, mobileNo, null);
					}

					final ServerResponse responseFinal = topupResponse;
					final String selectedPiFinal = selectedPi;
					// Navigation is posted before the status request, so the result screen does
					// not wait for requestTopupStatus.
					ActivityUtil.runOnUiThread(TopupConfirmFragment.this, new Runnable() {
						@Override
						public void run() {
							if(progressDialog.isShowing()) {
								progressDialog.setProgress(3);
								progressDialog.dismiss();
							}

							WebViewUtil.setBusy(activity, false);
							navigateToTopupResult(responseFinal, selectedPiFinal);
						}
					});

					FLog.b("Send top up status..");
					// The return keeps this path out of handleTopupResult; only an exception
					// thrown up to this point reaches it.
					simManager.requestTopupStatus(topupResponse);
					return;
					
				} catch (Exception e) {
					FLog.m("Error", e);
					exception = e;
				}
				
				handleTopupResult(topupResponse, selectedPi, exception);
            }
        }.start();
        
        FLog.b("EXIT");
    }

    /**
     * Maps the exception to a message by type, checking in the order written; BadResultException
     * goes through DeviceUtil.getErrorMessage with its code, and any unlisted type gets the
     * unknown-error text. Dismissing the dialog returns to the customer screen.
     */
    private void showError(Exception e) {
    	String errorMessage;

    	if(e instanceof ServerException) {
    		errorMessage = ((ServerException)e).getMessage();
    	} else if(e instanceof BadResultException) {
    		String resultCode = ((BadResultException)e).getCode();
    		FLog.b("Result Code: %s", resultCode);
    		errorMessage = DeviceUtil.getErrorMessage(appContext, resultCode);
    	} else if(e instanceof RecoveryLimitException) {
    		errorMessage = appContext.getString(R.string.error_rabbit_recovery_limit);
    	} else if(e instanceof IOException) {
    	    errorMessage = appContext.getString(R.string.error_rabbit_topup_connection_failed);
    	} else {
    		errorMessage = appContext.getString(R.string.error_rabbit_unknown_error);
    	}

    	DialogHelper.showMessageDialog(activity, errorMessage, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				returnToCustomerScreen();
			}

    	}).show();
    }

    @Override
    public void serviceConnected(SEService service) {
    }

	@Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Enables confirm only at exactly four characters: "123" and "12345" leave it disabled, "1234"
     * enables it.
     */
    @Override
    public void afterTextChanged(Editable s) {
    	if(s != null && s.length() == 4) {
    		confirmButton.setEnabled(true);
    	}
    	else {
    		confirmButton.setEnabled(false);
    	}
    }

    @Override
    public void onStateChanged(final TopupState state) {
        if(progressDialog != null && progressDialog.isShowing()) {
            ActivityUtil.runOnUiThread(this, new Runnable() {

                @Override
                public void run() {
                    switch(state) {
                    case LOAD_KEY :
                        FLog.b("LOAD_KEY");
                        progressDialog.setProgress(0);
                        progressDialog.setMessage(appContext.getString(R.string.rabbit_topup_progress_load_key));
                        break;

                    case SEND_TOPUP_CONFIRM :
                        FLog.b("SEND_TOPUP_CONFIRM");
                        progressDialog.setProgress(0);
                        progressDialog.setMessage(appContext.getString(R.string.rabbit_topup_progress_topup_confirm));
                        break;

                    case REQUEST_DESFIRE_TOPUP :
                        FLog.b("REQUEST_DESFIRE_TOPUP");
                        progressDialog.setProgress(1);
                        progressDialog.setMessage(appContext.getString(R.string.rabbit_topup_progress_desfire_topup));
                        break;

                    case EXECUTE_SIM_COMMAND :
                        FLog.b("EXECUTE_SIM_COMMAND");
                        progressDialog.setProgress(2);
                        progressDialog.setMessage(appContext.getString(R.string.rabbit_topup_progress_sim_command));
                        break;

                    case RECOVERY :
                        FLog.b("RECOVERY");
                        progressDialog.setProgress(2);
                        progressDialog.setMessage(appContext.getString(R.string.rabbit_topup_progress_recovery));
                        break;

                    default :
                        FLog.b("DEFAULT");
                        break;
                    }
                }
            });
        }
    }
}
