/*
 * Tests the payment screen, which hands an amount to an external payment app for a result and
 * turns that app's reply into its own result or a toast. start() points sign-in at the local
 * server and makes the payment app resolvable as an installed launcher activity. It then starts
 * PaymentActivity with an amount in cents and a tax id, waits for the outgoing request and parses
 * its "softpos_ecr" JSON. answer() delivers a reply to that recorded request. The fields carry the
 * screen and its request from start() to answer(), so start() must run first.
 */
package com.pelrozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class PaymentTest extends AppTestBase {

    private static final String SOFTPOS = "com.sevenpay.tnp_test";

    private ActivityController<PaymentActivity> controller;
    private PaymentActivity payment;
    private ShadowActivity.IntentForResult softPos;

    /** PaymentActivity as the order screen starts it, with the SoftPOS app installed; returns its request. */
    private JSONObject start() throws Exception {
        // Sign-in goes to the test server, so the request's idToken can be matched against the
        // tokens the server issued.
        FirebaseAuthManager.signInURL = server.url() + "/v1/accounts:signInWithPassword";
        ComponentName pos = new ComponentName(SOFTPOS, SOFTPOS + ".MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The payment package is registered with a launcher filter so the screen's request
        // resolves to it.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(pos);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(pos, launcher);
        Intent intent = new Intent(context, PaymentActivity.class)
                .putExtra("transactionAmount", 1250).putExtra("merchantTaxID", "47362581906");
        controller = Robolectric.buildActivity(PaymentActivity.class, intent);
        payment = controller.setup().get();
        // The request is started only after some delay, so this polls until one is recorded.
        await(() -> shadowOf(payment).peekNextStartedActivityForResult() != null);
        softPos = shadowOf(payment).getNextStartedActivityForResult();
        return new JSONObject(softPos.intent.getStringExtra("softpos_ecr"));
    }

    private void answer(int resultCode, String softposEcr) {
        // The reply always carries the extra, even when it is null.
        shadowOf(payment).receiveResult(softPos.intent, resultCode, new Intent().putExtra("softpos_ecr", softposEcr));
    }

    @Test
    public void approvedPaymentReturnsRrnAndCard() throws Exception {
        JSONObject request = start();
        assertEquals("€ 12.50", ((TextView) payment.findViewById(R.id.tvAmount)).getText().toString());
        assertEquals(SOFTPOS, softPos.intent.getComponent().getPackageName());
        assertEquals(server.idTokens().get(0), request.getString("idToken"));
        assertEquals(1250, request.getInt("transactionAmount"));
        answer(Activity.RESULT_OK, "{\"actionResult\":0,\"additionalData\":{\"rrn\":\"123456789012\","
                + "\"cardNumber\":\"****1234\",\"cardType\":\"VISA\",\"transactionCryptogram\":\"AB12\",\"tsi\":\"E800\"}}");
        assertTrue(payment.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        Intent result = shadowOf(payment).getResultIntent();
        assertEquals("123456789012", result.getStringExtra("rrn"));
        assertEquals("****1234", result.getStringExtra("cardNumber"));
        assertEquals("VISA", result.getStringExtra("cardType"));
        assertEquals("AB12", result.getStringExtra("transactionCryptogram"));
        assertEquals("E800", result.getStringExtra("tsi"));
    }

    @Test
    public void declinedCancelledOrAbandonedKeepTheScreen() throws Exception {
        // actionResult 1 means failed and 2 means cancelled; an empty code stands for a cancelled
        // result with no body, which also reads as failed.
        String[][] cases = {{"1", "Transakcija NEUSPJEŠNA!"}, {"2", "Transakcija OTKAZANA!"}, {"", "Transakcija NEUSPJEŠNA!"}};
        for (String[] c : cases) {
            start();
            // Clears toasts from earlier rounds so only this reply's toast is checked.
            ShadowToast.reset();
            if (c[0].isEmpty()) answer(Activity.RESULT_CANCELED, null);
            else answer(Activity.RESULT_OK, "{\"actionResult\":" + c[0] + "}");
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            assertFalse(payment.isFinishing());
        }
    }

    @Test
    public void requestCarriesTheCallersMerchantTaxId() throws Exception {
        assertEquals("47362581906", start().getString("merchantTaxID"));
    }

    @Test
    public void recreatedScreenStartsNoSecondPayment() throws Exception {
        start();
        // recreate() rebuilds the screen as after a configuration change; the pause and idle give
        // any second sign-in time to happen.
        payment = controller.recreate().get();
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        // One issued token and no new request prove the rebuilt screen did not start a second
        // payment.
        assertEquals(1, server.idTokens().size());
        assertNull(shadowOf(payment).getNextStartedActivityForResult());
        // The reply to the first request still reaches the rebuilt screen and is accepted.
        answer(Activity.RESULT_OK, "{\"actionResult\":0}");
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
    }
}
