/*
 * Drives My3DSActivity under Robolectric the way a calling app would. open() puts a My2c2pSDK
 * request in the "My2c2pSDK" extra and brings the form up, fillCard and pickCountry fill it in,
 * and response() reads the result the form set on itself. The tests follow a card through the
 * secure step, a decline, a cancel, and the card-number checks. The PaymentFlow helpers start,
 * type into and return results between the screens.
 */
package com.garrovo.my2c2psdk.cores;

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
import android.widget.ListView;
import android.widget.TextView;

import com.garrovo.PaymentFlow;
import com.garrovo.my2c2psdk.R;

import java.util.Locale;

import org.json.JSONObject;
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
public class My3DSActivityTest {

    @BeforeClass
    public static void server() {
        // Runs once before any test, so every test fails together unless PaymentFlow.SERVER is a
        // plain http URL.
        assertTrue(PaymentFlow.SERVER.startsWith("http://"));
    }

    private static My3DSActivity open() {
        My2c2pSDK request = new My2c2pSDK();
        request.merchantID = "SHOP";
        // nanoTime gives each form opened during the run its own transaction code.
        request.uniqueTransactionCode = "U" + System.nanoTime();
        request.description = "Concert ticket";
        // The form reports this amount back as "250.00", as the paid test checks.
        request.amount = 250;
        request.currencyCode = "764";
        request.privateKey = "merchant-key";
        request.isPaymentUI = true;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), My3DSActivity.class);
        intent.putExtra("My2c2pSDK", request);
        // setup() takes the activity through create, start and resume, so its views exist before
        // anything is typed.
        return Robolectric.buildActivity(My3DSActivity.class, intent).setup().get();
    }

    private static void fillCard(My3DSActivity form, String cardNo, String expiry) {
        type(form, R.id.et_cardNo, cardNo);
        type(form, R.id.et_cardHolderName, "SOMCHAI JAIDEE");
        type(form, R.id.et_expiryDate, expiry);
        type(form, R.id.et_cvv2, "123");
        type(form, R.id.et_bankName, "Kasikornbank");
    }

    private static void pickCountry(My3DSActivity form, String code) {
        click(form, R.id.et_bankCountry);
        IntentForResult pick = started(form);
        // The picker is built from the intent the form started, so it gets whatever extras the
        // form put on it.
        CountryActivity countries = Robolectric.buildActivity(CountryActivity.class, pick.intent).setup().get();
        ListView list = countries.getListView();
        int position = 0;
        while (!list.getItemAtPosition(position).equals(new Locale("", code).getDisplayCountry())) position++;
        list.performItemClick(null, position, position);
        // Hands the picker's result back to the form; the paid test then checks the chosen name in
        // et_bankCountry.
        returnResult(form, pick, countries);
    }

    private static My2c2pResponse response(Activity activity, int resultCode) {
        // The result code is checked first, so a wrong outcome fails here rather than on the
        // extra.
        assertEquals(resultCode, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getParcelableExtra("Response");
    }

    @Test
    public void cardPaidThroughTheFormAndItsSecureStep() throws Exception {
        My3DSActivity form = open();
        fillCard(form, "2223000048400011", "1239");
        pickCountry(form, "TH");
        assertEquals("Thailand", ((TextView) form.findViewById(R.id.et_bankCountry)).getText().toString());
        click(form, R.id.btn_submit);

        IntentForResult secureStep = started(form);
        // The secure step is expected to be started for result with request code 2.
        assertEquals(2, secureStep.requestCode);
        ThreeDSecureActivity secure = Robolectric.buildActivity(ThreeDSecureActivity.class, secureStep.intent).setup().get();
        authenticate(secure, "confirm");
        // Once the secure screen's result is back, the form has already finished with the payment
        // result.
        returnResult(form, secureStep, secure);
        assertTrue(form.isFinishing());

        My2c2pResponse paid = response(form, Activity.RESULT_OK);
        assertEquals("00", paid.getResponseCode());
        assertEquals("A", paid.getStatus());
        assertEquals("250.00", paid.getAmount());
        // Only the first six and last four digits are kept: 2223000048400011 gives
        // 222300XXXXXX0011.
        assertEquals("222300XXXXXX0011", paid.getPan());
        // The raw response must be JSON that carries a non-empty tranRef.
        assertFalse(new JSONObject(paid.getRaw()).getString("tranRef").isEmpty());
    }

    @Test
    public void expiredCardIsDeclined() {
        My3DSActivity form = open();
        fillCard(form, "4111111111111111", "0120");
        pickCountry(form, "TH");
        click(form, R.id.btn_submit);
        // The decline comes back after the click, so the test polls until the form finishes
        // instead of checking at once.
        waitUntil(form::isFinishing);

        My2c2pResponse declined = response(form, Activity.RESULT_OK);
        assertEquals("54", declined.getResponseCode());
        assertEquals("F", declined.getStatus());
        assertFalse(declined.getRaw().isEmpty());
    }

    @Test
    public void cancelledFormReturnsCode301() {
        My3DSActivity form = open();
        click(form, R.id.btn_cancel);
        // A cancel still sets a Response extra, with RESULT_CANCELED, code "301" and status "C".
        My2c2pResponse cancelled = response(form, Activity.RESULT_CANCELED);
        assertEquals("301", cancelled.getResponseCode());
        assertEquals("C", cancelled.getStatus());
    }

    @Test
    public void cardNumberRules() {
        My3DSActivity form = open();
        fillCard(form, "4111111111111112", "1239");
        click(form, R.id.btn_submit);
        // This number differs from the card in the decline test only in its last digit, and it is
        // refused before the country is looked at.
        assertEquals(form.getString(R.string.my2c2pSDK_err_invalid_pan), ShadowToast.getTextOfLatestToast());

        // American Express 37, Diners 36 and 38 and Mastercard 2 are card brands too
        for (String cardNo : new String[] {"378282246310005", "36227206271667", "38520000023237", "2223000048400011"}) {
            type(form, R.id.et_cardNo, cardNo);
            click(form, R.id.btn_submit);
            // Each of these numbers gets past the card check and stops at the next one, because no
            // country was picked.
            assertEquals(form.getString(R.string.my2c2pSDK_err_empty_country), ShadowToast.getTextOfLatestToast());
        }
        // None of the four numbers ended with the card_none toast.
        assertNotEquals(form.getString(R.string.my2c2pSDK_err_card_none), ShadowToast.getTextOfLatestToast());
        // No submission got through, so the form is still open.
        assertFalse(form.isFinishing());
    }
}
