/*
 * Takes a card payment through an external SoftPOS app for an amount in cents passed by the
 * caller. onCreate shows the formatted amount and, on first creation only, signs in with
 * FirebaseAuthManager; a successful sign-in stores the tokens and calls launchPayment.
 * launchPayment builds a JSON request, sends it as the "softpos_ecr" extra and starts the app
 * through paymentLauncher. The launcher's callback parses the JSON reply: only an approved result
 * returns card details to the caller with RESULT_OK and closes the screen, while other outcomes
 * just show a toast.
 */
package com.pelrozo.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends AppCompatActivity {

    private final String softPosPackageName = "com.sevenpay.tnp_test";

    /**
     * Registered as a field initializer so it exists before the activity starts, which
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher<Intent> paymentLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            // Both RESULT_OK and a non-null data intent are needed; anything else
                            // is treated as failure and only toasts.
                            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                                String paymentResponse = result.getData().getStringExtra("softpos_ecr");
                                Log.d("PaymentActivity", "Payment response: " + paymentResponse);
                                try {
                                    // Parse final response
                                    JSONObject json = new JSONObject(paymentResponse);
                                    // A missing or non-integer "actionResult" throws
                                    // JSONException, which is caught below, so no result is set
                                    // and the screen stays open.
                                    int actionResult = json.getInt("actionResult");
                                    JSONObject additionalData = json.optJSONObject("additionalData");
                                    String rrn = "";
                                    String cardType = "";
                                    String cardNumber = "";
                                    String transactionCryptogram = "";
                                    String tsi = "";
                                    // When additionalData is absent all five values stay ""; when
                                    // it is present but lacks a key, optString returns the null
                                    // fallback, so that extra is null.
                                    if (additionalData != null) {
                                         rrn = additionalData.optString("rrn", null);
                                         cardNumber = additionalData.optString("cardNumber", null);
                                         cardType = additionalData.optString("cardType", null);
                                         transactionCryptogram = additionalData.optString("transactionCryptogram", null);
                                         tsi = additionalData.optString("tsi", null);
                                    }
                                    // Only case 0 sets a result and finishes; declined, canceled
                                    // and unknown codes leave the screen open, and closing it then
                                    // via the button returns RESULT_CANCELED, the default when no
                                    // result was set.
                                    switch (actionResult) {
                                        case 0:


                                            Log.d("PaymentActivity", "Transaction approved");
                                            Toast.makeText(PaymentActivity.this, "Transakcija USPJEŠNA", Toast.LENGTH_SHORT).show();
                                            Intent returnIntent = new Intent();
                                            returnIntent.putExtra("rrn", rrn);
                                            returnIntent.putExtra("cardNumber", cardNumber);
                                            returnIntent.putExtra("cardType", cardType);
                                            returnIntent.putExtra("transactionCryptogram", transactionCryptogram);
                                            returnIntent.putExtra("tsi", tsi);
                                            returnIntent.putExtra("payment_response", "Transaction approved");
                                            setResult(RESULT_OK, returnIntent);
                                            finish();
                                            break;
                                        case 1:
                                            Log.d("PaymentActivity", "Transaction declined");
                                            Toast.makeText(PaymentActivity.this, "Transakcija NEUSPJEŠNA!", Toast.LENGTH_SHORT).show();
                                            break;
                                        case 2:
                                            Log.d("PaymentActivity", "Transaction canceled");
                                            Toast.makeText(PaymentActivity.this, "Transakcija OTKAZANA!", Toast.LENGTH_SHORT).show();
                                            break;
                                        default:
                                            Log.w("PaymentActivity", "Unknown actionResult: " + actionResult);
                                    }
                                } catch (JSONException e) {
                                    Log.e("PaymentActivity", "Failed to parse payment response JSON", e);
                                }

                            } else {
                                // Handle payment failure or cancellation
                                Toast.makeText(PaymentActivity.this, "Transakcija NEUSPJEŠNA!", Toast.LENGTH_SHORT).show();
                                Log.e("PaymentActivity", "Payment failed or canceled: " );
                            }
                        }
                    });
    /**
     * Set only by the sign-in callback, just before launchPayment runs.
     */
    private String idToken;
    private String refreshToken;
    private String merchantTaxID;
    /**
     * Amount in cents, e.g. 1250 means 12.50.
     */
    private int transactionAmount;

    /**
     * getLaunchIntentForPackage returns null when the SoftPOS app is not installed or has no
     * launcher activity; that case only logs, leaving the amount on screen with no payment
     * started.
     */
    private void launchPayment() {
        PackageManager pm = getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(softPosPackageName);

        if (launchIntent != null) {
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Passed to the SoftPOS app as the "activity_for_result" extra with value 2.
            int ACTIVITY_CODE = 2;
            launchIntent.putExtra("activity_for_result", ACTIVITY_CODE);

            try {
                // Create JSON payment data
                JSONObject paymentData = new JSONObject();
                paymentData.put("partnerID", "PARTNER_ID_PLACEHOLDER");
                // A null merchantTaxID (extra absent) makes Android's put drop the key instead of
                // sending null.
                paymentData.put("merchantTaxID", merchantTaxID);
                paymentData.put("senderAppID", getPackageName());
                paymentData.put("version", "2.1");
                paymentData.put("ecrID", 1234);
                paymentData.put("sequenceNumber", 4444);
                paymentData.put("transactionType", 1);
                // Sent as the integer cent value, not the formatted euro string shown on screen.
                paymentData.put("transactionAmount", transactionAmount);
                paymentData.put("amountCurrency", 978);
                paymentData.put("timestamp", String.valueOf(System.currentTimeMillis()));
                paymentData.put("idToken", idToken);

                // Pass JSON payload as extra
                launchIntent.putExtra("softpos_ecr", paymentData.toString());

                // Start activity for result
                paymentLauncher.launch(launchIntent);
            } catch (Exception e) {
                Log.e("PaymentActivity", "Error creating payment data JSON: " + e.getMessage());
            }
        } else {
            Log.e("PaymentActivity", "7Pay SoftPOS app not installed.");
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to 0 when the caller sends no amount, which is then shown and sent as 0.
        transactionAmount =getIntent().getIntExtra("transactionAmount", 0);

        merchantTaxID = getIntent().getStringExtra("merchantTaxID");

        setContentView(R.layout.activity_payment);

        TextView tvAmount = findViewById(R.id.tvAmount);
        Button btnClosePayment = findViewById(R.id.btnClosePayment);

        // Convert cents to Euros
        double amountInEuros = transactionAmount / 100.0;

        // Format amount with Euro sign and decimals
        String formattedAmount = "€ " + String.format(Locale.getDefault(), "%.2f", amountInEuros);

        // Set formatted text to TextView
        tvAmount.setText(formattedAmount);

        btnClosePayment.setOnClickListener(v -> finish());

        // Sign in to Firebase and get ID token, then launch payment automatically. Only on the
        // first create: a recreated screen gets the launched payment's result instead. The account
        // is a setting in "pelrozo", with the built-in account as its default.
        if (savedInstanceState != null) return;
        SharedPreferences pref = getSharedPreferences("pelrozo", MODE_PRIVATE);
        // Credentials come from "paymentEmail" and "paymentPassword" in the "pelrozo" preferences,
        // with the built-in values as defaults.
        FirebaseAuthManager.signIn(pref.getString("paymentEmail", "payments@merchant.example"), pref.getString("paymentPassword", "PASSWORD_PLACEHOLDER"), new FirebaseAuthManager.AuthCallback() {
            @Override
            public void onResult(String idToken, String refreshToken) {
                // Both tokens must be present; otherwise nothing is launched and the screen just
                // shows the amount.
                if (idToken != null && refreshToken != null) {
                    PaymentActivity.this.idToken = idToken;
                    PaymentActivity.this.refreshToken = refreshToken;
                    launchPayment();
                } else {
                    Log.e("PaymentActivity", "Failed to retrieve token.");
                }
            }
        });

    }
}
