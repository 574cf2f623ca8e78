/*
 * Tests EasyBillsCheckTxnActivity against the local server. check starts the screen with an access
 * key, a transaction id and a reference, waits until the screen finishes itself and reads the
 * EasyBillsResponse from its result intent. One test first creates a payment request at the server
 * and expects status P with that request's reference number and total. The other expects failure
 * codes for an unknown transaction and for an empty reference.
 */
package com.garrovo.easybillsdk;

import static com.garrovo.PaymentFlow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.garrovo.PaymentFlow;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EasyBillsCheckTxnActivityTest {

    @BeforeClass
    public static void server() {
        // Reading PaymentFlow.SERVER starts the local server before any test runs; the assertion
        // checks that an http address came back.
        assertEquals("http", PaymentFlow.SERVER.substring(0, 4));
    }

    private static EasyBillsResponse check(String transactionId, String ref1) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EasyBillsCheckTxnActivity.class);
        intent.putExtra(EasyBillsSDK.PARAMS, new EasyBillsSDK("access-key", transactionId, ref1));
        EasyBillsCheckTxnActivity activity = Robolectric.buildActivity(EasyBillsCheckTxnActivity.class, intent).setup().get();
        // waitUntil keeps running the main looper until the server's answer has been handled and
        // the screen has finished itself.
        waitUntil(activity::isFinishing);
        // Failures also come back as RESULT_OK; only the codes inside the response tell them
        // apart.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getParcelableExtra(EasyBillsResponse.RESPONSE);
    }

    @Test
    public void transactionIsChecked() throws Exception {
        String transactionId = "TX" + System.nanoTime();
        JSONObject request = new JSONObject(PaymentFlow.read(PaymentFlow.post(PaymentFlow.SERVER + "/easybills/paymentRequest",
                "billerId=B100&transactionId=" + transactionId + "&amount=250.00&currencyCode=764")));

        EasyBillsResponse state = check(transactionId, "INV-1");
        assertEquals("000", state.getResCode());
        assertEquals("P", state.getStatus());
        assertEquals(request.getString("referenceNo"), state.getUniqueTransactionCode());
        // The total the server reports for the requested 250.00 is pinned as 253.75.
        assertEquals("253.75", state.getTotalAmount());
        assertEquals("INV-1", state.getRef1());
    }

    @Test
    public void unknownTransactionOrMissingReferenceFails() {
        EasyBillsResponse unknown = check("NO-SUCH-TX", "INV-1");
        assertEquals("421", unknown.getResCode());
        assertEquals("F", unknown.getStatus());

        // An empty ref1 fails with a code of its own, separate from the unknown-transaction code.
        EasyBillsResponse noRef = check("TX1", "");
        assertEquals("309", noRef.getResCode());
        assertEquals("F", noRef.getStatus());
    }
}
