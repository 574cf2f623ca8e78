/*
 * Drives EasyBillsPaymentActivity against the local server through the card form, the confirmation
 * panel, the bank list and a two-level 3-D Secure step, and reads the EasyBillsResponse each
 * finished screen returns. payByCard builds the form, the card activity and the secure page by
 * hand, lets authenticate post the card holder's choice, then passes each child's result back up.
 * Other tests cover a stored card charged with the form turned off, the masked stored-card view,
 * input checks, a declined card, and the Thai cancel path, which restores the app's locale.
 */
package com.garrovo.easybillsdk;

import static com.garrovo.PaymentFlow.authenticate;
import static com.garrovo.PaymentFlow.click;
import static com.garrovo.PaymentFlow.returnResult;
import static com.garrovo.PaymentFlow.started;
import static com.garrovo.PaymentFlow.type;
import static com.garrovo.PaymentFlow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garrovo.PaymentFlow;
import com.garrovo.my2c2psdk.R;
import com.garrovo.my2c2psdk.cores.My3DSActivity;
import com.garrovo.my2c2psdk.cores.ThreeDSecureActivity;

import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EasyBillsPaymentActivityTest {

    @BeforeClass
    public static void server() {
        // Touching PaymentFlow loads it, and loading it starts the local server.
        assertTrue(PaymentFlow.SERVER.startsWith("http://"));
    }

    private static EasyBillsSDK bill() {
        // A fresh transaction id for each bill, so the server never sees the same transaction
        // twice. Card storing is switched on, so a paid card comes back with a stored-card id.
        EasyBillsSDK bill = new EasyBillsSDK("access-key", "B100", "TX" + System.nanoTime(), "Electricity bill", 100);
        bill.isEnableStoreCard = true;
        return bill;
    }

    private static EasyBillsPaymentActivity open(EasyBillsSDK bill) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EasyBillsPaymentActivity.class);
        intent.putExtra(EasyBillsSDK.PARAMS, bill);
        return Robolectric.buildActivity(EasyBillsPaymentActivity.class, intent).setup().get();
    }

    private static void fillCard(Activity pay, String cardNo, String email) {
        pay.findViewById(R.id.et_cardNo).requestFocus();
        type(pay, R.id.et_cardNo, cardNo);
        type(pay, R.id.et_cardHolderName, "SOMCHAI JAIDEE");
        // Month and year as typed digits: 12 and 39. The validation test swaps this for "0039" to
        // get a month of 00.
        type(pay, R.id.et_expiryDate, "1239");
        type(pay, R.id.et_cvv2, "123");
        type(pay, R.id.et_bankName, "Bangkok Bank");
        type(pay, R.id.et_email, email);
        type(pay, R.id.et_contact_no, "0812345678");
    }

    private static EasyBillsResponse response(Activity activity) {
        // Success, decline and cancel all finish with RESULT_OK and differ only in the response
        // codes.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getParcelableExtra(EasyBillsResponse.RESPONSE);
    }

    /** A new card through the form and the confirmation, then the card's 3-D Secure step: "confirm" or "cancel". */
    private static EasyBillsPaymentActivity payByCard(String action) throws Exception {
        EasyBillsPaymentActivity pay = open(bill());
        fillCard(pay, "4111 1111 1111 1111", "somchai@example.com");
        click(pay, R.id.btn_continue);
        // Continue checks the form and asks the server for the totals; the confirmation panel
        // appears once that answer is handled, with 101.50 for the bill of 100.
        waitUntil(() -> pay.findViewById(R.id.ll_confirmationForm).getVisibility() == View.VISIBLE);
        assertEquals("THB 101.50", ((TextView) pay.findViewById(R.id.tv_cfmTotal)).getText().toString());

        click(pay, R.id.btn_submit);
        IntentForResult cardStep = started(pay);
        // The card step is started for a result with request code 3; the bank list uses 1.
        assertEquals(3, cardStep.requestCode);
        My3DSActivity card = Robolectric.buildActivity(My3DSActivity.class, cardStep.intent).setup().get();
        IntentForResult secureStep = started(card);
        ThreeDSecureActivity secure = Robolectric.buildActivity(ThreeDSecureActivity.class, secureStep.intent).setup().get();
        authenticate(secure, action);
        // Results go innermost first: the secure page's result reaches the card activity, and then
        // the card activity's result reaches the form.
        returnResult(card, secureStep, secure);
        returnResult(pay, cardStep, card);
        waitUntil(pay::isFinishing);
        return pay;
    }

    @Test
    public void billPaidThroughTheFormAndTheCardsSecureStep() throws Exception {
        EasyBillsResponse paid = response(payByCard("confirm"));
        assertEquals("000", paid.getResCode());
        assertEquals("A", paid.getStatus());
        assertEquals("101.50", paid.getTotalAmount());
        // The masked number keeps only the first six and last four digits.
        assertEquals("411111XXXXXX1111", paid.getPan());
        assertFalse(paid.getStoreCardUniqueID().isEmpty());
    }

    @Test
    public void storedCardIsChargedByTheBillServerWithoutTheForm() throws Exception {
        // storedCard makes one paying request at the gateway with card storing on and returns the
        // id it stored.
        String storedCard = PaymentFlow.storedCard("5555555555554444", "12", "2039");
        EasyBillsConfig config = EasyBillsConfig.getInstance(RuntimeEnvironment.getApplication());
        String paymentUI = config.paymentUI;
        // With paymentUI set to "N" the activity charges the stored card without showing the form.
        // The config object is shared, so finally puts back the old value for later tests.
        config.paymentUI = "N";
        try {
            EasyBillsSDK bill = bill();
            bill.storeCardUniqueID = storedCard;
            bill.pan = "555555XXXXXX4444";
            bill.securityCode = "321";
            bill.contactNo = "0812345678";
            EasyBillsPaymentActivity pay = open(bill);
            waitUntil(pay::isFinishing);

            EasyBillsResponse paid = response(pay);
            assertEquals("000", paid.getResCode());
            assertEquals("A", paid.getStatus());
            assertEquals("100.00", paid.getBillAmount());
            assertEquals("101.50", paid.getTotalAmount());
        } finally {
            config.paymentUI = paymentUI;
        }
    }

    @Test
    public void storedCardInTheFormIsCheckedForExpiry() throws Exception {
        EasyBillsSDK bill = bill();
        bill.storeCardUniqueID = PaymentFlow.storedCard("4111111111111111", "01", "2040");
        bill.pan = "411111XXXXXX1111";
        EasyBillsPaymentActivity pay = open(bill);
        // A stored card shows its expiry as masked text instead of an input field.
        waitUntil(() -> pay.maskedExpiryText.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, pay.maskedExpiryInput.getVisibility());
        assertEquals("411111XXXXXX1111", ((TextView) pay.findViewById(R.id.tv_maskedCardNo)).getText().toString());
    }

    @Test
    public void bankIsPickedFromTheList() {
        EasyBillsPaymentActivity pay = open(bill());
        // Typing "Citibank" first makes the list open with position 4 preselected; the click then
        // picks row 1, "Bangkok Bank", which comes back into the field.
        type(pay, R.id.et_bankName, "Citibank");
        click(pay, R.id.et_bankName);
        IntentForResult pick = started(pay);
        assertEquals(1, pick.requestCode);
        BankListActivity banks = Robolectric.buildActivity(BankListActivity.class, pick.intent).setup().get();
        assertEquals(4, banks.pos);

        ListView list = banks.getListView();
        list.performItemClick(list.getChildAt(1), 1, 1);
        returnResult(pay, pick, banks);
        assertEquals("Bangkok Bank", ((TextView) pay.findViewById(R.id.et_bankName)).getText().toString());
    }

    @Test
    public void invalidCardNumberEmailOrExpiryMonthStopsTheForm() {
        EasyBillsPaymentActivity pay = open(bill());
        // This number differs from the valid one used elsewhere only in its last digit.
        fillCard(pay, "4111111111111112", "somchai@example.com");
        click(pay, R.id.btn_continue);
        assertEquals(pay.getString(R.string.eb_invalid_card_number), ShadowToast.getTextOfLatestToast());

        fillCard(pay, "4111111111111111", "somchai.example.com");
        click(pay, R.id.btn_continue);
        assertEquals(pay.getString(R.string.eb_err_invalid_email), ShadowToast.getTextOfLatestToast());

        fillCard(pay, "4111111111111111", "somchai@example.com");
        type(pay, R.id.et_expiryDate, "0039");
        click(pay, R.id.btn_continue);
        assertEquals(pay.getString(R.string.eb_err_invalid_expiry_date), ShadowToast.getTextOfLatestToast());
        // After idling the looper, the confirmation panel is still hidden and the screen has not
        // finished, so the form stops at each error.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, pay.findViewById(R.id.ll_confirmationForm).getVisibility());
        assertFalse(pay.isFinishing());
    }

    @Test
    public void declinedCardReturnsTheGatewaysRefusal() throws Exception {
        // Cancelling on the secure page comes back as a refusal with code 05 and status F, and the
        // total is still reported.
        EasyBillsResponse declined = response(payByCard("cancel"));
        assertEquals("05", declined.getResCode());
        assertEquals("F", declined.getStatus());
        assertEquals("101.50", declined.getTotalAmount());
    }

    @Test
    public void thaiRequestShowsThaiAndCancelGivesCode301WithTheAppsLocaleBack() {
        // The app's locale is captured before the Thai request, so the test can check afterwards
        // that the screen put it back.
        Locale appLocale = RuntimeEnvironment.getApplication().getResources().getConfiguration().locale;
        EasyBillsSDK bill = bill();
        bill.language = "th";
        EasyBillsPaymentActivity pay = open(bill);
        click(pay, R.id.btn_continue);
        // Continue on the empty form shows its toast in Thai because the request's language is
        // "th".
        assertEquals("กรุณาระบุหมายเลขบัตร", ShadowToast.getTextOfLatestToast());

        click(pay, R.id.btn_cancel);
        EasyBillsResponse cancelled = response(pay);
        assertEquals("301", cancelled.getResCode());
        assertEquals("F", cancelled.getStatus());
        assertEquals(appLocale, pay.getResources().getConfiguration().locale);
        assertNotEquals("th", appLocale.getLanguage());

        // Back cancels as well
        EasyBillsPaymentActivity back = open(bill);
        // Back gives the same 301 cancel result as the cancel button, and the locale is restored
        // in the same way.
        back.onBackPressed();
        assertEquals("301", response(back).getResCode());
        assertEquals(appLocale, back.getResources().getConfiguration().locale);
    }
}
