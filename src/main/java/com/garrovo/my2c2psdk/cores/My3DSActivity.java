/*
 * Shows a card payment form, checks what the user types, copies it into the shared My2c2pSDK
 * parameter object and sends an XML payment request through a loader. The activity finishes with a
 * My2c2pResponse in the result intent. onCreate reads the parameter parcel and sets up the
 * configuration. It then either builds the form or, when isPaymentUI is false, runs validate() and
 * submits at once. onResume runs next and finishes with a failure response if parameters are
 * missing or an error message is already set. A submit click goes through the form checks, then
 * validate(), then createPaymentLoader().
 */
package com.garrovo.my2c2psdk.cores;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrovo.my2c2psdk.R;
import com.garrovo.my2c2psdk.common.CountryInfo;
import com.garrovo.my2c2psdk.common.InvalidPrivateKeyException;
import com.garrovo.my2c2psdk.common.PaymentUtils;
import com.garrovo.my2c2psdk.common.SessionHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the click listener for every button and for the bank-country field, so
 * onClick tells sources apart by comparing view references.
 */
public class My3DSActivity extends FragmentActivity implements
		View.OnClickListener {

	/**
	 * Filled from the launching intent's "My2c2pSDK" parcel and changed in place: onClick writes
	 * form values into it, validate() may shorten its description, and createPaymentLoader() reads
	 * it to build the request. It stays null when the intent has no extras, which onResume reports
	 * with code "201".
	 */
	My2c2pSDK sdkParams;
	private LinearLayout rootLayout;

	private LinearLayout cardDetailsLayout;
	private LinearLayout storedCardLayout;

	private TextView productDetailsView;
	private TextView invoiceNoView;
	private TextView amountView;
	private TextView maskedExpiryView;
	private TextView maskedCardNoView;
	private Button changeCardButton;

	private EditText cardNoInput;
	private EditText expiryDateInput;
	private EditText cvv2Input;
	private EditText storedCardCvvInput;
	private EditText cardHolderInput;
	private EditText bankCountryInput;
	private EditText bankNameInput;
	private EditText emailInput;
	private CheckBox storeCardCheckBox;

	private Button submitButton;
	private Button cancelButton;

	private ImageButton info1Button;
	private ImageButton info2Button;

	/**
	 * Non-empty only while the stored-card summary is shown, because showCardSummary sets it.
	 * onClick uses it to choose between the stored-card CVV check and the full card checks.
	 */
	private String storedCardToken;
	/**
	 * Code of the bank country picked in CountryActivity. It is sent as panCountry, and it is
	 * passed back to the picker as the current selection.
	 */
	private String countryCode;

	/**
	 * Holds the first failure found, so each stage of validate() runs only while it is empty. It
	 * must be reset to "" before validate() is called again, as onClick and onCreate do; otherwise
	 * an old message blocks the new attempt.
	 */
	private String errorMessage = null;
	/**
	 * Set by validate() only when the version is 8.0 or higher. It goes into the hashValue tag and
	 * stays as it was for lower versions.
	 */
	private String requestHash = "";

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For request code 2 the result code and data are handed unchanged to this activity's
		// caller, and then this activity closes.
		if (requestCode == 2) {
			setResult(resultCode, data);
			finish();
		} else if (requestCode == 3) { // choose bank country
			// A null intent means no country came back, so the current name and code stay as they
			// are.
			if (data == null) {
				return;
			}

			// receive selected country to fill ui
			Bundle bundle = data.getExtras();
			CountryInfo selectedCountry = bundle
					.getParcelable("selectedCountry");

			// The field shows the country name, while countryCode keeps the code that is later
			// sent as panCountry.
			if (selectedCountry != null) {
				bankCountryInput.setText(selectedCountry.getName());
				countryCode = selectedCountry.getCode();
			}
		}
	}

	/**
	 * Built on the first tap of either info button and reused after that.
	 */
	private InfoDialog infoDialog;

	@Override
	public void onClick(View view) {
		// Moving focus to the root layout first takes it off whatever input had it. The checks
		// below then move focus to the first field that fails.
		rootLayout.requestFocus();
		// Cancel returns RESULT_CANCELED with status "C" and code "301". Failures from
		// finishWithResponse use RESULT_OK with status "F" instead.
		if (view == cancelButton) {
			Intent localIntent = new Intent();
			My2c2pResponse my2c2pResponse = new My2c2pResponse();
			my2c2pResponse.setStatus("C");
			my2c2pResponse.setResponseCode("301");
			my2c2pResponse.setResponseDescription("The transaction is canceled");
			localIntent.putExtra("Response", my2c2pResponse);
			setResult(RESULT_CANCELED, localIntent);
			finish();
		} else if (view == info1Button || view == info2Button) {
			if (infoDialog == null) {
			    infoDialog = new InfoDialog(this);
            }
            infoDialog.show();
		} else if (view == bankCountryInput) {
			// Passes the current code so the picker can show the selection. The answer comes back
			// in onActivityResult under request code 3.
			Intent intent = new Intent(this, CountryActivity.class);
			intent.putExtra("selectedCountryCode", countryCode);
			startActivityForResult(intent, 3);
		} else if (view == changeCardButton) {
			// Clears the stored-card ID and PAN, then shows the blank entry form. showCardSummary
			// resets storedCardToken to "", so the next submit runs the full card checks.
			sdkParams.storedCardUniqueID = "";
			sdkParams.pan = "";

			showCardSummary(false, "", "");
		} else if (view == submitButton) {
			String msgError = null;

			// An empty storedCardToken means the user is typing a full card; otherwise only the
			// CVV of the stored card is asked for.
			if (PaymentUtils.isEmpty(storedCardToken)) {// normal credit card
				// trim removes only leading and trailing whitespace; spaces inside the number are
				// kept.
				String cardNo = cardNoInput.getText().toString().trim(); // allow
																			// paste
																			// with
																			// space
				CardBrand cardBrand = CardBrand.NONE;
				// The brand comes from the prefix: first digit 4 is VISA, 5 or 2 is MASTER, and the
				// first two digits 30/36/38, 34/37, 35 and 60 map to the other brands. Numbers of two
				// characters or fewer stay NONE.
				if (cardNo.length() > 2) {
					String digitOne = cardNo.substring(0, 1);
					String digitTwo = cardNo.substring(0, 2);

					if (digitOne.equals("4")) {
						cardBrand = CardBrand.VISA;
					} else if (digitOne.equals("5") || digitOne.equals("2")) {
						cardBrand = CardBrand.MASTER;
					} else if (digitTwo.equals("30") || digitTwo.equals("36") || digitTwo.equals("38")) {
						cardBrand = CardBrand.DINNERS_CLUB;
					} else if (digitTwo.equals("34") || digitTwo.equals("37")) {
						cardBrand = CardBrand.AMERICAN_EXPRESS;
					} else if (digitTwo.equals("35")) {
						cardBrand = CardBrand.JCB;
					} else if (digitTwo.equals("60")) {
						cardBrand = CardBrand.DISCOVER;
					}
				}

				// The checks run in order and only the first failure is reported, with focus moved
				// to its field. Required lengths are 15 for AMERICAN_EXPRESS, 14 for DINNERS_CLUB
				// and 16 for the other brands. For example "4111111111111111" is VISA with 16
				// digits and goes on to isValidPan.
				if (PaymentUtils.isEmpty(cardNo)) {
					msgError = getResources().getString(
							R.string.my2c2pSDK_err_empty_card);
					cardNoInput.requestFocus();
				} else if (cardBrand == CardBrand.NONE) {
					msgError = getResources().getString(
							R.string.my2c2pSDK_err_card_none);
					cardNoInput.requestFocus();
				} else if (cardBrand == CardBrand.AMERICAN_EXPRESS
						&& cardNo.length() != 15) {
					msgError = getResources().getString(
							R.string.my2c2pSDK_err_card_length, "15");
					cardNoInput.requestFocus();
				} else if (cardBrand == CardBrand.DINNERS_CLUB
						&& cardNo.length() != 14) {
					msgError = getResources().getString(
							R.string.my2c2pSDK_err_card_length, "14");
					cardNoInput.requestFocus();
				} else if ((cardBrand == CardBrand.MASTER
						|| cardBrand == CardBrand.VISA
						|| cardBrand == CardBrand.JCB || cardBrand == CardBrand.DISCOVER)
						&& cardNo.length() != 16) {
					msgError = getResources().getString(
							R.string.my2c2pSDK_err_card_length, "16");
					cardNoInput.requestFocus();
				} else if (!PaymentUtils.isValidPan(cardNo)) {
					msgError = getResources().getString(
							R.string.my2c2pSDK_err_invalid_pan);
					cardNoInput.requestFocus();
				} else if (PaymentUtils.isEmpty(cardHolderInput.getText())) {
					msgError = getResources().getString(
							R.string.my2c2pSDK_err_empty_card_holder);
					cardHolderInput.requestFocus();
				} else if (PaymentUtils.containsInvalidCharacters(cardHolderInput.getText()
						.toString())) {
					msgError = getResources().getString(
							R.string.my2c2pSDK_err_invalid_card_holder);
					cardHolderInput.requestFocus();
				} else if (PaymentUtils.isEmpty(expiryDateInput.getText())) {
					msgError = getResources().getString(
							R.string.my2c2pSDK_err_empty_expiry_date);
					expiryDateInput.requestFocus();
				} else if (expiryDateInput.getText().toString().trim().length() != 4) {
					msgError = getResources().getString(
							R.string.my2c2pSDK_err_invalid_expiry_date);
					expiryDateInput.requestFocus();
				} else if (Integer.parseInt(expiryDateInput
						.getText().toString().substring(0, 2)) > 12) {
					msgError = getResources().getString(
							R.string.my2c2pSDK_err_invalid_expiry_date);
					expiryDateInput.requestFocus();
				} else if (PaymentUtils
						.isEmpty(cvv2Input.getText().toString())) {
					msgError = getResources().getString(
							R.string.my2c2pSDK_err_empty_cvv2);
					cvv2Input.requestFocus();
				} else if (cvv2Input.getText().toString().trim().length() < 3
						|| cvv2Input.getText().toString().trim()
								.length() > 4) {
					msgError = getResources().getString(
							R.string.my2c2pSDK_err_invalid_cvv2);
					cvv2Input.requestFocus();
				} else if (PaymentUtils.isEmpty(bankCountryInput
						.getText())) {
					msgError = getResources().getString(
							R.string.my2c2pSDK_err_empty_country);
                } else if (emailInput != null && emailInput.getText().toString().trim().length() > 0
                        && !PaymentUtils.isValidEmail(emailInput.getText().toString())) {
                    msgError = getResources().getString(R.string.my2c2pSDK_err_invalid_email);
                    emailInput.requestFocus();
                }
			} else {// stored card
				// The stored-card branch checks only the CVV length, 3 to 4 characters.
				if (storedCardCvvInput.getText().toString().trim()
						.length() < 3
						|| storedCardCvvInput.getText().toString().trim()
								.length() > 4) {
					msgError = getResources().getString(
							R.string.my2c2pSDK_err_invalid_cvv2);
					storedCardCvvInput.requestFocus();
				}
			}

			boolean valid = (msgError == null);
			if (!valid) {
				PaymentUtils.showMessage(this, msgError);
			}

			// From here the form values go into sdkParams. The recurring, installment, promotion,
			// secret-key and category fields are cleared, so a form payment is a plain single
			// payment. With version "7.0" or "7.1", validate() skips the secret-key and hash step,
			// and the installment and recurring stages are skipped because their flags are now
			// false.
			if (valid) {
				errorMessage = "";
				sdkParams.isRecurring = false;
				sdkParams.invoicePrefix = "";
				sdkParams.recurringInterval = -1;
				sdkParams.recurringCount = -1;
				sdkParams.recurringAmount = 0d;
				sdkParams.isAllowAccumulate = false;
				sdkParams.maxAccumulateAmt = 0d;
				sdkParams.isIppTransaction = false;
				sdkParams.installmentPeriod = -1;
				sdkParams.interestType = "";
				sdkParams.chargeNextDate = "";
				sdkParams.promotion = "";
                sdkParams.secretKey = "";
                sdkParams.payCategoryID = "";

				// This follows the checkbox, which onCreate checks by default only when store-card
				// is enabled.
				sdkParams.isSaveStoredCard = storeCardCheckBox.isChecked();

				// Stored-card payments use version 7.1 and send the stored-card ID, the text of
				// the masked-number view as pan, and the stored-card CVV.
				if (PaymentUtils.isNotEmpty(sdkParams.storedCardUniqueID)) {// payment with
																		// stored card
					sdkParams.version = "7.1";
					sdkParams.storedCardUniqueID = storedCardToken;
					sdkParams.pan = maskedCardNoView.getText().toString();
					sdkParams.securityCode = storedCardCvvInput.getText()
							.toString();

				} else {// payment with normal credit card

					// Full-card payments use version 7.0 and send the typed number, bank, country
					// code, CVV, expiry and cardholder name.
					sdkParams.version = "7.0";
					sdkParams.storedCardUniqueID = "";
					sdkParams.pan = cardNoInput.getText().toString();
					sdkParams.panBank = bankNameInput.getText().toString();
					sdkParams.panCountry = countryCode;
					sdkParams.securityCode = cvv2Input.getText().toString();
					// "MMYY" is split into a two-digit month and a four-digit year: "0927" gives
					// "09" and "2027". These match validate()'s two-digit month and four-digit
					// year rules.
					sdkParams.cardExpireMonth = expiryDateInput.getText()
							.toString().substring(0, 2);
					sdkParams.cardExpireYear = "20"
							+ expiryDateInput.getText().toString()
									.substring(2);
					sdkParams.cardHolderName = cardHolderInput.getText()
							.toString();
                    if (emailInput != null) {
                        sdkParams.cardHolderEmail = emailInput.getText().toString();
                    }
				}

				// validate() can still fail on values the form does not supply, such as merchant
				// ID, amount or description. restartLoader drops any earlier loader with id 1, so
				// each submit runs a new request.
				if (validate()) {
					LoaderManager.LoaderCallbacks<JSONObject> callbacks = createPaymentLoader();
					if (callbacks != null) {
						getSupportLoaderManager().restartLoader(1, null, callbacks);
					}
				} else {
					PaymentUtils.showMessage(this, errorMessage);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Everything below depends on the parcel. Without it sdkParams stays null and onResume
		// finishes the activity with code "201".
		Bundle localBundle = getIntent().getExtras();
		if (localBundle != null) {
			sdkParams = (My2c2pSDK) localBundle.getParcelable("My2c2pSDK");

			if (sdkParams != null) {
				errorMessage = "";

				try {
					// If initPK throws, the catch below sets errorMessage, and onResume turns that
					// into a failure response.
					My2c2pConfig.initPK(this, sdkParams.privateKey);
					My2c2pConfig.getInstance(this).isProductionMode = sdkParams
							.isProductionMode;

					new StringBuilder("isProductionMode: ")
							.append(My2c2pConfig.getInstance(this).isProductionMode);
					new StringBuilder("ACS: ")
							.append(My2c2pConfig.getInstance(this).apiACSUrl);
					new StringBuilder("ACS prod: ")
							.append(My2c2pConfig.getInstance(this).apiACSUrlProd);

					// A non-empty paymentUI value in the configuration overrides the caller's
					// choice: "Y" in any case turns the form on, and any other value turns it off.
					if (PaymentUtils
							.isNotEmpty(My2c2pConfig.getInstance(this).paymentUI)) {
						sdkParams.isPaymentUI = My2c2pConfig
								.getInstance(this).paymentUI
								.equalsIgnoreCase("Y");
					}

					// Form mode: inflate the layout, find the views and wire the click handlers.
					if (sdkParams.isPaymentUI) {
						setContentView(R.layout.activity_my2c2p_payment);

						rootLayout = (LinearLayout) findViewById(R.id.ll_root);
						cardDetailsLayout = (LinearLayout) findViewById(R.id.ll_cardDetails);
						storedCardLayout = (LinearLayout) findViewById(R.id.ll_storeCardDetails);

						RelativeLayout storedCardContainerLayout = (RelativeLayout) findViewById(R.id.ll_storeCard);
						info1Button = (ImageButton) findViewById(R.id.ib_info);
						info2Button = (ImageButton) findViewById(R.id.ib_info2);
						changeCardButton = (Button) findViewById(R.id.btn_changeCard);
						productDetailsView = (TextView) findViewById(R.id.tv_productDetails);
						invoiceNoView = (TextView) findViewById(R.id.tv_invoiceNo);
						amountView = (TextView) findViewById(R.id.tv_amount);
						maskedExpiryView = (TextView) findViewById(R.id.tv_maskedExpiryDate);
						maskedCardNoView = (TextView) findViewById(R.id.tv_maskedCardNo);
						cardNoInput = (EditText) findViewById(R.id.et_cardNo);
						expiryDateInput = (EditText) findViewById(R.id.et_expiryDate);
						cvv2Input = (EditText) findViewById(R.id.et_cvv2);
						storedCardCvvInput = (EditText) findViewById(R.id.et_cvv);
						cardHolderInput = (EditText) findViewById(R.id.et_cardHolderName);
						bankCountryInput = (EditText) findViewById(R.id.et_bankCountry);
						bankNameInput = (EditText) findViewById(R.id.et_bankName);
                        // The email field is looked up by resource name, so a layout without
                        // "et_email" can leave emailInput null. Every later use checks for that.
                        emailInput = (EditText) findViewById(getResources().getIdentifier("et_email", "id", getPackageName()));
						storeCardCheckBox = (CheckBox) findViewById(R.id.cb_storeCard);
						submitButton = (Button) findViewById(R.id.btn_submit);
						cancelButton = (Button) findViewById(R.id.btn_cancel);

						submitButton.setOnClickListener(this);
						cancelButton.setOnClickListener(this);
						bankCountryInput.setOnClickListener(this);
						changeCardButton.setOnClickListener(this);
						info1Button.setOnClickListener(this);
						info2Button.setOnClickListener(this);

						// The fields start empty; showCardSummary sets the token again when a
						// stored card is given.
						storedCardToken = "";
						countryCode = "";

						// The stored-card ID and PAN read from the parameters decide which panel
						// is shown first.
						String storedCardToken = sdkParams.storedCardUniqueID;
						String maskedCardNo = sdkParams.pan;

						storeCardCheckBox.setChecked(false);

						// The store-card option is visible and checked only when isEnableStoreCard
						// is set; otherwise it is hidden and left unchecked.
						if (sdkParams.isEnableStoreCard) {
							storedCardContainerLayout
									.setVisibility(View.VISIBLE);
							storeCardCheckBox.setChecked(true);
						} else {
							storedCardContainerLayout.setVisibility(View.GONE);
						}

						if (PaymentUtils.isNotEmpty(storedCardToken)) {
							showCardSummary(true, storedCardToken, maskedCardNo);
						} else {
							showCardSummary(false, "", "");
						}

						productDetailsView.setText(sdkParams.description);
						invoiceNoView.setText(sdkParams.uniqueTransactionCode);

						// "%.2f" follows the default locale, so it can give "12,50". The comma is
						// replaced to get "12.50".
						String amt = String.format("%.2f", sdkParams.amount);
						if (amt.indexOf(",") != -1) {
							amt = amt.replace(",", ".");
						}
						amountView.setText(CountryInfo
								.getCurrencySymbol(sdkParams.currencyCode)
								+ " "
								+ amt);
					} else {
						// Without the form, the parameters are validated and submitted at once. On
						// failure, errorMessage is set and onResume finishes with it and an empty
						// response code.
						if (validate()) {
							LoaderManager.LoaderCallbacks<JSONObject> callbacks = createPaymentLoader();
							if (callbacks != null) {
								getSupportLoaderManager().restartLoader(1, null, callbacks);
							}
						}
					}
				} catch (InvalidPrivateKeyException e) {
					e.printStackTrace();
					errorMessage = "Invalid My2c2pKey";
				}
			}
		}
	}

	/**
	 * Drops the references to views and parameters when the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		sdkParams = null;
		rootLayout = null;
		cardDetailsLayout = null;
		storedCardLayout = null;

		productDetailsView = null;
		invoiceNoView = null;
		amountView = null;
		maskedExpiryView = null;
		maskedCardNoView = null;

		cardNoInput = null;
		expiryDateInput = null;
		cvv2Input = null;
		storedCardCvvInput = null;
		cardHolderInput = null;
		bankCountryInput = null;
		bankNameInput = null;
        emailInput = null;

		storeCardCheckBox = null;
		submitButton = null;
		cancelButton = null;

		storedCardToken = "";
		countryCode = null;

		super.onDestroy();
	}

	/**
	 * Runs after onCreate and each time the activity returns to the foreground. In form mode the
	 * required parameters are checked in order, and the first one missing sets both message and
	 * code; for example an amount of 0 gives code "13". Any message already set, such as a key or
	 * validate() failure, also ends the activity here.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (sdkParams == null) {
			finishWithResponse("201", "My2c2pSDK param is not set", null);
		} else {
			String resCode = "";

			if (sdkParams.isPaymentUI) {
				if (PaymentUtils.isEmpty(sdkParams.merchantID)) {
					errorMessage = "Merchant ID is required";
					resCode = "03";
				} else if (PaymentUtils.isEmpty(sdkParams.description)) {
					errorMessage = "Description is required";
					resCode = "303";
				} else if (PaymentUtils
						.isEmpty(sdkParams.uniqueTransactionCode)) {
					errorMessage = "UniqueTransactionID is required";
					resCode = "412";
				} else if (PaymentUtils.isEmpty(sdkParams.currencyCode)) {
					errorMessage = "CurrencyCode is required";
					resCode = "406";
				} else if (sdkParams.amount <= 0) {
					errorMessage = "Amount cannot be less than 0";
					resCode = "13";
				} else if (PaymentUtils.isNotEmpty(sdkParams.storedCardUniqueID)
						&& PaymentUtils.isEmpty(sdkParams.pan)) {
					errorMessage = "PAN is required";
					resCode = "14";
				}
			}

			if (PaymentUtils.isNotEmpty(errorMessage)) {
				finishWithResponse(resCode, errorMessage, null);
			}
		}
	}

	/**
	 * Always reports status "F" with RESULT_OK. When a JSON object is given, its resDesc and
	 * resCode replace the message and code passed in. Every call in this activity passes null, so
	 * only the given values are used. If reading the JSON throws, setResult and finish are
	 * skipped.
	 */
	private void finishWithResponse(String resCode, String msgError,
			JSONObject jsonObject) {
		try {
			My2c2pResponse localMy2c2pResponse = new My2c2pResponse();
			localMy2c2pResponse.setStatus("F");
			localMy2c2pResponse.setResponseCode(resCode);
			localMy2c2pResponse.setResponseDescription(msgError);
			if (jsonObject != null) {
				if (jsonObject.has("resDesc")) {
					localMy2c2pResponse.setResponseDescription(jsonObject.getString("resDesc"));
				}
				if (jsonObject.has("resCode")) {
					localMy2c2pResponse.setResponseCode(jsonObject.getString("resCode"));
				}
			}
			Intent localIntent = new Intent();
			localIntent.putExtra("Response", localMy2c2pResponse);
			setResult(RESULT_OK, localIntent);
			finish();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Swaps between the stored-card summary and the full entry form, and keeps storedCardToken in
	 * step with the panel that is shown.
	 */
	private void showCardSummary(boolean storedCardExisted, String token,
			String maskedCardNo) {
		if (storedCardExisted) {
			cardDetailsLayout.setVisibility(View.GONE);
			storedCardLayout.setVisibility(View.VISIBLE);
			String displayedCardNo = maskedCardNo;
			// keep the first 4 digits and the tail, then group in blocks of four
			if (displayedCardNo != null && displayedCardNo.length() > 12) {
				String masked = displayedCardNo.substring(0, 4) + "********"
						+ displayedCardNo.substring(12);
				masked = new StringBuilder(masked).insert(4, " ").toString();
				masked = new StringBuilder(masked).insert(9, " ").toString();
				displayedCardNo = new StringBuilder(masked).insert(14, " ")
						.toString();
			}
			maskedCardNoView.setText(displayedCardNo);
			maskedExpiryView.setText("XXXX");
			this.storedCardToken = token;
		} else {
			cardDetailsLayout.setVisibility(View.VISIBLE);
			storedCardLayout.setVisibility(View.GONE);

			// The entry form is filled with the cardholder name and email already in the
			// parameters; the card number field is left as it is.
			cardHolderInput.setText(sdkParams.cardHolderName);
            if (emailInput != null) {
                emailInput.setText(sdkParams.cardHolderEmail);
            }
			this.storedCardToken = "";
		}
	}

	private LoaderManager.LoaderCallbacks<JSONObject> createPaymentLoader() {
        // Loads the private key into the configuration again if it is empty. A failure finishes
        // the activity with code "202" and returns null.
        if (PaymentUtils.isEmpty(My2c2pConfig.getInstance(this).privateKey)) {
            try {
                My2c2pConfig.initPK(this, sdkParams.privateKey);
            } catch (InvalidPrivateKeyException e) {
                finishWithResponse("202", "Invalid My2c2pKey", null);
                return null;
            }
        }

        Map<String, String> args = new HashMap<String, String>();
		// recurring payments always store the card
		if (sdkParams.isRecurring) {
			sdkParams.isSaveStoredCard = true;
		}
		// Each %s is filled by the argument in the same position, so adding a tag needs an
		// argument at the matching spot. The timestamp uses the pattern ddMMyyHHmmss in local
		// time. Booleans become "Y" or "N", the -1 markers become empty tags, and amounts go
		// through formatAmount with the currency code. Values passed through getValue are escaped
		// for XML.
		String requestData = String
				.format("<PaymentRequest>"
						+ "<version>%s</version>"
						+ "<timeStamp>%s</timeStamp>"
						+ "<merchantID>%s</merchantID>"
						+ "<uniqueTransactionCode>%s</uniqueTransactionCode>"
						+ "<desc>%s</desc>"
						+ "<amt>%s</amt>"
						+ "<currencyCode>%s</currencyCode>"
						+ "<pan>%s</pan>"
						+ "<expiry><month>%s</month><year>%s</year></expiry>"
						+ "<storeCardUniqueID>%s</storeCardUniqueID>"
						+ "<securityCode>%s</securityCode>"
						+ "<clientIP></clientIP>"
						+ "<panCountry>%s</panCountry>"
						+ "<panBank>%s</panBank>"
						+ "<cardholderName>%s</cardholderName>"
						+ "<cardholderEmail>%s</cardholderEmail>"

						+ "<payCategoryID>%s</payCategoryID>"
						+ "<userDefined1>%s</userDefined1>"
						+ "<userDefined2>%s</userDefined2>"
						+ "<userDefined3>%s</userDefined3>"
						+ "<userDefined4>%s</userDefined4>"
						+ "<userDefined5>%s</userDefined5>"
						+ "<storeCard>%s</storeCard>"
						+ "<ippTransaction>%s</ippTransaction>"
						+ "<installmentPeriod>%s</installmentPeriod>"
						+ "<interestType>%s</interestType>"
						+ "<recurring>%s</recurring>"
						+ "<invoicePrefix>%s</invoicePrefix>"
						+ "<recurringAmount>%s</recurringAmount>"
						+ "<allowAccumulate>%s</allowAccumulate>"
						+ "<maxAccumulateAmt>%s</maxAccumulateAmt>"
						+ "<recurringInterval>%s</recurringInterval>"
						+ "<recurringCount>%s</recurringCount>"
						+ "<chargeNextDate>%s</chargeNextDate>"
						+ "<promotion>%s</promotion>"
						+ "<hashValue>%s</hashValue>" + "</PaymentRequest>",
				sdkParams.version,
				new SimpleDateFormat("ddMMyyHHmmss").format(new Date()),
				getValue(sdkParams.merchantID),
				getValue(sdkParams.uniqueTransactionCode),
				getValue(sdkParams.description),
				PaymentUtils.formatAmount(sdkParams.currencyCode,
						sdkParams.amount), getValue(sdkParams.currencyCode),
				getValue(sdkParams.pan),
				getValue(sdkParams.cardExpireMonth),
				getValue(sdkParams.cardExpireYear),
				getValue(sdkParams.storedCardUniqueID),
				getValue(sdkParams.securityCode),
				getValue(sdkParams.panCountry),
				getValue(sdkParams.panBank),
				getValue(sdkParams.cardHolderName),
				getValue(sdkParams.cardHolderEmail),

				getValue(sdkParams.payCategoryID),
				getValue(sdkParams.userDefined1),
				getValue(sdkParams.userDefined2),
				getValue(sdkParams.userDefined3),
				getValue(sdkParams.userDefined4),
				getValue(sdkParams.userDefined5),

				sdkParams.isSaveStoredCard ? "Y" : "N",
				sdkParams.isIppTransaction ? "Y" : "N",
				sdkParams.installmentPeriod == -1 ? ""
										  : sdkParams.installmentPeriod,
				getValue(sdkParams.interestType),
				sdkParams.isRecurring ? "Y" : "N",
				getValue(sdkParams.invoicePrefix),
				PaymentUtils.formatAmount(sdkParams.currencyCode,
						sdkParams.recurringAmount),
				sdkParams.isAllowAccumulate ? "Y" : "N",
				PaymentUtils.formatAmount(sdkParams.currencyCode,
						sdkParams.maxAccumulateAmt),
				sdkParams.recurringInterval == -1 ? ""
												 : sdkParams.recurringInterval,
				sdkParams.recurringCount == -1 ? ""
										 : sdkParams.recurringCount,
				getValue(sdkParams.chargeNextDate),
				getValue(sdkParams.promotion), getValue(requestHash));

		args.put("body", requestData);

		SessionHelper.prepare(this);
		// Picks the production or test base URL from the configuration according to
		// sdkParams.isProductionMode.
		return new PaymentLoader(this, this, args,
				sdkParams.isProductionMode ? My2c2pConfig
						.getInstance(this).baseUrlProd : My2c2pConfig
						.getInstance(this).baseUrl);
	}

	/**
	 * Whatever PaymentUtils.isEmpty counts as empty becomes "", so the request carries an empty
	 * tag for it. Other values are escaped for XML.
	 */
	private static String getValue(String val) {
		return PaymentUtils.isEmpty(val) ? "" : TextUtils.htmlEncode(val);
	}

	/**
	 * Checks the parameters in stages, each run only while errorMessage is empty, so the first
	 * failure wins; it returns true when no message was set. It also shortens the description and
	 * may set requestHash. Any exception ends validation, with its message stored as errorMessage.
	 */
	private boolean validate() {
		try {
			double ver = 0;
			// A version that cannot be parsed sets the message and leaves ver at 0, which stops
			// every later stage.
			try {
				ver = Double.parseDouble(sdkParams.version);
			} catch (Exception ex) {
				errorMessage = getResources().getString(
						R.string.my2c2pSDK_invalid_version);
				ex.printStackTrace();
			}

			// A description over 46 characters keeps its first 46 and gets "..." added, so a
			// 60-character text becomes 49 characters. This runs before the emptiness check, so a
			// null description throws and is caught below.
			if (sdkParams.description.length() > 46) {
				sdkParams.description = sdkParams.description.substring(0,
						46) + "...";
			}

			if (PaymentUtils.isEmpty(errorMessage)) {
				if (PaymentUtils.isEmpty(sdkParams.version)) {
					errorMessage = getResources().getString(
							R.string.my2c2pSDK_empty_version);
				} else if (PaymentUtils.isEmpty(sdkParams.merchantID)) {
					errorMessage = getResources().getString(
							R.string.my2c2pSDK_empty_merchantID);
				} else if (PaymentUtils
						.isEmpty(sdkParams.uniqueTransactionCode)) {
					errorMessage = getResources().getString(
							R.string.my2c2pSDK_empty_uniqueTransactionCode);
				} else if (PaymentUtils.isEmpty(sdkParams.description)) {
					errorMessage = getResources().getString(
							R.string.my2c2pSDK_empty_description);
				} else if (PaymentUtils.containsInvalidCharacters(sdkParams.description)) {
					errorMessage = getResources().getString(
							R.string.my2c2pSDK_invalid_description);
				} else if (PaymentUtils.isEmpty(Double.valueOf(sdkParams.amount))) {
					errorMessage = getResources().getString(
							R.string.my2c2pSDK_empty_amount);
				} else if (sdkParams.amount <= 0) {
					errorMessage = getResources().getString(
							R.string.my2c2pSDK_invalid_amount);
				} else if (PaymentUtils.isEmpty(sdkParams.currencyCode)) {
					errorMessage = getResources().getString(
							R.string.my2c2pSDK_empty_currencyCode);
				} else if (PaymentUtils.isEmpty(sdkParams.securityCode)) {
					errorMessage = getResources().getString(
							R.string.my2c2pSDK_empty_securityCode);
				} else if (!sdkParams.securityCode.matches("\\d+(\\.\\d+)?")) {
					errorMessage = getResources().getString(
							R.string.my2c2pSDK_invalid_securityCode);
				} else if (sdkParams.securityCode.length() < 3
						|| sdkParams.securityCode.length() > 4) {
					errorMessage = getResources().getString(
							R.string.my2c2pSDK_invalid_length_securityCode);
				}
			}

			// Full-card rules apply only when there is no stored-card ID. Version 7.1 is refused
			// here. The PAN must be 14 to 16 characters and pass isValidPan. The month must be two
			// digits from 0 to 12 and the year four digits. The email is checked only from version
			// 8.0, and panCountry is required.
			if (PaymentUtils.isEmpty(errorMessage)
					&& PaymentUtils.isEmpty(sdkParams.storedCardUniqueID)) {
				if (ver == 7.1) {
					errorMessage = getResources().getString(
							R.string.my2c2pSDK_invalid_version70);
				} else if (PaymentUtils.isEmpty(sdkParams.pan)) {
					errorMessage = getResources().getString(
							R.string.my2c2pSDK_empty_pan);
				} else if (sdkParams.pan.length() < 14
						|| sdkParams.pan.length() > 16) {
					errorMessage = getResources().getString(
							R.string.my2c2pSDK_invalid_length_pan);
				} else if (!PaymentUtils.isValidPan(sdkParams.pan)) {
					errorMessage = getResources().getString(
							R.string.my2c2pSDK_invalid_pan);
				} else if (PaymentUtils
						.isEmpty(sdkParams.cardExpireMonth)) {
					errorMessage = getResources().getString(
							R.string.my2c2pSDK_empty_expiryMonth);
				} else if (!sdkParams.cardExpireMonth
						.matches("\\d+(\\.\\d+)?")
						|| sdkParams.cardExpireMonth.length() != 2
						|| Integer.parseInt(sdkParams.cardExpireMonth) < 0
						|| Integer.parseInt(sdkParams.cardExpireMonth) > 12) {
					errorMessage = getResources().getString(
							R.string.my2c2pSDK_invalid_expiryMonth);
				} else if (PaymentUtils
						.isEmpty(sdkParams.cardExpireYear)) {
					errorMessage = getResources().getString(
							R.string.my2c2pSDK_empty_expiryYear);
				} else if (!sdkParams.cardExpireYear
						.matches("\\d+(\\.\\d+)?")
						|| sdkParams.cardExpireYear.length() != 4) {
					errorMessage = getResources().getString(
							R.string.my2c2pSDK_invalid_expiryYear);
				} else if (PaymentUtils
						.isEmpty(sdkParams.cardHolderName)) {
					errorMessage = getResources().getString(
							R.string.my2c2pSDK_empty_cardHolderName);
				} else if (ver >= 8.0
						&& !PaymentUtils
								.isEmpty(sdkParams.cardHolderEmail)
						&& !PaymentUtils.isValidEmail(sdkParams.cardHolderEmail)) {
					errorMessage = getResources().getString(
							R.string.my2c2pSDK_invalid_cardHolderEmail);
				} else if (PaymentUtils.isEmpty(sdkParams.panCountry)) {
					errorMessage = getResources().getString(
							R.string.my2c2pSDK_empty_panCountry);
				}
			}

			// Installment payments need version 8.2 or higher, an installment period other than
			// -1, and an interest type of "C" or "M" in any case.
			if (PaymentUtils.isEmpty(errorMessage) && sdkParams.isIppTransaction) {
				if (ver < 8.2) {
					errorMessage = getResources().getString(
							R.string.my2c2pSDK_invalid_version82);
				} else if (sdkParams.installmentPeriod == -1) {
					errorMessage = getResources().getString(
							R.string.my2c2pSDK_empty_installmentPeriod);
				} else if (PaymentUtils
						.isEmpty(sdkParams.interestType)) {
					errorMessage = getResources().getString(
							R.string.my2c2pSDK_empty_interestType);
				} else if (!sdkParams.interestType.equalsIgnoreCase("C")
						&& !sdkParams.interestType.equalsIgnoreCase("M")) {
					errorMessage = getResources().getString(
							R.string.my2c2pSDK_invalid_interestType);
				}
			}

			// Recurring payments need version 8.0 or higher, an invoice prefix, a positive
			// recurring amount, an interval that is set and no more than 365, and a count that is
			// set. When accumulation is allowed they also need a positive maximum.
			if (PaymentUtils.isEmpty(errorMessage) && sdkParams.isRecurring) {
				if (ver < 8.0) {
					errorMessage = getResources().getString(
							R.string.my2c2pSDK_invalid_version80);
				} else if (PaymentUtils
						.isEmpty(sdkParams.invoicePrefix)) {// include recurring
															// payment
					errorMessage = getResources().getString(
							R.string.my2c2pSDK_empty_invoicePrefix);
				} else if (PaymentUtils
						.isEmpty(Double.valueOf(sdkParams.recurringAmount))) {// include recurring
															// payment
					errorMessage = getResources().getString(
							R.string.my2c2pSDK_empty_recurringAmount);
				} else if (sdkParams.recurringAmount <= 0) {
					errorMessage = getResources().getString(
							R.string.my2c2pSDK_invalid_recurringAmount);
				} else if (sdkParams.recurringInterval == -1) {
					errorMessage = getResources().getString(
							R.string.my2c2pSDK_empty_recurringInterval);
				} else if (sdkParams.recurringInterval > 365) {
					errorMessage = getResources().getString(
							R.string.my2c2pSDK_invalid_recurringInterval);
				} else if (sdkParams.recurringCount == -1) {
					errorMessage = getResources().getString(
							R.string.my2c2pSDK_empty_recurringCount);
				} else if (sdkParams.isAllowAccumulate
						&& PaymentUtils
								.isEmpty(Double.valueOf(sdkParams.maxAccumulateAmt))) {
					errorMessage = getResources().getString(
							R.string.my2c2pSDK_empty_maxAccumulateAmount);
				} else if (sdkParams.isAllowAccumulate
						&& sdkParams.maxAccumulateAmt <= 0) {
					errorMessage = getResources().getString(
							R.string.my2c2pSDK_invalid_maxAccumulateAmount);
				}
			}

			if (PaymentUtils.isEmpty(errorMessage)) {
				// From version 8.0 a secret key is required. The hash input is merchantID, then
				// uniqueTransactionCode, then the amount formatted for the currency, joined with
				// nothing between them and keyed with secretKey.
				if (ver >= 8.0) {
					if(PaymentUtils.isEmpty(sdkParams.secretKey)){
						errorMessage = getResources().getString(
								R.string.my2c2pSDK_empty_secretKey);
					} else {
                        String amt = PaymentUtils.formatAmount(sdkParams.currencyCode, sdkParams.amount);
                        requestHash = PaymentUtils.generateHash(sdkParams.merchantID + sdkParams.uniqueTransactionCode + amt, sdkParams.secretKey);
                    }
				}

				if (PaymentUtils.isEmpty(errorMessage)) {
					// A stored-card ID needs version 7.1 or higher; for example "7.0" together
					// with a stored-card ID fails here.
					if (PaymentUtils
							.isNotEmpty(sdkParams.storedCardUniqueID)
							&& ver < 7.1) {
						errorMessage = getResources().getString(
								R.string.my2c2pSDK_invalid_version71);
					}
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			errorMessage = e.getMessage();
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = e.getMessage();
		}

		// No message means every check passed, so the caller may build and send the request.
		return PaymentUtils.isEmpty(errorMessage);
	}
}
