/*
 * Table selection screen: the operator builds a table number by typing or with keypad buttons, and
 * the OK button either loads that table or opens the open-tables screen, depending on
 * tableFunction. Loading calls the table URL through GetTableTask, checks the StolPostoji and
 * Operater flags in the JSON reply, and passes the raw reply to the order screen chosen by the
 * sequence preference. A second button sends the number to the spremiStol URL and clears the field
 * when the server answers done. The server root, operator, keypad labels and logout flag come from
 * the "pelrozo" preferences.
 */
package com.pelrozo.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrozo.android.backend.Configs;
import com.pelrozo.android.backend.RCMLibs;
import com.pelrozo.android.tasks.GetTableTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class TableActivity extends AppCompatActivity {
    private SharedPreferences pref;
    private String serverRoot;
    private Button btnOK, btnSpremiStol;
    private EditText edStol;
    /**
     * Created on the first ShowDialog and reused after that, so this screen holds at most one
     * progress dialog.
     */
    private ProgressDialog dialog;
    /**
     * Either "open" (show open tables) or "number" (load the typed table); the text watcher and
     * the keypad methods keep it and the OK label in step with the field.
     */
    private String tableFunction = "open";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table);
        pref = getSharedPreferences("pelrozo", MODE_PRIVATE);
        serverRoot = pref.getString("serverRoot", "");
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(pref.getString("operatorname", ""));
        edStol = findViewById(R.id.edStol);
        btnOK = findViewById(R.id.btnOK);
        btnSpremiStol = findViewById(R.id.btnSpremiStol);

        edStol.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every change, including setText from code, so clearing the field always
                // puts the button back to PREGLED and open mode.
                if (s.toString().length() > 0) {
                    btnOK.setText("OK");
                    tableFunction = "number";
                } else {
                    btnOK.setText("PREGLED");
                    tableFunction = "open";
                }
            }
        });
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tableFunction.equalsIgnoreCase("number")) {

                    GotoTable();
                } else if (tableFunction.equalsIgnoreCase("open")) {
                    ShowOpenTable();
                }
            }
        });
        btnSpremiStol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String stolValue = edStol.getText().toString();

                if (stolValue.isEmpty()) {
                    Toast.makeText(TableActivity.this, "Unesite broj stola", Toast.LENGTH_SHORT).show();
                } else {
                    // Runs off the UI thread; the reply only shows a toast and clears the field
                    // when done is TRUE.
                    String url = serverRoot + Configs.spremiStolURL + "?table=" + stolValue;
                    new SimpleApiCallTask().execute(url);
                }
            }
        });
        ((Button) findViewById(R.id.bt1)).setText(pref.getString("t1", "T"));
        ((Button) findViewById(R.id.bt2)).setText(pref.getString("t2", "S"));
        ((Button) findViewById(R.id.bt3)).setText(pref.getString("t3", "B"));
        ((Button) findViewById(R.id.bt4)).setText(pref.getString("t4", "K"));
        ((Button) findViewById(R.id.bt5)).setText(pref.getString("t5", "A"));
    }

    /**
     * Reads the number before the task starts so later edits cannot change the request; the
     * progress dialog shows in onPreExecute and is hidden on every reply path.
     */
    private void GotoTable() {
        final String tableNumber = edStol.getText().toString();

        AsyncTask<String, String, String> getTableTask = new GetTableTask() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ShowDialog();
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                HideDialog();

                if (result != null) {
                    System.out.println("INI YA YG DIPROSES " + result);
                    try {
                        JSONObject rez = new JSONObject(result);
                        // Only an explicit "FALSE" stops here; a reply without StolPostoji goes on
                        // to the operator check.
                        if (rez.has("StolPostoji")) {
                            if (rez.getString("StolPostoji").equals("FALSE")) {
                                Toast.makeText(TableActivity.this, "Stol ne postoji", Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        // A missing Operater key throws, lands in the catch and shows the
                        // server-unreachable toast, the same as unparsable JSON.
                        if (rez.getString("Operater").equals("TRUE")) {

                            // Clearing the field first means this screen shows an empty number and
                            // open mode when the user comes back.
                            edStol.setText("");
                            edStol.setError(null);
                            // The sequence preference, false by default, picks
                            // OrderSequenceActivity over OrderActivity; either one receives the
                            // whole reply as tableData.
                            boolean seq = pref.getBoolean("sequence", false);
                            Intent i;
                            if (seq == true) {
                                i = new Intent(TableActivity.this, OrderSequenceActivity.class);
                            }
                            else {
                                i = new Intent(TableActivity.this, OrderActivity.class);
                            }
                            i.putExtra("tableData", result);
                            Log.d("INI TABLE DATA > ", result);
                            startActivity(i);
                        } else {
                            Toast.makeText(TableActivity.this, "Nemate ovlaštenje za preuzimanje stola", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception ex) {
                        Toast.makeText(TableActivity.this, "Server nije dostupan", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(TableActivity.this, "Server nije dostupan", Toast.LENGTH_LONG).show();
                }
            }
        };
        // The random parameter is the current Unix time in seconds, so requests made in different
        // seconds have distinct URLs.
        String url = serverRoot
                + Configs.tableURL
                + "?id=" + tableNumber
                + "&operater=" + pref.getString("operater", "")
                + "&random=" + String.valueOf(System.currentTimeMillis() / 1000);
        Log.d("url", url);
        getTableTask.execute(url);
    }


    private void ShowOpenTable() {
        Intent intent = new Intent(this, OpenTableActivity.class);
        startActivity(intent);
    }

    /**
     * Shows an indeterminate progress dialog, reusing the one built on the first call.
     */
    public void ShowDialog() {
        if (dialog == null) {
            dialog = ProgressDialog.show(TableActivity.this, "", "Pričekajte...", true);
        } else {
            dialog.show();
        }
    }

    /**
     * Dismisses only when the dialog is showing, so repeated calls do nothing.
     */
    public void HideDialog() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * On DA, commit writes logged_out synchronously before MainActivity starts and this screen
     * finishes; NE runs an empty Runnable and leaves the screen open.
     */
    public void logout(View v) {
        RCMLibs.showDialog(TableActivity.this
                , "Odjava"
                , "Želite li se odjaviti?"
                , "DA", "NE", true
                , new Runnable() {
                    @Override
                    public void run() {
                        pref.edit().putBoolean("logged_out", true).commit();
                        startActivity(new Intent(TableActivity.this, MainActivity.class));
                        finish();
                    }
                }
                , new Runnable() {
                    @Override
                    public void run() {

                    }
                }
                , false
                , ""
                , null);
    }

    /**
     * Appends the tapped button's label as text, so a key relabelled through the t1 to t5
     * preferences adds that label rather than a digit.
     */
    public void NumberClick(View v) {
        btnOK.setText("OK");
        tableFunction = "number";
        edStol.setText(edStol.getText().toString() + ((Button) v).getText().toString());
    }

    public void onClearClicked(View v) {
        btnOK.setText("PREGLED");
        tableFunction = "open";
        edStol.setText("");
    }

    /**
     * Left empty so the back key does nothing; the screen is left through logout or by opening
     * another screen.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Sends one GET to params[0] with 5-second connect and read timeouts and returns the body with
     * its line breaks removed, or null on any exception, including error statuses, which make
     * getInputStream throw.
     */
    private class SimpleApiCallTask extends android.os.AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);

                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                return response.toString();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                // Also after a timeout or an error status, so the connection and its stream close.
                if (connection != null) connection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // A null reply, unparsable JSON or a reply without done TRUE passes silently and
            // leaves the field as it is.
            if (result != null) {
                try {
                    JSONObject jsonResponse = new JSONObject(result);
                    if (jsonResponse.has("done") && jsonResponse.getString("done").equalsIgnoreCase("TRUE")) {
                        Toast.makeText(TableActivity.this, "Poruka poslana", Toast.LENGTH_SHORT).show();
                        edStol.setText("");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
