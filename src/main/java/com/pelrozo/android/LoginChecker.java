/*
 * Decides which screen to open at launch from values stored in the "pelrozo" preferences, then
 * closes itself. When "logged_out" is true or unset, the user goes to MainActivity. Otherwise, if
 * "stolovi" is "DA", a table screen opens; if not, table 0 is fetched from the server and an order
 * screen opens only when the reply grants operator rights.
 */
package com.pelrozo.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrozo.android.backend.Configs;
import com.pelrozo.android.tasks.GetTableTask;

import org.json.JSONObject;

public class LoginChecker extends AppCompatActivity {
    /**
     * Both fields are set in onCreate before GoToTableTanpaTable can read them.
     */
    private String serverRoot;
    private SharedPreferences pref;


    /**
     * Fetches table 0 for the stored operator, and on success opens the order screen with the raw
     * reply.
     */
    private void GoToTableTanpaTable() {
        GetTableTask getTableTask = new GetTableTask() {
            @Override
            public void onPostExecute(String result) {
                super.onPostExecute(result);
                // A null result, a reply that cannot be parsed, and a reply with no "Operater" key
                // each show a toast and leave this activity open.
                if (result != null) {
                    boolean priv = false;
                    try {
                        JSONObject json = new JSONObject(result);
                        // The match is exact and case-sensitive, so "true" or "True" counts as no
                        // permission.
                        if (json.getString("Operater").equals("TRUE")) {
                            priv = true;
                        }
                    } catch (Exception e) {
                        Toast.makeText(LoginChecker.this, "Server nije dostupan", Toast.LENGTH_LONG).show();
                        return;
                    }
                    try {
                        if (priv) {
                            Intent intent;
                            // The "sequence" flag, false by default, picks between the two order
                            // screens, and both receive the same JSON.
                            if (pref.getBoolean("sequence", false)) {
                                intent = new Intent(LoginChecker.this, OrderSequenceActivity.class);
                            } else {
                                intent = new Intent(LoginChecker.this, OrderActivity.class);
                            }
                            intent.putExtra("tableData", result);
                            LoginChecker.this.startActivity(intent);
                            // This activity finishes only after the next one starts, so Back does
                            // not return to this routing screen.
                            LoginChecker.this.finish();
                        } else {
                            Toast.makeText(LoginChecker.this, "Nemate ovlaštenje za preuzimanje stola", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(LoginChecker.this, "Server nije dostupan", Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(LoginChecker.this, "Server nije dostupan", Toast.LENGTH_LONG).show();
                    return;
                }
            }


            @Override
            public void onPreExecute() {
                super.onPreExecute();
            }
        };
        // The "random" value is whole seconds since the epoch, so for example 1700000000123 ms
        // becomes 1700000000, which keeps repeated requests in different seconds from having
        // identical URLs.
        String tableURL = serverRoot + Configs.tableURL + "?id=0&operater=" + pref.getString("operater", "") + "&random=" + String.valueOf(System.currentTimeMillis() / 1000);
        getTableTask.execute(tableURL);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = getSharedPreferences("pelrozo", Context.MODE_PRIVATE);
        serverRoot = pref.getString("serverRoot", "http://127.0.0.1:5055");
        // A missing "logged_out" counts as logged out, so a fresh install goes to MainActivity.
        if (!pref.getBoolean("logged_out", true)) {
            // "stolovi" is compared ignoring case and defaults to "DA", so only a stored value
            // other than "da" in any case leads to the direct table fetch.
            if (pref.getString("stolovi", "DA").equalsIgnoreCase("DA")) {
                // "default_stolovi" picks between the two table layouts and is false by default.
                if (pref.getBoolean("default_stolovi", false))
                    startActivity(new Intent(LoginChecker.this, TableCustomActivity.class));
                else
                    startActivity(new Intent(LoginChecker.this, TableActivity.class));
                // finish runs right after the start, and in this branch nothing is waited on.
                this.finish();
            } else
                GoToTableTanpaTable();
        } else {
            startActivity(new Intent(LoginChecker.this, MainActivity.class));
            this.finish();
        }
    }

}
