/*
 * Drives a bill-payment screen from a request parcel. onCreate reads an EasyBillsSDK parcel from
 * the launching intent, takes the external-API and payment-UI flags from EasyBillsConfig, and
 * checks the request with validateRequest. When both flags are on, it builds a card-entry form and
 * a confirmation form; otherwise it starts a processing loader at once. Continue checks the form,
 * copies the inputs into the shared sdkData and starts a fee loader. Submit starts an
 * expiry-update or processing loader, and results from launched activities come back through
 * onActivityResult. Every exit sets an EasyBillsResponse under the key "Response", and onResume
 * ends the activity on a missing or invalid request.
 */
package com.garrovo.easybillsdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garrovo.easybillsdk.util.ApiConstants;
import com.garrovo.easybillsdk.util.EasyBillsUtils;
import com.garrovo.easybillsdk.util.ImageLoadTask;
import com.garrovo.easybillsdk.util.DialogHelper;
import com.garrovo.my2c2psdk.R;
import com.garrovo.my2c2psdk.cores.My2c2pResponse;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EasyBillsPaymentActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Widget fields are assigned only in onCreate's external payment-UI branch. In the other
     * branch they stay null, so the click handler and the display methods depend on that branch
     * having run.
     */
    ImageView billerLogo, categoryLogo;
    private TextView billerNameText, categoryText;
    private EditText email2Input;
    private TextView lblRef1Text, lblRef2Text, lblRef3Text, lblRef4Text, lblRef5Text, lblRef6Text;
    private TextView ref1Text, ref2Text, ref3Text, ref4Text, ref5Text, ref6Text;
    private TextView cfmLblRef1Text, cfmLblRef2Text, cfmLblRef3Text, cfmLblRef4Text, cfmLblRef5Text, cfmLblRef6Text;
    private TextView cfmRef1Text, cfmRef2Text, cfmRef3Text, cfmRef4Text, cfmRef5Text, cfmRef6Text;
    private TextView productDetailsText, invoiceNoText, amountText;
    /**
     * maskedExpiryInput is typed as a TextView but is looked up from an edit-text id and read back
     * with getText in onClick. Its visibility decides whether a stored card needs a typed expiry.
     */
    TextView maskedExpiryText, maskedExpiryInput;
    private TextView maskedCardNoText;
    TextView transactionFeeText;
    TextView cfmProductDetailsText, cfmCardNoText, cfmTransactionIdText, cfmAmountText, cfmEmailText, cfmTransactionFeeText, cfmTotalText, cfmContactNoText;
    EditText  cardNoInput;
    private EditText expiryDateInput, cvv2Input, cvvInput;
    private EditText cardHolderNameInput, bankNameInput, contactNoInput, contactNo2Input,emailInput;
    private CheckBox storeCardCheckBox;
    private Button submitButton;
    private Button cancelButton;

    private Button backButton, continueButton, changeCardButton;
    /**
     * The back button scrolls scrollView up, and showConfirmation scrolls scrollView2 up, so each
     * form swap starts at the top.
     */
    private ScrollView scrollView;
    ScrollView scrollView2;

    /**
     * Set when onCreate applies the request's language. restoreLocale writes it back into the app's
     * Resources configuration before a result is returned.
     */
    private Locale previousLocale;

    /**
     * createFeeLoader clears this to an empty string before each fee request. showConfirmation
     * treats empty as a fee of 0.00, and finishWithError reports a convenience fee only when it is
     * non-empty.
     */
    String transactionFee;

    /**
     * Request state shared by every method. onClick overwrites its card, contact and email fields
     * from the form, and the loader factories read them back, so the form must be copied in before
     * a loader is built. onDestroy sets it to null.
     */
    EasyBillsSDK sdkData;
    /**
     * Both flags come from EasyBillsConfig strings compared case-insensitively with "Y". A missing
     * or other value leaves them false, which selects the no-form path in onCreate.
     */
    boolean externalApi;
    boolean isPaymentUI;
    /**
     * Exactly one of these two containers is visible at a time; showConfirmation and the back
     * button swap them.
     */
    LinearLayout confirmationForm, paymentForm;

    private LinearLayout rootLayout;
    private LinearLayout cardDetailsLayout;
    private LinearLayout storeCardLayout;
    private LinearLayout transactionFeeLayout;
    private LinearLayout emailLayout;
    LinearLayout cfmEmailLayout;
    private LinearLayout categoryLayout, billerNameLayout;
    private LinearLayout ref1Layout, ref2Layout, ref3Layout, ref4Layout, ref5Layout, ref6Layout;
    private LinearLayout cfmRef1Layout, cfmRef2Layout, cfmRef3Layout, cfmRef4Layout, cfmRef5Layout, cfmRef6Layout;

    /**
     * Sent unchanged as currencyCode in the processing and payment requests, and passed to every
     * amount formatter.
     */
    String currencyCode = "764";
    /**
     * Holds the outcome of validateRequest from onCreate. An object with keys means the request
     * failed, and onResume reports it. onClick sets it to null after a form passes.
     */
    private JSONObject validationResult = null;
    /**
     * The total to charge (bill plus fee) from the processing answer, reported as the total
     * amount in finishWithError.
     */
    String defaultAmount = "0.00";

    /**
     * Writes previousLocale back into the shared Resources configuration. It does nothing when no
     * locale was saved, which holds until onCreate applies the request's language.
     */
    final void restoreLocale() {
        if (previousLocale != null) {
            Configuration config = getResources().getConfiguration();
            config.locale = previousLocale;
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
    }

    // Switches from the payment form to the confirmation form and fills in the summary
    final void showConfirmation() {
        // Scrolls scrollView2 to its top and closes the keyboard bound to the card-number field's
        // window before the forms are swapped.
        scrollView2.pageScroll(View.FOCUS_UP);
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(cardNoInput.getWindowToken(), 0);

        paymentForm.setVisibility(View.GONE);
        confirmationForm.setVisibility(View.VISIBLE);
        // The email row is hidden first so a value from an earlier pass does not linger. It is
        // shown again below only when an email is present.
        cfmEmailLayout.setVisibility(View.GONE);

        cfmProductDetailsText.setText(sdkData.description);
        // The confirmation shows only the billing-formatted card number from EasyBillsUtils, never
        // the raw pan.
        cfmCardNoText.setText(EasyBillsUtils.formatCreditCardNumberForBilling(sdkData.pan));
        cfmTransactionIdText.setText(sdkData.transactionID);
        cfmAmountText.setText(EasyBillsUtils.formatAmount(currencyCode, sdkData.amount));

        if (EasyBillsUtils.isNotEmpty(sdkData.cardHolderEmail)) {
            cfmEmailLayout.setVisibility(View.VISIBLE);
            cfmEmailText.setText(sdkData.cardHolderEmail);
        }

        // With no fee, the fee row shows a formatted 0.00 and the total is the amount alone.
        // Otherwise the total is EasyBillsUtils.sumAmount of the fee string and the double amount,
        // formatted with formatAmountText because sumAmount's result is passed where a string
        // amount goes.
        if (EasyBillsUtils.isEmpty(transactionFee)) {
            cfmTransactionFeeText.setText(EasyBillsUtils.formatAmountText(currencyCode, "0.00"));
            cfmTotalText.setText(EasyBillsUtils.formatAmount(currencyCode, sdkData.amount));
        } else {
            cfmTransactionFeeText.setText(EasyBillsUtils.formatAmountText(currencyCode, transactionFee));
            cfmTotalText.setText(EasyBillsUtils.formatAmountText(currencyCode, EasyBillsUtils.sumAmount(transactionFee, sdkData.amount)));
        }

        // The contact number shown is the one onClick copied from whichever contact input the
        // current card mode uses.
        cfmContactNoText.setText(sdkData.contactNo);
    }

    /**
     * Switches the payment form between stored-card mode and manual entry. Stored-card mode shows
     * the masked number, prefills contact and email, and starts an expiry check on loader 8 with
     * the stored-card id and access key; the loader receives this activity as context and as its
     * owner. Manual mode hides the stored-card views and prefills holder name, email and contact
     * from sdkData.
     */
    private void updateCardMode(boolean storeCard, String maskedCardNo) {
        if (storeCard) {
            cardDetailsLayout.setVisibility(View.GONE);
            storeCardLayout.setVisibility(View.VISIBLE);

            maskedCardNoText.setText(EasyBillsUtils.formatCreditCardNumberForBilling(maskedCardNo));
            // The stored card's expiry is displayed as a fixed mask rather than as a value taken
            // from sdkData.
            maskedExpiryText.setText("XXXX");
            contactNo2Input.setText(sdkData.contactNo);

            // This email row belongs only to stored-card mode. Manual mode collects the email
            // through emailInput inside the card-details layout, and onClick checks each only in
            // its own mode.
            emailLayout.setVisibility(View.VISIBLE);

            if (EasyBillsUtils.isNotEmpty(sdkData.cardHolderEmail)) {
                email2Input.setText(sdkData.cardHolderEmail);
            }

            LoaderManager loaderManager = getSupportLoaderManager();
            Map<String, String> data = new HashMap<String, String>();
            data.put("storedCardId", sdkData.storeCardUniqueID);
            data.put("accessKey", sdkData.accessKey);
            DialogHelper.showProgress(this, getResources().getString(R.string.eb_checking_expiry));
            // restartLoader replaces any running loader with id 8, so repeated switches into
            // stored-card mode do not stack expiry checks. The progress dialog opens just before
            // the loader starts.
            loaderManager.restartLoader(8, null, new CheckExpiryLoader(this, this, ApiConstants.API_CHECK_EXPIRY, data));

        } else {

            cardDetailsLayout.setVisibility(View.VISIBLE);
            storeCardLayout.setVisibility(View.GONE);
            emailLayout.setVisibility(View.GONE);

            // Manual mode reuses whatever sdkData already holds. After the change-card button,
            // these are the holder, email and contact from the original request or from an earlier
            // Continue.
            cardHolderNameInput.setText(sdkData.cardHolderName);
            emailInput.setText(sdkData.cardHolderEmail);
            contactNoInput.setText(sdkData.contactNo);

        }
    }

    /**
     * Checks sdkData in a fixed order and records only the first failure. A failure is an object
     * with res-desc-TH, res-desc and res-code keys, all taken from string resources. Success is an
     * empty object, never null. The request-level checks cover the access key in external mode,
     * the biller ID, the transaction ID, the description and a positive amount. The card checks
     * then depend on the mode and on whether a stored-card id is present.
     */
    private JSONObject validateRequest() {

        JSONObject validationResult = new JSONObject();

        try {

            // An empty access key fails only in external mode. In internal mode it is not required
            // and is never added to a request map.
            if (externalApi && EasyBillsUtils.isEmpty(sdkData.accessKey)) { // Access Key is required
                validationResult.put(ApiConstants.RES_DESC_TH, getResources().getString(R.string.res_desc_th_411));
                validationResult.put(ApiConstants.RES_DESC, getResources().getString(R.string.res_desc_411));
                validationResult.put(ApiConstants.RES_CODE, getResources().getString(R.string.res_code_411));
            } else if (EasyBillsUtils.isEmpty(sdkData.billerID)) { // Biller ID is required
                validationResult.put(ApiConstants.RES_DESC_TH, getResources().getString(R.string.res_desc_th_404));
                validationResult.put(ApiConstants.RES_DESC, getResources().getString(R.string.res_desc_404));
                validationResult.put(ApiConstants.RES_CODE, getResources().getString(R.string.res_code_404));
            } else if (EasyBillsUtils.isEmpty(sdkData.transactionID)) { // Transaction ID is required
                validationResult.put(ApiConstants.RES_DESC_TH, getResources().getString(R.string.res_desc_th_412));
                validationResult.put(ApiConstants.RES_DESC, getResources().getString(R.string.res_desc_412));
                validationResult.put(ApiConstants.RES_CODE, getResources().getString(R.string.res_code_412));
            } else if (EasyBillsUtils.isEmpty(sdkData.description) || EasyBillsUtils.isContainSpecialCharacters(sdkData.description)) {  // Product description empty or containing special characters
                // The description check also rejects anything
                // EasyBillsUtils.isContainSpecialCharacters flags, so a non-empty description can
                // still fail with the 303 resources.
                validationResult.put(ApiConstants.RES_DESC_TH, getResources().getString(R.string.res_desc_th_303));
                validationResult.put(ApiConstants.RES_DESC, getResources().getString(R.string.res_desc_303));
                validationResult.put(ApiConstants.RES_CODE, getResources().getString(R.string.res_code_303));
            } else if (EasyBillsUtils.isEmpty(sdkData.amount) || sdkData.amount <= 0.0) { // Amount required
                validationResult.put(ApiConstants.RES_DESC_TH, getResources().getString(R.string.res_desc_th_405));
                validationResult.put(ApiConstants.RES_DESC, getResources().getString(R.string.res_desc_405));
                validationResult.put(ApiConstants.RES_CODE, getResources().getString(R.string.res_code_405));
            }

            // No error
            if (validationResult.length() == 0) {

                // Card checks run only after the request-level checks all passed, so at most one
                // error is ever reported. This branch covers internal mode and external mode
                // without the payment UI. No form is shown in either case, so sdkData must already
                // carry the card details the processing loader will send.
                if (externalApi == false || !isPaymentUI){ // No external or Non PaymentUI

                    if (EasyBillsUtils.isEmpty(sdkData.storeCardUniqueID)) {

                        // For a new card, the CVV length is taken untrimmed and must be 3 or 4.
                        // For example, "12" and "12345" fail, while "123" and "1234" pass.
                        if (EasyBillsUtils.isEmpty(sdkData.securityCode) || sdkData.securityCode.length() < 3 || sdkData.securityCode.length() > 4) { // Security Code required
                            validationResult.put(ApiConstants.RES_DESC_TH, getResources().getString(R.string.res_desc_th_302));
                            validationResult.put(ApiConstants.RES_DESC, getResources().getString(R.string.res_desc_302));
                            validationResult.put(ApiConstants.RES_CODE, getResources().getString(R.string.res_code_302));

                        } else if (EasyBillsUtils.isEmpty(sdkData.pan) || sdkData.pan.trim().length() < 14 || !EasyBillsUtils.luhnCheck(sdkData.pan)) { // PAN required
                            // The pan must have at least 14 characters after trimming and must
                            // also pass EasyBillsUtils.luhnCheck, which is given the untrimmed
                            // value.
                            validationResult.put(ApiConstants.RES_DESC_TH, getResources().getString(R.string.res_desc_th_14));
                            validationResult.put(ApiConstants.RES_DESC, getResources().getString(R.string.res_desc_14));
                            validationResult.put(ApiConstants.RES_CODE, getResources().getString(R.string.res_code_14));

                        } else if (EasyBillsUtils.isEmpty(sdkData.cardExpireMonth) || !sdkData.cardExpireMonth.matches("\\d+(\\.\\d+)?") || sdkData.cardExpireMonth.length() != 2 || Integer.parseInt(sdkData.cardExpireMonth) < 1 || Integer.parseInt(sdkData.cardExpireMonth) > 12) { // Expiry Month required
                            // The month must be two characters matching the digit pattern and must
                            // parse to 1 through 12. A two-character match is always two digits,
                            // because the decimal form needs at least three characters, so
                            // parseInt does not throw here. For example, "07" passes, "7" fails
                            // the length test and "00" or "13" fails the range.
                            validationResult.put(ApiConstants.RES_DESC_TH, getResources().getString(R.string.res_desc_th_304));
                            validationResult.put(ApiConstants.RES_DESC, getResources().getString(R.string.res_desc_304));
                            validationResult.put(ApiConstants.RES_CODE, getResources().getString(R.string.res_code_304));

                        } else if (EasyBillsUtils.isEmpty(sdkData.cardExpireYear) || !sdkData.cardExpireYear.matches("\\d+(\\.\\d+)?") || sdkData.cardExpireYear.length() != 4) { // Expiry Year required
                            // The year must be four characters matching the pattern, such as
                            // "2027". No range check is applied. This is why onClick widens the
                            // form's two-digit year with a "20" prefix.
                            validationResult.put(ApiConstants.RES_DESC_TH, getResources().getString(R.string.res_desc_th_305));
                            validationResult.put(ApiConstants.RES_DESC, getResources().getString(R.string.res_desc_305));
                            validationResult.put(ApiConstants.RES_CODE, getResources().getString(R.string.res_code_305));

                        } else if (EasyBillsUtils.isEmpty(sdkData.cardHolderName)) { // Card Holder Name required
                            validationResult.put(ApiConstants.RES_DESC_TH, getResources().getString(R.string.res_desc_th_306));
                            validationResult.put(ApiConstants.RES_DESC, getResources().getString(R.string.res_desc_306));
                            validationResult.put(ApiConstants.RES_CODE, getResources().getString(R.string.res_code_306));

                        } else if (EasyBillsUtils.isEmpty(sdkData.cardHolderEmail) || !EasyBillsUtils.isValidEmail(sdkData.cardHolderEmail)) { // Invalid email address
                            // For a new card, both an empty email and one
                            // EasyBillsUtils.isValidEmail rejects give the 307 resources.
                            validationResult.put(ApiConstants.RES_DESC_TH, getResources().getString(R.string.res_desc_th_307));
                            validationResult.put(ApiConstants.RES_DESC, getResources().getString(R.string.res_desc_307));
                            validationResult.put(ApiConstants.RES_CODE, getResources().getString(R.string.res_code_307));

                        } else if (EasyBillsUtils.isEmpty(sdkData.contactNo)) { // Contact number required
                            validationResult.put(ApiConstants.RES_DESC_TH, getResources().getString(R.string.res_desc_th_417));
                            validationResult.put(ApiConstants.RES_DESC, getResources().getString(R.string.res_desc_417));
                            validationResult.put(ApiConstants.RES_CODE, getResources().getString(R.string.res_code_417));
                        }

                    } else {

                        // With a stored-card id, only the CVV and the contact number are always
                        // required. The pan, expiry and email are checked only when present, using
                        // the same rules as the new-card branch, except that the pan gets no Luhn
                        // check.
                        if (EasyBillsUtils.isEmpty(sdkData.securityCode) || sdkData.securityCode.length() < 3 || sdkData.securityCode.length() > 4) { // Security Code required
                            validationResult.put(ApiConstants.RES_DESC_TH, getResources().getString(R.string.res_desc_th_302));
                            validationResult.put(ApiConstants.RES_DESC, getResources().getString(R.string.res_desc_302));
                            validationResult.put(ApiConstants.RES_CODE, getResources().getString(R.string.res_code_302));

                        } else if (EasyBillsUtils.isNotEmpty(sdkData.pan) && !(sdkData.pan.trim().length() >= 14)) { // PAN required
                            // A non-empty pan shorter than 14 trimmed characters fails. An empty
                            // pan passes this branch.
                            validationResult.put(ApiConstants.RES_DESC_TH, getResources().getString(R.string.res_desc_th_14));
                            validationResult.put(ApiConstants.RES_DESC, getResources().getString(R.string.res_desc_14));
                            validationResult.put(ApiConstants.RES_CODE, getResources().getString(R.string.res_code_14));

                        } else if (EasyBillsUtils.isNotEmpty(sdkData.cardExpireMonth) && (!sdkData.cardExpireMonth.matches("\\d+(\\.\\d+)?") || sdkData.cardExpireMonth.length() != 2 || Integer.parseInt(sdkData.cardExpireMonth) < 0 || Integer.parseInt(sdkData.cardExpireMonth) > 12)) { // Expiry Month required
                            validationResult.put(ApiConstants.RES_DESC_TH, getResources().getString(R.string.res_desc_th_304));
                            validationResult.put(ApiConstants.RES_DESC, getResources().getString(R.string.res_desc_304));
                            validationResult.put(ApiConstants.RES_CODE, getResources().getString(R.string.res_code_304));

                        } else if (EasyBillsUtils.isNotEmpty(sdkData.cardExpireYear) && (!sdkData.cardExpireYear.matches("\\d+(\\.\\d+)?") || sdkData.cardExpireYear.length() != 4)) { // Expiry Year required
                            validationResult.put(ApiConstants.RES_DESC_TH, getResources().getString(R.string.res_desc_th_305));
                            validationResult.put(ApiConstants.RES_DESC, getResources().getString(R.string.res_desc_305));
                            validationResult.put(ApiConstants.RES_CODE, getResources().getString(R.string.res_code_305));

                        } else if (EasyBillsUtils.isNotEmpty(sdkData.cardHolderEmail) && !EasyBillsUtils.isValidEmail(sdkData.cardHolderEmail)) { // Invalid email address
                            validationResult.put(ApiConstants.RES_DESC_TH, getResources().getString(R.string.res_desc_th_307));
                            validationResult.put(ApiConstants.RES_DESC, getResources().getString(R.string.res_desc_307));
                            validationResult.put(ApiConstants.RES_CODE, getResources().getString(R.string.res_code_307));

                        } else if (EasyBillsUtils.isEmpty(sdkData.contactNo)) { // Contact number required
                            validationResult.put(ApiConstants.RES_DESC_TH, getResources().getString(R.string.res_desc_th_417));
                            validationResult.put(ApiConstants.RES_DESC, getResources().getString(R.string.res_desc_417));
                            validationResult.put(ApiConstants.RES_CODE, getResources().getString(R.string.res_code_417));
                        }
                    }


                } else { // External and Payment UI
                    // With the external payment UI, only a stored card is checked here, and its
                    // pan must be at least 14 trimmed characters. The form's own checks in onClick
                    // cover the other card fields.
                    if (EasyBillsUtils.isNotEmpty(sdkData.storeCardUniqueID)) {
                        if (EasyBillsUtils.isEmpty(sdkData.pan) || sdkData.pan.trim().length() < 14) {
                            validationResult.put(ApiConstants.RES_DESC_TH, getResources().getString(R.string.res_desc_th_14));
                            validationResult.put(ApiConstants.RES_DESC, getResources().getString(R.string.res_desc_14));
                            validationResult.put(ApiConstants.RES_CODE, getResources().getString(R.string.res_code_14));
                        }
                    }
                }

			}

        } catch (NumberFormatException e) {
            // Any exception during the checks becomes a result carrying the exception message and
            // the code from res_code_501. onCreate still sees a non-empty object, and onResume
            // ends the activity with it.
            e.printStackTrace();
            try {
                validationResult.put(ApiConstants.RES_DESC, e.getMessage());
                validationResult.put(ApiConstants.RES_CODE, getResources().getString(R.string.res_code_501));

            } catch (JSONException e1) {
            }

        } catch (Exception e) {
            e.printStackTrace();
            try {
                validationResult.put(ApiConstants.RES_DESC, e.getMessage());
                validationResult.put(ApiConstants.RES_CODE, getResources().getString(R.string.res_code_501));

            } catch (JSONException e1) {
            }
        }

        // The returned object is never null, so callers decide pass or fail by its length alone.
        return validationResult;
    }

    /**
     * Replaces the locale in the app's shared Resources configuration. Strings and layouts loaded
     * afterwards, including setContentView in onCreate, use the new locale.
     */
    private void setLocale(String localeName) {
        Configuration config = getResources().getConfiguration();
        config.locale = new Locale(localeName.substring(0, 2), localeName.substring(3));
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    /**
     * Builds the payment-request parameters from sdkData, shows the processing dialog and returns
     * a ProcessingLoader for them. onCreate calls it when no form is shown, and Submit calls it
     * otherwise. In both cases sdkData must already hold the card and contact fields.
     */
    final LoaderCallbacks<JSONObject> createProcessingLoader() {

        Map<String, String> data = new HashMap<String, String>();
        data.put("billerId", sdkData.billerID);
        data.put("transactionId", sdkData.transactionID);

        // Rounds to two decimals, for example 99.999 becomes "100.00". String.format follows the
        // default locale, which may use a comma as the decimal separator. The replace turns
        // "100,00" into "100.00", so the API always receives a dot.
        String amount = String.format("%.2f", sdkData.amount);
        if (amount.indexOf(",") != -1) amount = amount.replace(",", ".");
        data.put("amount", amount);

        data.put("currencyCode", currencyCode);
        data.put("maskedCardNo", EasyBillsUtils.formatCreditCardNumberForBilling(sdkData.pan));
        // The hash is computed by EasyBillsUtils.sha1 from the raw pan and its billing-formatted
        // form. Only the formatted number and this hash go into the map, not the raw pan.
        data.put("hashCardNo", EasyBillsUtils.sha1(sdkData.pan, EasyBillsUtils.formatCreditCardNumberForBilling(sdkData.pan)));
        data.put("cardExpiryMonth", sdkData.cardExpireMonth);
        data.put("cardExpiryYear", sdkData.cardExpireYear);
        data.put("cardHolderName", sdkData.cardHolderName);
        data.put("cardHolderEmail", sdkData.cardHolderEmail);
        data.put("cardHolderContact", sdkData.contactNo);
        data.put("storedCardId", sdkData.storeCardUniqueID);

        data.put("deviceType", "a");
        data.put("libVersion", "1.7");

        // The access key is added only in external mode, the same condition under which
        // validateRequest requires it.
        if (externalApi) {
            data.put("accessKey", sdkData.accessKey);
        }

        DialogHelper.showProgress(this, getResources().getString(R.string.eb_processing));
        return new ProcessingLoader(this, this, ApiConstants.API_PAYMENT_REQUEST, data);

    }

    /**
     * Hides the fee row and clears transactionFee, then asks the fee API for the charge on the
     * given card BIN. Callers pass the first six characters of the card number. Clearing first
     * means a fee from an earlier card is neither shown nor reported while the new request runs.
     * The amount uses the same two-decimal, dot-separated formatting as createProcessingLoader.
     */
    private LoaderCallbacks<JSONObject> createFeeLoader(String binNo) {
        transactionFeeLayout.setVisibility(View.GONE);
        transactionFee = "";

        Map<String, String> data = new HashMap<String, String>();
        data.put("billerId", sdkData.billerID);

        String amount = String.format("%.2f", sdkData.amount);
        if (amount.indexOf(",") != -1) amount = amount.replace(",", ".");
        data.put("amount", amount);
        data.put("cardBin", binNo);
        data.put("transactionId", sdkData.transactionID);
        if (externalApi) {
            data.put("accessKey", sdkData.accessKey);
        }

        DialogHelper.showProgress(this, getResources().getString(R.string.eb_checking_fee));
        return new FeeLoader(this, this, ApiConstants.API_TRANSACTION_FEE, data);

    }

    /**
     * Builds the card-payment request, including the CVV and the save-card flag, shows the
     * processing dialog and returns a CardPaymentLoader. The amount field carries the bill amount,
     * formatted as in the other requests.
     */
    final LoaderCallbacks<JSONObject> createPaymentLoader() {

        String pan = sdkData.pan;
        // A stored card is sent masked
        String cardNo = EasyBillsUtils.isNotEmpty(sdkData.storeCardUniqueID) && EasyBillsUtils.isNotEmpty(sdkData.pan)
                ? EasyBillsUtils.formatCreditCardNumberForBilling(sdkData.pan) : pan;

        Map<String, String> data = new HashMap<String, String>();
        data.put("billerId", sdkData.billerID);
        data.put("transactionId", sdkData.transactionID);
        data.put("cardNo", cardNo);
        data.put("cardExpiryMonth", sdkData.cardExpireMonth);
        data.put("cardExpiryYear", sdkData.cardExpireYear);
        data.put("cardCvv", sdkData.securityCode);
        data.put("storedCardId", sdkData.storeCardUniqueID);
        data.put("amount", String.format(Locale.US, "%.2f", sdkData.amount));
        data.put("currencyCode", currencyCode);
        data.put("cardHolderName", sdkData.cardHolderName);
        data.put("cardHolderEmail", sdkData.cardHolderEmail);
        data.put("cardHolderContact", sdkData.contactNo);
        // The flag is the checkbox state that onClick copied into isSaveStoredCard when Continue
        // passed, sent as "Y" or "N".
        data.put("storeCard", sdkData.isSaveStoredCard ? "Y" : "N");

        if (externalApi) {
            data.put("accessKey", sdkData.accessKey);
        }

        DialogHelper.showProgress(this, getResources().getString(R.string.eb_processing));
        return new CardPaymentLoader(this, this, ApiConstants.API_CARD_PAYMENT, data);

    }

    /**
     * Ends the activity with RESULT_OK and an EasyBillsResponse whose status is "F". The three
     * given strings are set first, then the fields from sdkData. Any res-code, res-desc,
     * res-desc-TH, ref1 or transactionId key in extraData then overrides them. This is how
     * onResume forwards a validateRequest result while passing empty strings. A JSONException
     * while reading extraData skips setResult and finish, so the activity stays open.
     */
    public final void finishWithError(String resCode, String resDesc, String resDescTH, JSONObject extraData) {

        try {
            // Restoring the locale first means the app's Resources no longer carry the locale set
            // in onCreate once this activity closes.
            restoreLocale();
            EasyBillsResponse easyBillsResponse = new EasyBillsResponse();

            easyBillsResponse.setStatus("F");
            easyBillsResponse.setResCode(resCode);
            easyBillsResponse.setResDesc(resDesc);
            easyBillsResponse.setResDescTh(resDescTH);

            if (sdkData != null) {

                easyBillsResponse.setTransactionId(sdkData.transactionID);
                easyBillsResponse.setPan(EasyBillsUtils.formatCreditCardNumberForBilling(sdkData.pan));
                // The total is defaultAmount, and the bill amount below is the double concatenated
                // to a string, so 100.0 becomes "100.0".
                easyBillsResponse.setTotalAmount(defaultAmount);

                if (EasyBillsUtils.isNotEmpty(transactionFee)) {
                    easyBillsResponse.setConvenienceFee(transactionFee);
                }

                easyBillsResponse.setBillAmount(sdkData.amount + "");
            }

            if (extraData != null) {

                if (extraData.has(ApiConstants.RES_DESC)) {
                    easyBillsResponse.setResDesc(extraData.getString(ApiConstants.RES_DESC));
                }

                if (extraData.has(ApiConstants.RES_CODE)) {
                    easyBillsResponse.setResCode(extraData.getString(ApiConstants.RES_CODE));
                }

                if (extraData.has(ApiConstants.RES_DESC_TH)) {
                    easyBillsResponse.setResDescTh(extraData.getString(ApiConstants.RES_DESC_TH));
                }

                if (extraData.has("ref1")) {
                    easyBillsResponse.setRef1(extraData.getString("ref1"));
                }

                if (extraData.has("transactionId")) {
                    easyBillsResponse.setTransactionId(extraData.getString("transactionId"));
                }
            }

            Intent data = new Intent();
            data.putExtra("Response", easyBillsResponse);
            setResult(RESULT_OK, data);
            finish();


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Request 3 carries a My2c2pResponse parcel. A non-empty raw payload is posted to the
     * payment-response API on loader 4, with the access key in external mode. Otherwise the parcel
     * is converted by EasyBillsResponse.fromMy2c2pResponse, given this request's transaction ID
     * and returned directly. Request 1 comes from BankListActivity, which onClick opens from the
     * bank field.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 3) { // Payment processing activity result
            if (data != null && data.getExtras() != null) {
                My2c2pResponse paymentResponse = (My2c2pResponse) data.getExtras().getParcelable("Response");
                // Relies on the extras holding a "Response" parcel of type My2c2pResponse, since
                // its raw payload is read straight away.
                if (EasyBillsUtils.isNotEmpty(paymentResponse.getRaw())) {
                    LoaderManager loaderManager = getSupportLoaderManager();
                    Map<String, String> apiData = new HashMap<String, String>();
                    apiData.put("paymentResponse", paymentResponse.getRaw());
                    if (externalApi) {
                        apiData.put("accessKey", sdkData.accessKey);
                    }
                    DialogHelper.showProgress(this, getResources().getString(R.string.eb_processing));
                    loaderManager.restartLoader(4, null, new PaymentResponseLoader(this, this, ApiConstants.API_PAYMENT_RESPONSE, apiData));
                } else {
                    restoreLocale();
                    EasyBillsResponse easyBillsResponse = EasyBillsResponse.fromMy2c2pResponse(paymentResponse);

                    if (sdkData != null) {
                        easyBillsResponse.setTransactionId(sdkData.transactionID);
                    }

                    Intent intent = new Intent();
                    intent.putExtra("Response", easyBillsResponse);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else {
                // With no extras, the incoming result code and intent become this activity's
                // result, but the activity is not finished here.
                setResult(resultCode, data);
            }

        } else if (requestCode == 1) { // Bank List Activity Result
            if (data != null) {
                // Only a non-empty name replaces the field, so an empty name from the list keeps
                // the earlier choice.
                String bankName = data.getExtras().getString("BankName");
                if (EasyBillsUtils.isNotEmpty(bankName)) {
                    bankNameInput.setText(bankName);
                }
            }
        }
    }

    /**
     * Dispatches the buttons and the bank field by identity. Focus moves to the root layout first,
     * so the field being edited gives up focus before any value is read.
     */
    @Override
    public void onClick(View view) {
        rootLayout.requestFocus();

        if (view == cancelButton) {
            finishWithError(getResources().getString(R.string.res_code_301), getResources().getString(R.string.res_desc_301), getResources().getString(R.string.res_desc_th_301), null);

        } else if (view == backButton) {
            scrollView.pageScroll(View.FOCUS_UP);

            confirmationForm.setVisibility(View.GONE);
            paymentForm.setVisibility(View.VISIBLE);

        } else if (view == changeCardButton) {
            // Clearing the stored-card id switches every later branch to new-card mode: the
            // Continue checks, validateRequest and the payment map. The stored pan is cleared so
            // it is not reused.
            sdkData.storeCardUniqueID = "";
            sdkData.pan = "";
            updateCardMode(false, "");

        } else if (view == continueButton) {

            String validationMessage = null;

            // Check Form Validation
            if (EasyBillsUtils.isEmpty(sdkData.storeCardUniqueID)) {

                // In new-card mode, the checks stop at the first failure, focus the failing field
                // and keep one message for the toast below. The card number is trimmed before the
                // empty and Luhn tests.
                String cardNo = cardNoInput.getText().toString().trim();
                if (EasyBillsUtils.isEmpty(cardNo)) {
                    validationMessage = getResources().getString(R.string.eb_err_empty_card);
                    cardNoInput.requestFocus();


                } else if (cardNo.length() < 6 || !EasyBillsUtils.luhnCheck(cardNo)) {
                    validationMessage = getResources().getString(R.string.eb_invalid_card_number);
                    cardNoInput.requestFocus();


                } else if (EasyBillsUtils.isEmpty(cardHolderNameInput.getText())) {
                    validationMessage = getResources().getString(R.string.eb_err_empty_card_holder);
                    cardHolderNameInput.requestFocus();

                } else if (EasyBillsUtils.isContainSpecialCharacters(cardHolderNameInput.getText().toString())) {
                    validationMessage = getResources().getString(R.string.eb_err_invalid_card_holder);
                    cardHolderNameInput.requestFocus();

                } else if (EasyBillsUtils.isEmpty(expiryDateInput.getText())) {
                    validationMessage = getResources().getString(R.string.eb_err_empty_expiry_date);
                    expiryDateInput.requestFocus();

                } else if (expiryDateInput.getText().toString().trim().length() != 4) {
                    // The expiry must be exactly four trimmed characters in MMYY order, the order
                    // the split after validation assumes.
                    validationMessage = getResources().getString(R.string.eb_err_invalid_expiry_date);
                    expiryDateInput.requestFocus();

                } else if (Integer.parseInt(expiryDateInput.getText().toString().substring(0, 2)) < 1 || Integer.parseInt(expiryDateInput.getText().toString().substring(0, 2)) > 12) {
                    // Only the month part is range-checked here. For example, "1227" passes and
                    // "1327" fails; the year part is not tested.
                    validationMessage = getResources().getString(R.string.eb_err_invalid_expiry_date);
                    expiryDateInput.requestFocus();

                } else if (EasyBillsUtils.isEmpty(cvv2Input.getText().toString())) {
                    validationMessage = getResources().getString(R.string.eb_err_empty_cvv2);
                    cvv2Input.requestFocus();

                } else if (cvv2Input.getText().toString().trim().length() < 3 || cvv2Input.getText().toString().trim().length() > 4) {
                    // The CVV length is measured after trimming and must be 3 or 4, matching
                    // validateRequest's rule for the untrimmed value.
                    validationMessage = getResources().getString(R.string.eb_err_invalid_cvv2);
                    cvv2Input.requestFocus();

                } else if (EasyBillsUtils.isEmpty(bankNameInput.getText())) {
                    validationMessage = getResources().getString(R.string.eb_err_empty_bank_name);
                    // The bank name is required in manual mode. It is filled only through
                    // BankListActivity, via onActivityResult request 1.
                    bankNameInput.requestFocus();

                } else if (EasyBillsUtils.isEmpty(emailInput.getText().toString())) {
                    validationMessage = getResources().getString(R.string.eb_empty_card_holder_email);
                    emailInput.requestFocus();

                } else if (!EasyBillsUtils.isValidEmail(emailInput.getText().toString())) {
                    validationMessage = getResources().getString(R.string.eb_err_invalid_email);
                    emailInput.requestFocus();

                } else if (EasyBillsUtils.isEmpty(contactNoInput.getText())) {
                    validationMessage = getResources().getString(R.string.eb_err_empty_contact);
                    contactNoInput.requestFocus();
                }


            } else {

                // In stored-card mode, a typed expiry is required only while maskedExpiryInput is
                // visible. When it is hidden, the expiry fields in sdkData are left as they are.
                if (maskedExpiryInput.getVisibility() == View.VISIBLE && EasyBillsUtils.isEmpty(maskedExpiryInput.getText())) {
                    validationMessage = getResources().getString(R.string.eb_err_empty_expiry_date);
                    maskedExpiryInput.requestFocus();

                } else if (maskedExpiryInput.getVisibility() == View.VISIBLE && (maskedExpiryInput.getText().toString().trim().length() != 4 || Integer.parseInt(maskedExpiryInput.getText().toString().substring(0, 2)) < 1 || Integer.parseInt(maskedExpiryInput.getText().toString().substring(0, 2)) > 12)) {
                    // The visible masked expiry follows the same MMYY rule as the manual field:
                    // four trimmed characters and a month from 1 to 12.
                    validationMessage = getResources().getString(R.string.eb_err_invalid_expiry_date);
                    maskedExpiryInput.requestFocus();

                } else if (cvvInput.getText().toString().trim().length() < 3 || cvvInput.getText().toString().trim().length() > 4) {
                    // The CVV is always required for a stored card, with 3 or 4 characters after
                    // trimming.
                    validationMessage = getResources().getString(R.string.eb_err_invalid_cvv2);
                    cvvInput.requestFocus();

                } else if (emailLayout.getVisibility() == View.VISIBLE && EasyBillsUtils.isEmpty(email2Input.getText().toString())) {
                    // The email is checked only while the stored-card email row is visible, which
                    // updateCardMode turns on in stored-card mode.
                    validationMessage = getResources().getString(R.string.eb_empty_card_holder_email);
                    email2Input.requestFocus();

                } else if (emailLayout.getVisibility() == View.VISIBLE && !EasyBillsUtils.isValidEmail(email2Input.getText().toString())) {
                    validationMessage = getResources().getString(R.string.eb_err_invalid_email);
                    email2Input.requestFocus();

                } else if (EasyBillsUtils.isEmpty(contactNo2Input.getText())) {
                    // The contact number is always required in stored-card mode, read from the
                    // second contact input.
                    validationMessage = getResources().getString(R.string.eb_err_empty_contact);
                    contactNo2Input.requestFocus();
                }
            }
            // End Check Form Validation

            boolean validate = true;
            // Only a failed check shows a toast. On success, no message appears here; the next
            // feedback is the progress dialog the fee loader opens.
            if (validationMessage != null) {
                validate = false;
                EasyBillsUtils.showToast(this, validationMessage);

            }

            // After a form passes, validationResult is reset and the save-card choice is copied
            // into sdkData before any field is read.
            if (validate) {
                validationResult = null;
                sdkData.isSaveStoredCard = storeCardCheckBox.isChecked();

                if (EasyBillsUtils.isEmpty(sdkData.storeCardUniqueID)) {
                    sdkData.pan = cardNoInput.getText().toString();
                    sdkData.cardHolderName = cardHolderNameInput.getText().toString();
                    // The expiry "MMYY" is split and the year widened with a "20" prefix. For
                    // example, "0827" gives month "08" and year "2027", which matches
                    // validateRequest's two- and four-character rules.
                    sdkData.cardExpireMonth = expiryDateInput.getText().toString().substring(0, 2);
                    sdkData.cardExpireYear = "20" + expiryDateInput.getText().toString().substring(2);
                    sdkData.securityCode = cvv2Input.getText().toString();
                    sdkData.cardHolderEmail = emailInput.getText().toString();
                    sdkData.contactNo = contactNoInput.getText().toString();
                    sdkData.panBank = bankNameInput.getText().toString();
                    // Loader id 1 is shared by the fee and processing loaders, so restarting it
                    // replaces whichever of them is running. The BIN is the first six characters
                    // of the card field's text.
                    getSupportLoaderManager().restartLoader(1, null, createFeeLoader(cardNoInput.getText().toString().substring(0, 6)));

                } else {
                    // Stored-card mode reads the CVV, email and contact from the second set of
                    // inputs. The pan, holder name and bank stay as sdkData already has them.
                    sdkData.securityCode = cvvInput.getText().toString();
                    sdkData.cardHolderEmail = email2Input.getText().toString();
                    sdkData.contactNo = contactNo2Input.getText().toString();

                    if (storeCardLayout.getVisibility() == View.VISIBLE) {
                        if (maskedExpiryInput.getVisibility() == View.VISIBLE && EasyBillsUtils.isNotEmpty(maskedExpiryInput.getText().toString())) {
                            // The new expiry is copied only when one was typed. The substrings
                            // rely on the four-character check made above.
                            sdkData.cardExpireMonth = maskedExpiryInput.getText().toString().substring(0, 2);
                            sdkData.cardExpireYear = "20" + maskedExpiryInput.getText().toString().substring(2);
                        }
                    }

                    // The fee lookup for a stored card runs only when its pan is longer than six
                    // characters. With a shorter pan, Continue starts no loader.
                    if (sdkData.pan.length() > 6) {
                        getSupportLoaderManager().restartLoader(1, null, createFeeLoader(sdkData.pan.substring(0, 6)));
                    }

                }
            }

        } else if (view == submitButton) {
            // For a stored card with a visible expiry input, Submit first sends the typed
            // four-character expiry with the stored-card id and access key on loader 9. Otherwise
            // it goes straight to the processing request on loader 1.
            if (storeCardLayout.getVisibility() == View.VISIBLE && maskedExpiryInput.getVisibility() == View.VISIBLE) {
                LoaderManager loaderManager = getSupportLoaderManager();
                Map<String, String> data = new HashMap<String, String>();
                data.put("storedCardId", sdkData.storeCardUniqueID);
                data.put("expiry", maskedExpiryInput.getText().toString());
                data.put("accessKey", sdkData.accessKey);
                DialogHelper.showProgress(this, getResources().getString(R.string.eb_update_expiry));
                loaderManager.restartLoader(9, null, new UpdateExpiryLoader(this, this, ApiConstants.API_UPDATE_EXPIRY, data));
            } else {
                getSupportLoaderManager().restartLoader(1, null, createProcessingLoader());
            }
        } else if (view == bankNameInput) {
            // Opens the bank list and passes the current field text as "BankName". The choice
            // returns through onActivityResult under request 1.
            Intent intent = new Intent(this, BankListActivity.class);
            intent.putExtra("BankName", bankNameInput.getText().toString());
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();

        // Without extras, sdkData stays null, and onResume then ends the activity with the
        // res_code_201 resources.
        if (extras != null) {

            sdkData = extras.getParcelable("EasyBillsSDK");
            externalApi = false;
            isPaymentUI = false;

            if (sdkData != null) {

                // Ensure config
                if (EasyBillsUtils.isNotEmpty(EasyBillsConfig.getInstance(this).externalAPI)) {
                    // Flags are read from the config singleton each time; without a value they
                    // keep the false defaults set just above.
                    externalApi = EasyBillsConfig.getInstance(this).externalAPI.equalsIgnoreCase("Y");
                }

                if (EasyBillsUtils.isNotEmpty(EasyBillsConfig.getInstance(this).paymentUI)) {
                    isPaymentUI = EasyBillsConfig.getInstance(this).paymentUI.equalsIgnoreCase("Y");
                }

                // The production flag is copied into the shared config before validation or any
                // loader creation.
                EasyBillsConfig.getInstance(this).isProductionMode = sdkData.isProductionMode;

                validationResult = validateRequest();

                // validateRequest never returns null, so only the empty-object test decides
                // whether the flow continues. An invalid request builds no views and starts no
                // loader; onResume reports it.
                if (validationResult == null || (validationResult != null && validationResult.length() == 0)) {

                    if (externalApi && isPaymentUI){ // External and Payment UI

                        // Only "th" in any case selects Thai; any other or empty language sets
                        // English. The current locale is saved for restoreLocale either way.
                        previousLocale = getResources().getConfiguration().locale;
                        if (EasyBillsUtils.isNotEmpty(sdkData.language) && sdkData.language.equalsIgnoreCase("th")) { // Locale Language
                            setLocale("th_TH");
                        } else {
                            setLocale("en_US");
                        }

                        // The layout is inflated after the locale change, so its strings load in
                        // the chosen language.
                        setContentView(R.layout.activity_eb_payment);
                        rootLayout = (LinearLayout) findViewById(R.id.ll_root);
                        cardDetailsLayout = (LinearLayout) findViewById(R.id.ll_cardDetails);
                        storeCardLayout = (LinearLayout) findViewById(R.id.ll_storeCardDetails);
                        transactionFeeLayout = (LinearLayout) findViewById(R.id.ll_transaction_fee);
                        emailLayout = (LinearLayout) findViewById(R.id.ll_email);

                        confirmationForm = (LinearLayout) findViewById(R.id.ll_confirmationForm);
                        cfmEmailLayout = (LinearLayout) findViewById(R.id.ll_cfmEmail);
                        paymentForm = (LinearLayout) findViewById(R.id.ll_paymentForm);

                        categoryLayout = (LinearLayout) findViewById(R.id.ll_category);
                        billerNameLayout = (LinearLayout) findViewById(R.id.ll_billerName);
                        ref1Layout = (LinearLayout) findViewById(R.id.ll_ref1);
                        ref2Layout = (LinearLayout) findViewById(R.id.ll_ref2);
                        ref3Layout = (LinearLayout) findViewById(R.id.ll_ref3);
                        ref4Layout = (LinearLayout) findViewById(R.id.ll_ref4);
                        ref5Layout = (LinearLayout) findViewById(R.id.ll_ref5);
                        ref6Layout = (LinearLayout) findViewById(R.id.ll_ref6);
                        cfmRef1Layout = (LinearLayout) findViewById(R.id.ll_cfmRef1);
                        cfmRef2Layout = (LinearLayout) findViewById(R.id.ll_cfmRef2);
                        cfmRef3Layout = (LinearLayout) findViewById(R.id.ll_cfmRef3);
                        cfmRef4Layout = (LinearLayout) findViewById(R.id.ll_cfmRef4);
                        cfmRef5Layout = (LinearLayout) findViewById(R.id.ll_cfmRef5);
                        cfmRef6Layout = (LinearLayout) findViewById(R.id.ll_cfmRef6);

                        billerLogo = (ImageView) findViewById(R.id.iv_billerLogo);
                        categoryLogo = (ImageView) findViewById(R.id.iv_categoryLogo);

                        billerNameText = (TextView) findViewById(R.id.tv_biller_name);
                        categoryText = (TextView) findViewById(R.id.tv_category);

                        email2Input = (EditText) findViewById(R.id.et_email2);

                        lblRef1Text = (TextView) findViewById(R.id.tv_lblRef1);
                        lblRef2Text = (TextView) findViewById(R.id.tv_lblRef2);
                        lblRef3Text = (TextView) findViewById(R.id.tv_lblRef3);
                        lblRef4Text = (TextView) findViewById(R.id.tv_lblRef4);
                        lblRef5Text = (TextView) findViewById(R.id.tv_lblRef5);
                        lblRef6Text = (TextView) findViewById(R.id.tv_lblRef6);
                        ref1Text = (TextView) findViewById(R.id.tv_ref1);
                        ref2Text = (TextView) findViewById(R.id.tv_ref2);
                        ref3Text = (TextView) findViewById(R.id.tv_ref3);
                        ref4Text = (TextView) findViewById(R.id.tv_ref4);
                        ref5Text = (TextView) findViewById(R.id.tv_ref5);
                        ref6Text = (TextView) findViewById(R.id.tv_ref6);

                        cfmLblRef1Text = (TextView) findViewById(R.id.tv_cfmLblRef1);
                        cfmLblRef2Text = (TextView) findViewById(R.id.tv_cfmLblRef2);
                        cfmLblRef3Text = (TextView) findViewById(R.id.tv_cfmLblRef3);
                        cfmLblRef4Text = (TextView) findViewById(R.id.tv_cfmLblRef4);
                        cfmLblRef5Text = (TextView) findViewById(R.id.tv_cfmLblRef5);
                        cfmLblRef6Text = (TextView) findViewById(R.id.tv_cfmLblRef6);
                        cfmRef1Text = (TextView) findViewById(R.id.tv_cfmRef1);
                        cfmRef2Text = (TextView) findViewById(R.id.tv_cfmRef2);
                        cfmRef3Text = (TextView) findViewById(R.id.tv_cfmRef3);
                        cfmRef4Text = (TextView) findViewById(R.id.tv_cfmRef4);
                        cfmRef5Text = (TextView) findViewById(R.id.tv_cfmRef5);
                        cfmRef6Text = (TextView) findViewById(R.id.tv_cfmRef6);

                        scrollView = (ScrollView) findViewById(R.id.sv_scrollview);
                        scrollView2 = (ScrollView) findViewById(R.id.sv_scrollview2);

                        productDetailsText = (TextView) findViewById(R.id.tv_productDetails);
                        invoiceNoText = (TextView) findViewById(R.id.tv_invoiceNo);
                        amountText = (TextView) findViewById(R.id.tv_amount);
                        maskedExpiryText = (TextView) findViewById(R.id.tv_maskedExpiryDate);
                        maskedExpiryInput = (TextView) findViewById(R.id.et_maskedExpiryDate);
                        maskedCardNoText = (TextView) findViewById(R.id.tv_maskedCardNo);
                        transactionFeeText = (TextView) findViewById(R.id.tv_transaction_fee);

                        cfmProductDetailsText = (TextView) findViewById(R.id.tv_cfmProductDetails);
                        cfmCardNoText = (TextView) findViewById(R.id.tv_cfmCardNo);
                        cfmTransactionIdText = (TextView) findViewById(R.id.tv_cfmTransactionID);
                        cfmAmountText = (TextView) findViewById(R.id.tv_cfmAmount);
                        cfmEmailText = (TextView) findViewById(R.id.tv_cfmEmail);
                        cfmTransactionFeeText = (TextView) findViewById(R.id.tv_cfmTransaction_fee);
                        cfmTotalText = (TextView) findViewById(R.id.tv_cfmTotal);
                        cfmContactNoText = (TextView) findViewById(R.id.tv_cfmContactNo);

                        cardNoInput = (EditText) findViewById(R.id.et_cardNo);
                        expiryDateInput = (EditText) findViewById(R.id.et_expiryDate);
                        cvv2Input = (EditText) findViewById(R.id.et_cvv2);
                        cvvInput = (EditText) findViewById(R.id.et_cvv);
                        cardHolderNameInput = (EditText) findViewById(R.id.et_cardHolderName);
                        bankNameInput = (EditText) findViewById(R.id.et_bankName);
                        emailInput = (EditText) findViewById(R.id.et_email);
                        contactNoInput = (EditText) findViewById(R.id.et_contact_no);
                        contactNo2Input = (EditText) findViewById(R.id.et_contact_no2);
                        storeCardCheckBox = (CheckBox) findViewById(R.id.cb_storeCard);

                        submitButton = (Button) findViewById(R.id.btn_submit);
                        cancelButton = (Button) findViewById(R.id.btn_cancel);

                        backButton = (Button) findViewById(R.id.btn_back);
                        continueButton = (Button) findViewById(R.id.btn_continue);
                        changeCardButton = (Button) findViewById(R.id.btn_changeCard);

                        // OnClick Listener
                        submitButton.setOnClickListener(this);
                        cancelButton.setOnClickListener(this);
                        backButton.setOnClickListener(this);
                        continueButton.setOnClickListener(this);
                        changeCardButton.setOnClickListener(this);
                        bankNameInput.setOnClickListener(this);

                        // The fee row starts hidden; createFeeLoader hides it again before each
                        // lookup.
                        transactionFeeLayout.setVisibility(View.GONE);

                        RelativeLayout storeCardContainer = (RelativeLayout) findViewById(R.id.ll_storeCard);
                        String storeCardUniqueID = sdkData.storeCardUniqueID;
                        String pan = sdkData.pan;
                        // The save-card box is shown and pre-checked only when the request enables
                        // stored cards. Otherwise it is hidden and unchecked, so Continue copies
                        // false into isSaveStoredCard.
                        boolean enableSaveCard = sdkData.isEnableStoreCard;
                        storeCardCheckBox.setChecked(false);
                        if (enableSaveCard) {
                            storeCardContainer.setVisibility(View.VISIBLE);
                            storeCardCheckBox.setChecked(true);  // Function Saved Card
                        } else {
                            storeCardContainer.setVisibility(View.GONE);
                        }

                        // A stored-card id selects masked mode and starts the expiry check.
                        // Otherwise the manual form is shown, and the card-number field gets a
                        // CardNoFocusListener.
                        if (EasyBillsUtils.isNotEmpty(storeCardUniqueID)) {
                            updateCardMode(true, pan);

                        } else {
                            updateCardMode(false, "");
                            cardNoInput.setOnFocusChangeListener(new CardNoFocusListener());

                        }

                        productDetailsText.setText(sdkData.description);
                        invoiceNoText.setText(sdkData.transactionID);
                        amountText.setText(EasyBillsUtils.formatAmount(currencyCode, sdkData.amount));

                        if (EasyBillsUtils.isNotEmpty(sdkData.catName)) {
                            categoryLayout.setVisibility(View.VISIBLE);
                            categoryText.setText(sdkData.catName);

                            if (EasyBillsUtils.isNotEmpty(sdkData.catIconUrl)) {
                                categoryLogo.setVisibility(View.VISIBLE);
                                // The icon is fetched by an ImageLoadTask whose callback holds
                                // this activity. The image view is made visible before the
                                // download finishes.
                                new ImageLoadTask(sdkData.catIconUrl, new CategoryIconCallback(this)).execute("");

                            } else {
                                categoryLogo.setVisibility(View.GONE);
                            }

                        } else {
                            categoryLayout.setVisibility(View.GONE);
                        }

                        if (EasyBillsUtils.isNotEmpty(sdkData.billerName)) {
                            billerNameLayout.setVisibility(View.VISIBLE);
                            billerNameText.setText(sdkData.billerName);

                            if (EasyBillsUtils.isNotEmpty(sdkData.billerIconUrl)) {
                                billerLogo.setVisibility(View.VISIBLE);
                                new ImageLoadTask(sdkData.billerIconUrl, new BillerIconCallback(this)).execute("");
                            } else {
                                billerLogo.setVisibility(View.GONE);
                            }

                        } else {
                            billerNameLayout.setVisibility(View.GONE);
                        }

                        // Each reference row, on both the form and the confirmation, appears only
                        // when both its label and its value are non-empty. The six blocks apply
                        // this rule to ref1 through ref6.
                        if (EasyBillsUtils.isNotEmpty(sdkData.lblRef1) && EasyBillsUtils.isNotEmpty(sdkData.ref1)) {
                            ref1Layout.setVisibility(View.VISIBLE);
                            lblRef1Text.setText(sdkData.lblRef1);
                            ref1Text.setText(sdkData.ref1);

                            cfmRef1Layout.setVisibility(View.VISIBLE);
                            cfmLblRef1Text.setText(sdkData.lblRef1);
                            cfmRef1Text.setText(sdkData.ref1);
                        } else {
                            ref1Layout.setVisibility(View.GONE);
                            cfmRef1Layout.setVisibility(View.GONE);
                        }

                        if (EasyBillsUtils.isNotEmpty(sdkData.lblRef2) && EasyBillsUtils.isNotEmpty(sdkData.ref2)) {
                            ref2Layout.setVisibility(View.VISIBLE);
                            lblRef2Text.setText(sdkData.lblRef2);
                            ref2Text.setText(sdkData.ref2);

                            cfmRef2Layout.setVisibility(View.VISIBLE);
                            cfmLblRef2Text.setText(sdkData.lblRef2);
                            cfmRef2Text.setText(sdkData.ref2);
                        } else {
                            ref2Layout.setVisibility(View.GONE);
                            cfmRef2Layout.setVisibility(View.GONE);
                        }

                        if (EasyBillsUtils.isNotEmpty(sdkData.lblRef3) && EasyBillsUtils.isNotEmpty(sdkData.ref3)) {
                            ref3Layout.setVisibility(View.VISIBLE);
                            lblRef3Text.setText(sdkData.lblRef3);
                            ref3Text.setText(sdkData.ref3);

                            cfmRef3Layout.setVisibility(View.VISIBLE);
                            cfmLblRef3Text.setText(sdkData.lblRef3);
                            cfmRef3Text.setText(sdkData.ref3);
                        } else {
                            ref3Layout.setVisibility(View.GONE);
                            cfmRef3Layout.setVisibility(View.GONE);
                        }

                        if (EasyBillsUtils.isNotEmpty(sdkData.lblRef4) && EasyBillsUtils.isNotEmpty(sdkData.ref4)) {
                            ref4Layout.setVisibility(View.VISIBLE);
                            lblRef4Text.setText(sdkData.lblRef4);
                            ref4Text.setText(sdkData.ref4);

                            cfmRef4Layout.setVisibility(View.VISIBLE);
                            cfmLblRef4Text.setText(sdkData.lblRef4);
                            cfmRef4Text.setText(sdkData.ref4);
                        } else {
                            ref4Layout.setVisibility(View.GONE);
                            cfmRef4Layout.setVisibility(View.GONE);
                        }

                        if (EasyBillsUtils.isNotEmpty(sdkData.lblRef5) && EasyBillsUtils.isNotEmpty(sdkData.ref5)) {
                            ref5Layout.setVisibility(View.VISIBLE);
                            lblRef5Text.setText(sdkData.lblRef5);
                            ref5Text.setText(sdkData.ref5);

                            cfmRef5Layout.setVisibility(View.VISIBLE);
                            cfmLblRef5Text.setText(sdkData.lblRef5);
                            cfmRef5Text.setText(sdkData.ref5);
                        } else {
                            ref5Layout.setVisibility(View.GONE);
                            cfmRef5Layout.setVisibility(View.GONE);
                        }

                        if (EasyBillsUtils.isNotEmpty(sdkData.lblRef6) && EasyBillsUtils.isNotEmpty(sdkData.ref6)) {
                            ref6Layout.setVisibility(View.VISIBLE);
                            lblRef6Text.setText(sdkData.lblRef6);
                            ref6Text.setText(sdkData.ref6);

                            cfmRef6Layout.setVisibility(View.VISIBLE);
                            cfmLblRef6Text.setText(sdkData.lblRef6);
                            cfmRef6Text.setText(sdkData.ref6);
                        } else {
                            ref6Layout.setVisibility(View.GONE);
                            cfmRef6Layout.setVisibility(View.GONE);
                        }

                        
                    } else {
                        // Without the external payment UI, no layout is inflated and the view
                        // fields stay null. The processing request goes out at once with the card
                        // data given in the parcel.
                        getSupportLoaderManager().initLoader(1, null, createProcessingLoader());
                    }
                }

                // The card country defaults to "TH" when absent. This runs for valid and invalid
                // requests alike, after any processing loader has been created.
                if (EasyBillsUtils.isEmpty(sdkData.panCountry)) {
                    sdkData.panCountry = "TH";
                }

                new StringBuilder("\nEasyBillsConfig : ").append(EasyBillsConfig.getInstance(this).toString())
                        .append("\neasyBillSDK").append(sdkData.toString());
            }

        }
    }

    /** Back leaves the form as Cancel does: the 301 response, with the app's locale restored. */
    @Override
    public void onBackPressed() {
        finishWithError(getResources().getString(R.string.res_code_301), getResources().getString(R.string.res_desc_301), getResources().getString(R.string.res_desc_th_301), null);
    }

    /**
     * Drops the request and most view references. After this, sdkData is null, so finishWithError
     * would skip the fields it fills from sdkData.
     */
    @Override
    protected void onDestroy() {
        sdkData = null;

        rootLayout = null;
        cardDetailsLayout = null;
        storeCardLayout = null;

        productDetailsText = null;
        invoiceNoText = null;
        amountText = null;
        maskedExpiryText = null;
        maskedExpiryInput = null;
        maskedCardNoText = null;

        cardNoInput = null;
        expiryDateInput = null;
        cvv2Input = null;
        cvvInput = null;
        cardHolderNameInput = null;
        bankNameInput = null;
        emailInput = null;
        storeCardCheckBox = null;

        submitButton = null;
        cancelButton = null;

        super.onDestroy();
    }

    /**
     * Runs after onCreate and on every later resume, and is where request errors end the activity.
     * A missing parcel gives the res_code_201 response. A non-empty validationResult is passed as
     * extraData with empty base strings, so its own keys fill the response.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (sdkData == null) {  // Invalid request params
            finishWithError(getResources().getString(R.string.res_code_201), getResources().getString(R.string.res_desc_201), getResources().getString(R.string.res_desc_th_201), null);

        } else {
            // After a valid start this object is empty or null, so later resumes, such as
            // returning from the bank list or the payment activity, do nothing here.
            if (validationResult != null && validationResult.length() > 0) {
                finishWithError("", "", "", validationResult);
            }
        }

    }
}
