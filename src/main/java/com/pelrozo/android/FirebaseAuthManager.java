package com.pelrozo.android;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.pelrozo.android.backend.RCMLibs;

import org.json.JSONObject;

/**
 * Email and password sign-in through Firebase Auth's REST API, for the token the card payment
 * needs.
 */
public class FirebaseAuthManager {

    /**
     * Public and not final, like the paths in Configs, so a run can point it at another host.
     */
    public static String signInURL = "https://identitytoolkit.googleapis.com/v1/accounts:signInWithPassword";

    public interface AuthCallback {
        void onResult(String idToken, String refreshToken);
    }

    /**
     * Signs in on a background thread and calls back on the main thread with both tokens, or with
     * two nulls when the sign-in fails for any reason (no key, server unreachable, refused).
     */
    public static void signIn(final String email, final String password, final AuthCallback callback) {
        new Thread() {
            public void run() {
                String idToken = null;
                String refreshToken = null;
                try {
                    // signIn gets no Context (and RCMLibs.con is never set), so the key is taken
                    // from the default FirebaseApp, which FirebaseInitProvider builds from the
                    // google_api_key string resource; without it getInstance() throws.
                    String apiKey = FirebaseApp.getInstance().getOptions().getApiKey();

                    JSONObject body = new JSONObject();
                    body.put("email", email);
                    body.put("password", password);
                    body.put("returnSecureToken", true);

                    String response = RCMLibs.postHttp(signInURL + "?key=" + apiKey, body.toString());
                    if (response != null) {
                        JSONObject obj = new JSONObject(response);
                        if (obj.has("idToken") && obj.has("refreshToken")) {
                            idToken = obj.getString("idToken");
                            refreshToken = obj.getString("refreshToken");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                final String id = idToken;
                final String refresh = refreshToken;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        callback.onResult(id, refresh);
                    }
                });
            }
        }.start();
    }
}
