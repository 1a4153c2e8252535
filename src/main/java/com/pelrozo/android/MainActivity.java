/*
 * Runs the operator login screen: on start it requests storage and notification permissions,
 * resets the local database, loads the QR and printer settings, and opens the settings screen when
 * no server root is stored. A login is either typed on the keypad or restored from preferences
 * when the last session did not log out. It runs UpdateData, then the GetItemTask sync, then
 * fetchCompanyOIB and HandleLogin, whose response opens a table screen or goes through GotoTable
 * to an order screen. All of these steps share the "pelrozo" preferences, the serverRoot field and
 * one progress dialog. Printer state lives in static Statis fields: CheckPrinter sets the device
 * and probes it on its own thread, and the test print reuses that device.
 */
package com.pelrozo.android;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrozo.android.backend.Configs;
import com.pelrozo.android.backend.DbOperation;
import com.pelrozo.android.backend.Statis;
import com.pelrozo.android.tasks.GetItemTask;
import com.pelrozo.android.tasks.GetTableTask;
import com.pelrozo.android.tasks.LoginTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import unnamed.PermissionHelper;

public class MainActivity extends AppCompatActivity {

    /**
     * Created on the first ShowDialog call and reused after that, so every task on this screen
     * shows and hides this same dialog.
     */
    private ProgressDialog dialog;
    /**
     * Set only by the test-print handler, from the shared printer socket, and closed again once
     * that print ends.
     */
    private OutputStream outputStream;
    private InputStream inputStream;

    /**
     * Static, so it outlives this activity instance; checkBtnAsync cancels any earlier check still
     * held here before it starts a new one.
     */
    public static AsyncTask<Void, Void, Boolean> btAsync;

    private EditText edOperator;


    /**
     * Holds the settings, the login state ("logged_out", "logged_in_user", "operater") and the
     * flags that HandleLogin writes from the server response.
     */
    private SharedPreferences pref;


    /**
     * "-" marks an unset root in onCreate, while UpdateData reloads it with a local default;
     * HandleLogin writes back the value that just worked.
     */
    private String serverRoot = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MainActivity", "onCreate() called. App might be restarting.");
        // A launch intent carrying both "title" and "message" extras pops up the notification
        // dialog right away; onNewIntent covers an instance that is already running.
        handleNotificationIntent(getIntent()); // Obrada notifikacijskog intenta
        setContentView(R.layout.activity_main);
        pref = getSharedPreferences("pelrozo", MODE_PRIVATE);

        // Request External Storage
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Only request code 101 is acted on in onRequestPermissionsResult; the outcome of this
            // code-100 request is not checked there.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    100);
        }

        // Request POST_NOTIFICATIONS (API 33+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        101);
            }
        }



        DbOperation db = new DbOperation(this, "pelrozo.db");

        // forceCopy runs outside the try, but failures in the open–clear–close block are only
        // printed, so the screen still loads; UpdateData later reads the max ids from this same
        // file.
        db.forceCopy();
        try {
            db.open();
            db.clear();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        edOperator = (EditText) findViewById(R.id.edOperator);

        //Provjeri da li je unesena postava
        serverRoot = pref.getString("serverRoot", "-");
        // The settings screen opens on top while onCreate goes on, so this screen stays below it
        // on the back stack.
        if (serverRoot.equalsIgnoreCase("-")) {
            Intent i = new Intent(MainActivity.this, SettingActivity.class);
            startActivity(i);
        }

        //QR modul postavke
        Statis.Setting_QrModel=pref.getInt("setting_qr_model",48);
        Statis.Setting_QrErrCorrection=pref.getInt("setting_qr_error",48);
        Statis.Setting_QrSize=pref.getInt("setting_qr_size",8);

        Button btnOK = (Button) findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty field is marked on the field itself and no request is sent.
                if (edOperator.getText().toString().length() <= 0) {
                    edOperator.setError("Ispunite ovo polje");
                    return;
                }

                // An operator number that is no int can't be an operator id: refused as the
                // server refuses an unknown one.
                int user;
                try {
                    user = Integer.parseInt(edOperator.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(MainActivity.this, "Neispravna lozinka", Toast.LENGTH_LONG).show();
                    edOperator.setText("");
                    return;
                }

                // Stored with commit before the sync starts. The next onCreate sees "logged_out"
                // as false and logs in again on its own: typing 42 stores 42, and a restart fills
                // the field with "42" and calls UpdateData.
                pref.edit()
                        .putBoolean("logged_out", false)
                        .putInt("logged_in_user", user)
                        .commit();

                UpdateData();
            }
        });

        //Printer
        Button btnSpojiPrinter = (Button) findViewById(R.id.btnSpojiPrinter);
        Button btnTestirajIspis = (Button) findViewById(R.id.btnTestirajIspis);
        // Both printer buttons are shown only when printMode is "BELT", compared ignoring case; in
        // every other mode they are GONE.
        if (pref.getString("printMode", "").equalsIgnoreCase("BELT")) {
            btnSpojiPrinter.setVisibility(View.VISIBLE);
            btnTestirajIspis.setVisibility(View.VISIBLE);
        } else {
            btnSpojiPrinter.setVisibility(View.GONE);
            btnTestirajIspis.setVisibility(View.GONE);
        }

        btnSpojiPrinter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Runs on the UI thread. CheckPrinter starts its own thread for the blocking
                // connect, and its return value is ignored here.
                CheckPrinter();
            }
        });

        btnTestirajIspis.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                try {
                    // The same UUID is used by the probe socket in CheckPrinter.
                    UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

                    // Needs Statis.PrinterBluetoothDevice from an earlier CheckPrinter. Any
                    // failure here, including no device set yet, ends the click after a
                    // best-effort close and shows no toast.
                    Statis.PrinterBluetoothSocket = Statis.PrinterBluetoothDevice.createRfcommSocketToServiceRecord(uuid);
                    Statis.PrinterBluetoothSocket.connect();

                    outputStream = Statis.PrinterBluetoothSocket.getOutputStream();
                    inputStream = Statis.PrinterBluetoothSocket.getInputStream();

                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        Statis.PrinterBluetoothSocket.close();
                    } catch (Exception ex) {
                    }
                    return;
                }

                String BILL = "";

                BILL = BILL + "Testni ispis" + "\n";
                BILL = BILL + "www.vendor.example" + "\n";
                BILL = BILL + "" + "\n";
                BILL = BILL + "" + "\n";
                BILL = BILL + "" + "\n";

                try {
                    // getBytes("ASCII") turns each non-ASCII character in BILL into '?', so only
                    // ASCII text prints as written.
                    outputStream.write(BILL.toString().getBytes("ASCII"));
                    outputStream.flush();

                    // Waits 100 ms after flush before closing the streams and the socket, so the
                    // close does not cut off bytes still being sent.
                    Thread.sleep(100);
                    outputStream.close();
                    inputStream.close();
                    Statis.PrinterBluetoothSocket.close();


                    Toast.makeText(MainActivity.this, "Testni ispis završen", Toast.LENGTH_SHORT).show();

                } catch (Exception e) {
                    Log.d("PRINTING", "problem 4");
                    e.printStackTrace();
                    try {
                        // Closing the socket also closes both of its streams.
                        Statis.PrinterBluetoothSocket.close();
                    } catch (IOException ex) {
                    }
                }
            }
        });

        //Jel imamo bluetooth printer
        if (pref.getString("printMode", "").equalsIgnoreCase("PC")||pref.getString("printMode", "").equalsIgnoreCase("BELT")) {
            checkBtnAsync();
        }

        //login tip - da li je poslije zadnjeg logout-a
        if (!pref.getBoolean("logged_out", true)) {
            edOperator.setText(String.valueOf(pref.getInt("logged_in_user", 1)));
            UpdateData();
        }
    }



    /**
     * Syncs groups and items, then starts the login. The preferences are reloaded here, and the
     * fallback root differs from onCreate's "-" sentinel.
     */
    private void UpdateData() {
        pref = getSharedPreferences("pelrozo", MODE_PRIVATE);
        serverRoot = pref.getString("serverRoot", "http://127.0.0.1:5055");

        int maxGroupID = 0;
        int maxArtikliID = 0;
        // The random parameter is in whole seconds, for example 1234567 ms gives random=1234, so
        // two requests in the same second carry the same value.
        String groupURL = serverRoot + Configs.groupURL + "?random=" + String.valueOf(System.currentTimeMillis() / 1000);
        String artikliURL = serverRoot + Configs.artikiURL + "?random=" + String.valueOf(System.currentTimeMillis() / 1000);

        // The highest stored group and item ids are read first; the same DbOperation, closed after
        // that, is handed to the task through setDB.
        DbOperation db = new DbOperation(this, "pelrozo.db");
        db.open();
        maxGroupID = db.getMaxid("groups", "grupa");
        maxArtikliID = db.getMaxid("items", "artsifra");
        db.close();

        GetItemTask tsk = new GetItemTask() {
            @Override
            public void onPostExecute(String result) {
                super.onPostExecute(result);

                System.out.println("INI YA " + result);

                // HideDialog runs twice on success; the second call does nothing because
                // HideDialog checks isShowing.
                HideDialog();

                if (result == null)
                    Toast.makeText(MainActivity.this, "Server nije dostupan", Toast.LENGTH_LONG).show();
                else {
                    HideDialog();

                    // Nakon uspješne sinkronizacije dohvaćamo OIB
                    fetchCompanyOIB();
                    HandleLogin();
                }
            }

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                ShowDialog();
            }
        };

        tsk.setDB(db);
        // The arguments go in this order: group URL, item URL, max group id, max item id.
        tsk.execute(groupURL, artikliURL, String.valueOf(maxGroupID), String.valueOf(maxArtikliID));


    }

    public void onClearClicked(View v) {
        edOperator.setText("");
    }

    public void NumberClick(View v) {
        // Appends the pressed button's label, so pressing "4" and then "2" leaves "42".
        edOperator.setText(edOperator.getText().toString() + ((Button) v).getText().toString());
    }

    public void ShowDialog() {

        if (dialog == null) {
            // ProgressDialog.show both creates and shows the dialog; later calls show the same
            // instance again.
            dialog = ProgressDialog.show(this, "", "Pričekajte...", true);
        } else {
            dialog.show();
        }
    }

    public void HideDialog() {

        // Does nothing when no dialog exists or it is already hidden, so every task can call it
        // without checking.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1234 matches the enable-Bluetooth request in checkBtnAsync; on RESULT_OK the whole check
        // runs again.
        if (requestCode == 1234) {
            if (resultCode == RESULT_OK) {
                checkBtnAsync();
            } else {
                Toast.makeText(this, "Bluetooth nije omogućen", Toast.LENGTH_SHORT).show();
            }
        }
    }




    /**
     * Checks the permission and adapter state first; each of those branches returns before any
     * printer check is queued.
     */
    private void checkBtnAsync() {
        Statis.PrinterBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If Android 12 or newer, make sure BLUETOOTH_CONNECT is granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and newer, a missing BLUETOOTH_CONNECT is requested and the method
            // returns, so no printer check starts on this call.
            if (PermissionHelper.checkBluetoothConnect(this) != PackageManager.PERMISSION_GRANTED) {
                PermissionHelper.request(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT});
                return;
            }
        }

        // A disabled adapter is handled through the system enable prompt; onActivityResult calls
        // this method again once the user accepts.
        if (!Statis.PrinterBluetoothAdapter.isEnabled()) {
            Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(i, 1234);
            return;
        }


        if (btAsync != null) {
            try {

                // cancel(true) stops only the earlier AsyncTask; a probe thread that CheckPrinter
                // already started keeps running.
                btAsync.cancel(true);
                btAsync = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        btAsync = new AsyncTask<Void, Void, Boolean>() {
            @Override
            public Boolean doInBackground(Void... voids) {
                return CheckPrinter();
            }

            @Override
            public void onPostExecute(Boolean aBoolean) {
                // False only when CheckPrinter hit an exception before starting its probe thread.
                if (!aBoolean) {
                    Toast.makeText(MainActivity.this, "Printer nije spojen", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * For BELT, closes a connected shared socket, sets the adapter and device from "printMac" and
     * starts a probe thread. It returns true as soon as that thread starts, so the result of the
     * connect reaches the user only through toasts. Every other mode returns true at once.
     */
    public boolean CheckPrinter() {
        // TEST PRINTER
        if (pref.getString("printMode", "").equalsIgnoreCase("BELT")) {
            try {
                if (Statis.PrinterBluetoothSocket != null) {
                    if (Statis.PrinterBluetoothSocket.isConnected()) {
                        Statis.PrinterBluetoothSocket.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {

                Statis.PrinterBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                if (!Statis.PrinterBluetoothAdapter.isEnabled()) {
                    // enable() only starts turning the adapter on; the code goes on without
                    // waiting for it to finish.
                    Statis.PrinterBluetoothAdapter.enable();
                }

                // An address the adapter rejects throws here, which lands in the outer catch and
                // returns false.
                Statis.PrinterBluetoothDevice = Statis.PrinterBluetoothAdapter.getRemoteDevice(pref.getString("printMac", ""));

                // Posted to the UI thread because this method can run on the AsyncTask worker
                // thread started by checkBtnAsync.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(MainActivity.this, "Spajam se na printer...", Toast.LENGTH_SHORT).show();
                    }
                });

                new Thread() {
                    BluetoothSocket probe;

                    public void run() {
                        Looper.prepare();
                        // Discovery is stopped first because an ongoing scan slows down connect().
                        Statis.PrinterBluetoothAdapter.cancelDiscovery();
                        try {
                            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
                            // A socket of its own, so the test print's shared socket is not
                            // replaced or closed by this probe.
                            probe = Statis.PrinterBluetoothDevice.createRfcommSocketToServiceRecord(uuid);
                            // connect() blocks until it succeeds or throws, which is why it runs
                            // on this thread and not on the caller's.
                            probe.connect();

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(MainActivity.this, "Printer je spojen!", Toast.LENGTH_SHORT).show();
                                    try {
                                        // The probe only tests whether the printer can be reached;
                                        // it is closed after the success toast, so no connection
                                        // stays open.
                                        probe.close();
                                    } catch (IOException ex) {

                                    }
                                }
                            });

                        } catch (IOException e) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(MainActivity.this, "Printer nije spojen!", Toast.LENGTH_SHORT).show();
                                }
                            });

                            try {
                                if (probe != null) probe.close();
                            } catch (IOException ex) {

                            }
                        }
                    }
                }.start();

                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        } else {
            return true;
        }

    }

    @Override
    public void onDestroy() {
        try {
            // If no socket was ever created, the null dereference is caught and printed here, and
            // super.onDestroy still runs.
            Statis.PrinterBluetoothSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    //- UDALJENO POSLUZITELJSTVO (servlet)

    private void GotoTable() {

        // Asks the server for table 0 as the stored operator. "Operater" must be exactly "TRUE",
        // matched case-sensitively, to open an order screen, which gets the whole JSON as
        // "tableData".
        GetTableTask tsk = new GetTableTask() {
            @Override
            public void onPostExecute(String result) {
                super.onPostExecute(result);

                HideDialog();

                if (result == null) {
                    Toast.makeText(MainActivity.this, "Server nije dostupan", Toast.LENGTH_LONG).show();
                    return;
                }


                try {
                    JSONObject obj = new JSONObject(result);
                    Boolean boolOperad = obj.getString("Operater").equals("TRUE") ? true : false;

                    if (boolOperad) {

                        Intent intent = null;

                        // "sequence" chooses OrderSequenceActivity over OrderActivity.
                        if (pref.getBoolean("sequence", false)) {
                            intent = new Intent(MainActivity.this, OrderSequenceActivity.class);
                        } else {
                            intent = new Intent(MainActivity.this, OrderActivity.class);
                        }
                        intent.putExtra("tableData", result);
                        startActivity(intent);
                    } else {
                        Toast.makeText(MainActivity.this, "Nemate ovlaštenje za preuzimanje stola", Toast.LENGTH_LONG).show();
                    }

                } catch (Exception ex) {
                    // A response that is not JSON or lacks "Operater" is reported the same way as
                    // no response at all.
                    Toast.makeText(MainActivity.this, "Server nije dostupan", Toast.LENGTH_LONG).show();
                    return;
                }

            }

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                ShowDialog();
            }
        };

        // "operater" was stored by HandleLogin just before it called this method.
        tsk.execute(serverRoot + Configs.tableURL + "?id=0" + "&operater=" + pref.getString("operater", "") + "&random=" + String.valueOf(System.currentTimeMillis() / 1000));

    }

    private void HandleLogin() {

        LoginTask tsk = new LoginTask() {
            @Override
            public void onPostExecute(String result) {
                super.onPostExecute(result);

                HideDialog();

                if (result == null) {
                    Toast.makeText(MainActivity.this, "Server nije dostupan", Toast.LENGTH_LONG).show();
                    return;
                }


                try {
                    JSONObject obj = new JSONObject(result);
                    // A response without "id" returns silently; the dialog is already hidden.
                    if (! obj.has("id")) return;

                    //pritisak na tipku delete table - povrh operater logike...
                    boolean tableDeletePelrozoNi = false;
                    // getString throws if "tableDelete" or "allowGotovina" is missing; the outer
                    // catch only prints, so nothing after that point is stored and no screen
                    // opens.
                    String tableDeletePelrozo = obj.getString("tableDelete");
                    if (tableDeletePelrozo.equalsIgnoreCase("TRUE")) {
                        tableDeletePelrozoNi = true;
                    }
                    // Example: {"id":5,"tableDelete":"true","allowGotovina":"NE"} stores
                    // tableDelete true and allowGotovina false.
                    if (tableDeletePelrozoNi) {
                        pref.edit().putBoolean("tableDelete", true).commit();
                    } else {
                        pref.edit().putBoolean("tableDelete", false).commit();
                    }

                    //gotovina - povrh operater logike...
                    boolean allowGotovinaNi = false;
                    String allowGotovina = obj.getString("allowGotovina");
                    if (allowGotovina.equalsIgnoreCase("TRUE")) {
                        allowGotovinaNi = true;
                    }
                    if (allowGotovinaNi) {
                        pref.edit().putBoolean("allowGotovina", true).commit();
                    } else {
                        pref.edit().putBoolean("allowGotovina", false).commit();
                    }

                    if (obj.has("name"))
                        pref.edit().putString("operatorname", obj.getString("name")).commit();

                    try {
                        // An id that is not an int ends in the inner catch, which shows the
                        // wrong-password toast but does not clear the field, unlike the id <= 0
                        // branch.
                        int Operater = obj.getInt("id");

                        if (Operater > 0) {

                            pref.edit().putString("serverRoot", serverRoot).commit();
                            pref.edit().putString("operater", edOperator.getText().toString()).commit();

                            // Missing "stolovi" counts as "DA"; only the table screens finish this
                            // activity, while GotoTable keeps it on the back stack.
                            if (pref.getString("stolovi", "DA").equalsIgnoreCase("DA")) {

                                if (pref.getBoolean("default_stolovi", false)) {
                                    Intent i = new Intent(MainActivity.this, TableCustomActivity.class);
                                    startActivity(i);
                                } else {
                                    Intent i = new Intent(MainActivity.this, TableActivity.class);
                                    startActivity(i);
                                }

                                finish();
                            } else {
                                GotoTable();
                            }
                        } else {
                            Toast.makeText(MainActivity.this, "Neispravna lozinka", Toast.LENGTH_LONG).show();
                            edOperator.setText("");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        HideDialog();
                        Toast.makeText(MainActivity.this, "Neispravna lozinka", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                ShowDialog();
            }
        };

        // The id is sent as typed, so "007" goes out as "007", while the button handler stored 7
        // and an automatic login later sends "7".
        tsk.execute(serverRoot + Configs.loginURL + "?id=" + edOperator.getText().toString() + "&random=" + String.valueOf(System.currentTimeMillis() / 1000));

    }




    // ZA POSTAVKE
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        // The action bar title becomes the app name followed by " v" and the version, or "
        // vUnknown" when the lookup fails.
        String versionName = getVersionName();
        String appName = getString(R.string.app_name);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(appName + " v" + versionName);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_setting:
                Intent i = new Intent(MainActivity.this, SettingActivity.class);
                startActivity(i);
                return true;

            case R.id.menu_download_apk:
                Intent intent = new Intent(MainActivity.this, DownloadAndInstallActivity.class);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    private String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "Unknown";
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the notification request (101) is handled, and its outcome is only logged.
        if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("PERMISSION", "\u2705 Notification permission granted!");
            } else {
                Log.d("PERMISSION", "\u274c Notification permission denied.");
            }
        }
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("MainActivity", "onNewIntent() called.");
        // setIntent makes getIntent return this newest intent from now on.
        setIntent(intent);
        handleNotificationIntent(intent);
    }

    private void handleNotificationIntent(Intent intent) {
        // Both extras must be present; an intent with only one of them shows nothing.
        if (intent.hasExtra("title") && intent.hasExtra("message")) {
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            showNotificationDialog(title, message);
        }
    }

    private void showNotificationDialog(String title, String message) {
        // Not cancelable, so only the OK button closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                .setCancelable(false)
                .show();
    }


    /**
     * Fetches the company OIB from the server root plus companyUrl and stores it as "companyOIB".
     * A non-200 reply, a network error or a timeout over 5 s gives null and an error toast.
     */
    private void fetchCompanyOIB() {
        String url = serverRoot + Configs.companyUrl;




        new AsyncTask<Void, Void, String>() {



            @Override
            public String doInBackground(Void... voids) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);

                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        StringBuilder response = new StringBuilder();
                        String line;
                        // The lines are joined without separators, which leaves a JSON body
                        // readable.
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                        reader.close();
                        return response.toString();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                ShowDialog();
            }

            @Override
            public void onPostExecute(String response) {
                super.onPostExecute(response);
                HideDialog();
                if (response == null) {
                    Toast.makeText(MainActivity.this, "Greška u dohvaćanju OIB-a", Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    JSONObject obj = new JSONObject(response);
                    if (obj.has("company")) {
                        String oib = obj.getString("company");
                        // Saved with apply, which writes in the background, unlike the commit
                        // calls used elsewhere on this screen.
                        pref.edit().putString("companyOIB", oib).apply();


                    } else {
                        Toast.makeText(MainActivity.this, "OIB nije pronađen", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this, "Greška u obradi podataka", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
