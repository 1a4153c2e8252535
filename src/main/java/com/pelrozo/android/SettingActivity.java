/*
 * Loads stored preferences into this screen, lets the user change them, and writes them back.
 * onCreate reads each stored value, either into a text box or into a var_ field, and paints the
 * matching choice button green. Each group of choice buttons has click listeners that set one var_
 * field and repaint the group, so the fields and the colours stay in step. The OK listener writes
 * everything in one commit, copies the three QR integers into Statis, and moves the Firebase
 * Messaging topic subscription to the client id. Two values arrive by other paths: the Bluetooth
 * discovery result fills the MAC box, and the spinner listener fills wifiPrinterIndex.
 */
package com.pelrozo.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrozo.android.backend.Statis;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Settings screen backed by the "pelrozo" preferences file. Every choice is held in the var_ fields
 * and the text boxes, and nothing is written until OK is pressed; Cancel or Back drops all
 * changes.
 */
public class SettingActivity extends AppCompatActivity {



    //VARS
    private String var_button_size = "normal";
    /**
     * Starts as "NE" and keeps that value when the stored printMode matches none of NE, PC or
     * BELT, because then no restore branch in onCreate assigns it.
     */
    private String var_button_print = "NE";
    private String var_stolovi = "DA";
    /**
     * Only "GRUPNO" or "POSEBNO" is ever assigned here; it is written under the key "dodavanje".
     */
    private String var_dova = "GRUPNO";
    private boolean var_confirm_delete = false;
    private boolean var_default_stol = false;
    private boolean var_sequence = false;
    /**
     * The four colour flags are kept so that at most one is true: each colour button sets its own
     * flag and clears the other three.
     */
    private boolean var_bojaB = false;
    private boolean var_bojaBI = false;
    private boolean var_bojaG = false;
    private boolean var_bojaGI = false;
    private boolean var_slijedtekst = false;
    private boolean var_notif = false;
    private boolean var_nfc = false;
    /**
     * Request code passed with the BluetoothActivity launch; onActivityResult only accepts a
     * result carrying this same code.
     */
    private int RC_DISCOVER = 556;
    /**
     * Defaults to 0 until the spinner listener reports a selection; OK saves it as a string under
     * "wifiPrinter".
     */
    private int wifiPrinterIndex;



    /**
     * Opens BluetoothActivity for a result, so the chosen device comes back through
     * onActivityResult under RC_DISCOVER.
     */
    public void Discover(View view) {
        Intent i = new Intent(this, BluetoothActivity.class);
        startActivityForResult(i,RC_DISCOVER);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both checks are needed, so a cancelled discovery or a result meant for another request
        // leaves the MAC box untouched.
        if (requestCode == RC_DISCOVER && resultCode == RESULT_OK) {
            String mac = data.getStringExtra("mac");
            // Only the text box changes here; the MAC reaches preferences as "printMac" when OK is
            // pressed, and Cancel discards it.
            edMac.setText(mac);

        }
    }

    //PREFS
    private SharedPreferences pref;


    //ELEMENTI
    private EditText edServer, edMac, edClientID;
    /**
     * These boxes must hold integer text; OK parses all three with Integer.parseInt and refuses to
     * save if any parse fails.
     */
    private EditText edQrModel, edQrErr, edQrSize;
    private EditText edT1, edT2, edT3, edT4, edT5;
    private EditText edS1, edS2, edS3, edS4, edS5;
    private Button btnPrintBELT, btnPrintNE, btnPrintPC;
    private Button btnNFCDa, btnNFCNe;

    private Button btnNormal, btnBigger, btnBiggest;
    private Button btnCancel, btnOk;
    private Button btnStoloviDA, btnStoloviNE;
    private Button btnDovaGrup, btnDovaPoseb;
    private Button btnConfDA, btnConfNE;
    private Button btnDefStolDA, btnDefStolNE;
    private Button btnSeqDA, btnSeqNE;
    /**
     * Four mutually exclusive colour options, each stored as its own boolean key (porukaB,
     * porukaBI, porukaG, porukaGI).
     */
    private Button btnPorukaBojaB, btnPorukaBojaBI, btnPorukaBojaG, btnPorukaBojaGI;
    private Button btnSlijedDA, btnSlijedNE;
    private Button btnNotifDA, btnNotifNE;


    //CLICK
    private void btnSizeClicked(View v) {
        // All three size buttons are greyed first, and then only the one whose id matches is made
        // green, so exactly one stays highlighted. No default case exists, so an unmatched id
        // leaves all three grey. The caller sets var_button_size before calling, and this method
        // only recolours.
        btnNormal.setBackgroundResource(R.drawable.bg_button_grey);
        btnBigger.setBackgroundResource(R.drawable.bg_button_grey);
        btnBiggest.setBackgroundResource(R.drawable.bg_button_grey);
        switch (v.getId()) {
            case R.id.btnOpNormal:
                btnNormal.setBackgroundResource(R.drawable.bg_button_green);
                break;
            case R.id.btnOpBigger:
                btnBigger.setBackgroundResource(R.drawable.bg_button_green);
                break;
            case R.id.btnOpBiggest:
                btnBiggest.setBackgroundResource(R.drawable.bg_button_green);
        }
    }

    /**
     * Same pattern as btnSizeClicked for the three print-mode buttons: grey all of them, then make
     * the clicked one green by its id; var_button_print is set by the caller.
     */
    private void btnPrintClicked(View v) {
        btnPrintBELT.setBackgroundResource(R.drawable.bg_button_grey);
        btnPrintNE.setBackgroundResource(R.drawable.bg_button_grey);
        btnPrintPC.setBackgroundResource(R.drawable.bg_button_grey);
        switch (v.getId()) {
            case R.id.btnPrintNE:
                btnPrintNE.setBackgroundResource(R.drawable.bg_button_green);
                break;
            case R.id.btnPrintPC:
                btnPrintPC.setBackgroundResource(R.drawable.bg_button_green);
                break;
            case R.id.btnPrintBELT:
                btnPrintBELT.setBackgroundResource(R.drawable.bg_button_green);
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // pref has to be assigned before any of the reads below, and the OK listener and the
        // restore blocks use this same instance.
        pref = getSharedPreferences("pelrozo", MODE_PRIVATE);

        edServer = findViewById(R.id.edServer);
        // When a key has never been saved, the second argument of getString is shown instead, e.g.
        // the MAC box starts empty and the client id starts as "001".
        edServer.setText(pref.getString("serverRoot", "http://192.168.1.1:5055"));
        edMac = (EditText) findViewById(R.id.edMac);
        edMac.setText(pref.getString("printMac", ""));

        edClientID = findViewById(R.id.edClientID);
        edClientID.setText(pref.getString("client_id", "001"));

        edQrModel = findViewById(R.id.edQrModel);
        edQrSize = findViewById(R.id.edQrSize);
        edQrErr = findViewById(R.id.edQrErr);
        // The QR values are stored as ints and shown as text; the defaults 48, 8 and 48 are used
        // when a key is absent, and OK turns the text back into ints.
        edQrModel.setText(String.valueOf(pref.getInt("setting_qr_model", 48)));
        edQrSize.setText(String.valueOf(pref.getInt("setting_qr_size", 8)));
        edQrErr.setText(String.valueOf(pref.getInt("setting_qr_error", 48)));

        edT1 = findViewById(R.id.edT1);
        edT2 = findViewById(R.id.edT2);
        edT3 = findViewById(R.id.edT3);
        edT4 = findViewById(R.id.edT4);
        edT5 = findViewById(R.id.edT5);
        // The t and s boxes are plain text, restored here with one-letter or short defaults and
        // saved back unchanged on OK.
        edT1.setText(pref.getString("t1", "T"));
        edT2.setText(pref.getString("t2", "S"));
        edT3.setText(pref.getString("t3", "B"));
        edT4.setText(pref.getString("t4", "K"));
        edT5.setText(pref.getString("t5", "A"));

        edS1 = findViewById(R.id.edS1);
        edS2 = findViewById(R.id.edS2);
        edS3 = findViewById(R.id.edS3);
        edS4 = findViewById(R.id.edS4);
        edS5 = findViewById(R.id.edS5);
        edS1.setText(pref.getString("s1", "PH"));
        edS2.setText(pref.getString("s2", "PT"));
        edS3.setText(pref.getString("s3", "G"));
        edS4.setText(pref.getString("s4", "D"));
        edS5.setText(pref.getString("s5", "5"));

        //NFC
        btnNFCDa = findViewById(R.id.btnNFCDa);
        // The NFC buttons are looked up here because their listeners and their restored colours
        // are set further down.
        btnNFCNe = findViewById(R.id.btnNFCNe);

        btnCancel = (Button) findViewById(R.id.btnCancelSetting);
        btnOk = (Button) findViewById(R.id.btnOkSetting);


        //WIFI TISKALO
        final Spinner dropdown = (Spinner) findViewById(R.id.wifiPrinter);
        // Each value equals its own position (0 at position 0 through 5 at position 5); the
        // restore below and the listener both rely on that.
        final Integer[] numbers = new Integer[]{0, 1, 2, 3, 4, 5};
        final ArrayAdapter<Integer> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, numbers);
        dropdown.setAdapter(adapter);
        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Takes the Integer shown at the selected position and unboxes it; because values
                // equal positions, position 4 yields 4.
                wifiPrinterIndex = (Integer) parent.getItemAtPosition(position);

            }
            // Nothing to do: wifiPrinterIndex keeps its last value.
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });



        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without touching preferences or Statis, so every change made on this
                // screen is lost.
                finish();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty server box makes OK do nothing at all: there is no save, no message,
                // and the screen stays open.
                if (edServer.getText().toString().length() > 0) {
                    // commit() writes synchronously, so the values are on disk before Statis is
                    // updated and the activity finishes. The QR parses inside this chain happen
                    // before commit(), so an empty or non-numeric QR field stops the save before
                    // anything is stored, and the screen stays open.
                    try {
                    pref.edit()
                            .putString("serverRoot", edServer.getText().toString())
                            .putString("buttonSize", var_button_size)
                            .putString("printMode", var_button_print)
                            .putString("printMac", edMac.getText().toString())
                            .putString("stolovi", var_stolovi)
                            .putString("dodavanje", var_dova)
                            .putBoolean("confirm_delete", var_confirm_delete)
                            .putBoolean("default_stolovi", var_default_stol)
                            .putBoolean("sequence", var_sequence)
                            .putBoolean("sequenceText", var_slijedtekst)
                            .putBoolean("notif", var_notif)
                            .putInt("setting_qr_model", Integer.parseInt(edQrModel.getText().toString()))
                            .putInt("setting_qr_size", Integer.parseInt(edQrSize.getText().toString()))
                            .putInt("setting_qr_error", Integer.parseInt(edQrErr.getText().toString()))
                            .putString("t1",edT1.getText().toString())
                            .putString("t2",edT2.getText().toString())
                            .putString("t3",edT3.getText().toString())
                            .putString("t4",edT4.getText().toString())
                            .putString("t5",edT5.getText().toString())
                            .putString("s1",edS1.getText().toString())
                            .putString("s2",edS2.getText().toString())
                            .putString("s3",edS3.getText().toString())
                            .putString("s4",edS4.getText().toString())
                            .putString("s5",edS5.getText().toString())
                            .putBoolean("porukaB", var_bojaB)
                            .putBoolean("porukaBI", var_bojaBI)
                            .putBoolean("porukaG", var_bojaG)
                            .putBoolean("porukaGI", var_bojaGI)
                            .putBoolean("nfc", var_nfc)
                            .putString("wifiPrinter", String.valueOf(wifiPrinterIndex))
                            .putString("client_id", edClientID.getText().toString())
                            .commit();
                    } catch (NumberFormatException e) {
                        // Shown when any QR box is empty or not an integer, e.g. "8a"; the return
                        // keeps the activity open so the value can be corrected.
                        Toast.makeText(SettingActivity.this, "QR postavke moraju biti brojevi", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // These parses repeat the ones that already passed inside the commit chain, so
                    // they cannot throw here; Statis then holds the new QR values without having
                    // to reread preferences.
                    Statis.Setting_QrModel = Integer.parseInt(edQrModel.getText().toString());;
                    Statis.Setting_QrSize = Integer.parseInt(edQrSize.getText().toString());;
                    Statis.Setting_QrErrCorrection = Integer.parseInt(edQrErr.getText().toString());;

                    // "-" marks that no topic has been recorded yet. The old topic is dropped only
                    // when one exists and differs from the new client id, ignoring case; e.g.
                    // last_topic "001" with a new id "002" unsubscribes from "001", while "001" to
                    // "001" keeps it.
                    if (!pref.getString("last_topic","-").equalsIgnoreCase("-") && !pref.getString("last_topic","-").equalsIgnoreCase(edClientID.getText().toString())) {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(pref.getString("last_topic","-"));
                    }

                    // Subscribes to a topic named exactly as the client id text; this runs on
                    // every OK, even when the id is unchanged.
                    FirebaseMessaging.getInstance()
                            .subscribeToTopic(edClientID.getText().toString())
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    // OnCompleteListener runs on both success and failure, so
                                    // last_topic is recorded even if the subscription failed. The
                                    // box is read at completion time, not at click time.
                                    pref.edit().putString("last_topic", edClientID.getText().toString()).commit();
                                    System.out.println("SUBSCRIBED");
                                }
                            });
                    // Closes right away without waiting for the subscription task, whose listener
                    // may run after the activity has finished.
                    finish();
                }
            }
        });

        //GRADNJA PRIKAZA POSTAVKI
        btnNormal = (Button) findViewById(R.id.btnOpNormal);
        // Each of the three checks paints one button and sets var_button_size. A stored value
        // other than normal, bigger or biggest, e.g. "huge", leaves all three grey, and the field
        // keeps its initial "normal".
        if (pref.getString("buttonSize", "normal").equals("normal")) {
            btnNormal.setBackgroundResource(R.drawable.bg_button_green);
            var_button_size = "normal";
        }
        btnBigger = (Button) findViewById(R.id.btnOpBigger);
        if (pref.getString("buttonSize", "normal").equals("bigger")) {
            btnBigger.setBackgroundResource(R.drawable.bg_button_green);
            var_button_size = "bigger";
        }
        btnBiggest = (Button) findViewById(R.id.btnOpBiggest);
        if (pref.getString("buttonSize", "normal").equals("biggest")) {
            btnBiggest.setBackgroundResource(R.drawable.bg_button_green);
            var_button_size = "biggest";
        }
        // Each size listener sets the field first and then lets btnSizeClicked repaint the group
        // from the clicked view's id.
        btnNormal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                var_button_size = "normal";
                btnSizeClicked(v);
            }
        });
        btnBigger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                var_button_size = "bigger";
                btnSizeClicked(v);
            }
        });
        btnBiggest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                var_button_size = "biggest";
                btnSizeClicked(v);
            }
        });
        // The NFC pair recolours itself directly instead of using a helper, and only changes
        // var_nfc, which OK saves as "nfc".
        btnNFCDa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                var_nfc = true;
                btnNFCDa.setBackgroundResource(R.drawable.bg_button_green);
                btnNFCNe.setBackgroundResource(R.drawable.bg_button_grey);
            }
        });
        btnNFCNe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                var_nfc = false;
                btnNFCDa.setBackgroundResource(R.drawable.bg_button_grey);
                btnNFCNe.setBackgroundResource(R.drawable.bg_button_green);
            }
        });
        btnPrintBELT = (Button) findViewById(R.id.btnPrintBELT);
        btnPrintNE = (Button) findViewById(R.id.btnPrintNE);
        btnPrintPC = (Button) findViewById(R.id.btnPrintPC);

        

        // Restore for print mode uses the same pattern as button size: an unknown stored value
        // gives no green button and var_button_print stays "NE".
        if (pref.getString("printMode", "NE").equals("NE")) {
            btnPrintNE.setBackgroundResource(R.drawable.bg_button_green);
            var_button_print = "NE";
        }
        if (pref.getString("printMode", "NE").equals("PC")) {
            btnPrintPC.setBackgroundResource(R.drawable.bg_button_green);
            var_button_print = "PC";
        }
        if (pref.getString("printMode", "NE").equals("BELT")) {
            btnPrintBELT.setBackgroundResource(R.drawable.bg_button_green);
            var_button_print = "BELT";
        }

        // Both branches set both colours, so one NFC button is always green after restore, unlike
        // the string-based groups above.
        if (pref.getBoolean("nfc", false)) {
            btnNFCDa.setBackgroundResource(R.drawable.bg_button_green);
            btnNFCNe.setBackgroundResource(R.drawable.bg_button_grey);
            var_nfc = true;
        } else {
            btnNFCDa.setBackgroundResource(R.drawable.bg_button_grey);
            btnNFCNe.setBackgroundResource(R.drawable.bg_button_green);
            var_nfc = false;
        }

        // Print-mode listeners set var_button_print first and then let btnPrintClicked repaint the
        // three buttons by id.
        btnPrintNE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                var_button_print = "NE";
                btnPrintClicked(v);
            }
        });
        btnPrintPC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                var_button_print = "PC";
                btnPrintClicked(v);
            }
        });
        btnPrintBELT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                var_button_print = "BELT";
                btnPrintClicked(v);
            }
        });

        //STOLOVI
        btnStoloviDA = (Button) findViewById(R.id.btnStolDA);
        btnStoloviNE = (Button) findViewById(R.id.btnStolNE);
        // A stored "stolovi" other than "DA" or "NE" leaves both buttons grey, and var_stolovi
        // keeps its initial "DA".
        if (pref.getString("stolovi", "DA").equals("DA")) {
            btnStoloviDA.setBackgroundResource(R.drawable.bg_button_green);
            var_stolovi = "DA";
        }
        if (pref.getString("stolovi", "DA").equals("NE")) {
            btnStoloviNE.setBackgroundResource(R.drawable.bg_button_green);
            var_stolovi = "NE";
        }
        // Each of the two listeners recolours both buttons itself, so no helper is needed for this
        // pair.
        btnStoloviDA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnStoloviDA.setBackgroundResource(R.drawable.bg_button_green);
                btnStoloviNE.setBackgroundResource(R.drawable.bg_button_grey);
                var_stolovi = "DA";
            }
        });
        btnStoloviNE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnStoloviDA.setBackgroundResource(R.drawable.bg_button_grey);
                btnStoloviNE.setBackgroundResource(R.drawable.bg_button_green);
                var_stolovi = "NE";
            }
        });

        //DODAVANJE GRUPA ILI POJEDINCU
        btnDovaGrup = (Button) findViewById(R.id.btnDovaGrup);
        btnDovaPoseb = (Button) findViewById(R.id.btnDovaPoseb);

        // Same two-value restore: a stored "dodavanje" outside GRUPNO and POSEBNO leaves both
        // grey, and var_dova stays "GRUPNO".
        if (pref.getString("dodavanje", "GRUPNO").equals("GRUPNO")) {
            btnDovaGrup.setBackgroundResource(R.drawable.bg_button_green);
            var_dova = "GRUPNO";
        }
        if (pref.getString("dodavanje", "GRUPNO").equals("POSEBNO")) {
            btnDovaPoseb.setBackgroundResource(R.drawable.bg_button_green);
            var_dova = "POSEBNO";
        }

        btnDovaGrup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnDovaGrup.setBackgroundResource(R.drawable.bg_button_green);
                btnDovaPoseb.setBackgroundResource(R.drawable.bg_button_grey);
                var_dova = "GRUPNO";
            }
        });
        btnDovaPoseb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnDovaGrup.setBackgroundResource(R.drawable.bg_button_grey);
                btnDovaPoseb.setBackgroundResource(R.drawable.bg_button_green);
                var_dova = "POSEBNO";
            }
        });

        //CONFIRM DELETE
        btnConfDA = findViewById(R.id.btnConfDelDa);
        // This listener reads btnConfNE, which is only assigned a few lines below; by the time a
        // click can arrive, onCreate has finished and the field is set.
        btnConfDA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnConfDA.setBackgroundResource(R.drawable.bg_button_green);
                btnConfNE.setBackgroundResource(R.drawable.bg_button_grey);
                var_confirm_delete = true;
            }
        });
        btnConfNE = findViewById(R.id.btnConfDelNe);
        btnConfNE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnConfDA.setBackgroundResource(R.drawable.bg_button_grey);
                btnConfNE.setBackgroundResource(R.drawable.bg_button_green);
                var_confirm_delete = false;
            }
        });
        
        // The restore runs after both buttons have been looked up; it sets the flag and paints
        // exactly one of the pair green.
        if (pref.getBoolean("confirm_delete",false)) {
            var_confirm_delete = true;
            btnConfDA.setBackgroundResource(R.drawable.bg_button_green);
            btnConfNE.setBackgroundResource(R.drawable.bg_button_grey);
        } else {
            var_confirm_delete = false;
            btnConfDA.setBackgroundResource(R.drawable.bg_button_grey);
            btnConfNE.setBackgroundResource(R.drawable.bg_button_green);
        }

        //DEFAULT STOL
        btnDefStolDA = findViewById(R.id.btnDefStolDa);
        btnDefStolNE = findViewById(R.id.btnDefStolNe);

        // The default-table flag is saved under the key "default_stolovi"; these two listeners
        // toggle it and swap the colours.
        btnDefStolDA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                var_default_stol = true;
                btnDefStolDA.setBackgroundResource(R.drawable.bg_button_green);
                btnDefStolNE.setBackgroundResource(R.drawable.bg_button_grey);
            }
        });
        btnDefStolNE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                var_default_stol = false;
                btnDefStolDA.setBackgroundResource(R.drawable.bg_button_grey);
                btnDefStolNE.setBackgroundResource(R.drawable.bg_button_green);
            }
        });

        // Absent or false gives the NE button green and the flag false; true gives the reverse.
        if (pref.getBoolean("default_stolovi",false)) {
            var_default_stol = true;
            btnDefStolDA.setBackgroundResource(R.drawable.bg_button_green);
            btnDefStolNE.setBackgroundResource(R.drawable.bg_button_grey);
        } else {
            var_default_stol = false;
            btnDefStolDA.setBackgroundResource(R.drawable.bg_button_grey);
            btnDefStolNE.setBackgroundResource(R.drawable.bg_button_green);
        }

        //SEQUENCE
        btnSeqDA = findViewById(R.id.btnSeqDA);
        btnSeqNE = findViewById(R.id.btnSeqNE);
        // The four colour buttons are looked up together because each listener and each restore
        // block below recolours all four.
        btnPorukaBojaB = findViewById(R.id.btnPorukaBojaB);
        btnPorukaBojaBI = findViewById(R.id.btnPorukaBojaBI);
        btnPorukaBojaG = findViewById(R.id.btnPorukaBojaG);
        btnPorukaBojaGI = findViewById(R.id.btnPorukaBojaGI);

        // Each colour listener clears the other three flags, so OK saves at most one of porukaB,
        // porukaBI, porukaG and porukaGI as true.
        btnPorukaBojaB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                var_bojaB = true;
                var_bojaG = false;
                var_bojaGI = false;
                var_bojaBI = false;
                btnPorukaBojaB.setBackgroundResource(R.drawable.bg_button_green);
                btnPorukaBojaBI.setBackgroundResource(R.drawable.bg_button_grey);
                btnPorukaBojaG.setBackgroundResource(R.drawable.bg_button_grey);
                btnPorukaBojaGI.setBackgroundResource(R.drawable.bg_button_grey);
            }
        });

        btnPorukaBojaBI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                var_bojaBI = true;
                var_bojaG = false;
                var_bojaB = false;
                var_bojaGI = false;
                btnPorukaBojaBI.setBackgroundResource(R.drawable.bg_button_green);
                btnPorukaBojaB.setBackgroundResource(R.drawable.bg_button_grey);
                btnPorukaBojaG.setBackgroundResource(R.drawable.bg_button_grey);
                btnPorukaBojaGI.setBackgroundResource(R.drawable.bg_button_grey);
            }
        });

        btnPorukaBojaG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                var_bojaG = true;
                var_bojaGI = false;
                var_bojaB = false;
                var_bojaBI = false;
                btnPorukaBojaG.setBackgroundResource(R.drawable.bg_button_green);
                btnPorukaBojaBI.setBackgroundResource(R.drawable.bg_button_grey);
                btnPorukaBojaB.setBackgroundResource(R.drawable.bg_button_grey);
                btnPorukaBojaGI.setBackgroundResource(R.drawable.bg_button_grey);
            }
        });

        btnPorukaBojaGI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                var_bojaGI = true;
                var_bojaG = false;
                var_bojaB = false;
                var_bojaBI = false;
                btnPorukaBojaGI.setBackgroundResource(R.drawable.bg_button_green);
                btnPorukaBojaBI.setBackgroundResource(R.drawable.bg_button_grey);
                btnPorukaBojaG.setBackgroundResource(R.drawable.bg_button_grey);
                btnPorukaBojaB.setBackgroundResource(R.drawable.bg_button_grey);
            }
        });

        // The four restore checks run in the order B, BI, G, GI, and a later true overrides an
        // earlier one; e.g. if both porukaB and porukaG were stored true, G ends up green. If none
        // is true, all four buttons keep their layout background and all flags stay false.
        if (pref.getBoolean("porukaB",false)) {
            var_bojaB = true;
            var_bojaBI = false;
            var_bojaG = false;
            var_bojaGI = false;
            btnPorukaBojaB.setBackgroundResource(R.drawable.bg_button_green);
            btnPorukaBojaBI.setBackgroundResource(R.drawable.bg_button_grey);
            btnPorukaBojaG.setBackgroundResource(R.drawable.bg_button_grey);
            btnPorukaBojaGI.setBackgroundResource(R.drawable.bg_button_grey);
        }

        if (pref.getBoolean("porukaBI",false)) {
            var_bojaB = false;
            var_bojaBI = true;
            var_bojaG = false;
            var_bojaGI = false;

            btnPorukaBojaBI.setBackgroundResource(R.drawable.bg_button_green);
            btnPorukaBojaB.setBackgroundResource(R.drawable.bg_button_grey);
            btnPorukaBojaG.setBackgroundResource(R.drawable.bg_button_grey);
            btnPorukaBojaGI.setBackgroundResource(R.drawable.bg_button_grey);

        }
        if (pref.getBoolean("porukaG",false)) {
            var_bojaB = false;
            var_bojaBI = false;
            var_bojaG = true;
            var_bojaGI = false;

            btnPorukaBojaG.setBackgroundResource(R.drawable.bg_button_green);
            btnPorukaBojaBI.setBackgroundResource(R.drawable.bg_button_grey);
            btnPorukaBojaB.setBackgroundResource(R.drawable.bg_button_grey);
            btnPorukaBojaGI.setBackgroundResource(R.drawable.bg_button_grey);
        }
        if (pref.getBoolean("porukaGI",false)) {
            var_bojaGI = true;
            var_bojaBI = false;
            var_bojaG = false;
            var_bojaB = false;
            btnPorukaBojaGI.setBackgroundResource(R.drawable.bg_button_green);
            btnPorukaBojaBI.setBackgroundResource(R.drawable.bg_button_grey);
            btnPorukaBojaG.setBackgroundResource(R.drawable.bg_button_grey);
            btnPorukaBojaB.setBackgroundResource(R.drawable.bg_button_grey);
        }
        // The index is stored as a string; on first run the default "" cannot be parsed, so the
        // catch falls back to 0.
        String wifiPrinter = pref.getString("wifiPrinter","");
        int wifiPrinterNumber;
        try {
            // Any non-integer text also lands in the catch and selects 0.
            wifiPrinterNumber = Integer.parseInt(wifiPrinter);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            wifiPrinterNumber = 0;
        }
        // getPosition looks up the boxed value wifiPrinterNumber among the adapter's Integers.
        // Because values equal positions, a stored "3" selects position 3.
        dropdown.setSelection(adapter.getPosition(wifiPrinterNumber));


        // The sequence flag is saved under "sequence"; each listener sets the flag and swaps the
        // pair's colours.
        btnSeqDA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                var_sequence = true;
                btnSeqDA.setBackgroundResource(R.drawable.bg_button_green);
                btnSeqNE.setBackgroundResource(R.drawable.bg_button_grey);
            }
        });
        btnSeqNE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                var_sequence = false;
                btnSeqDA.setBackgroundResource(R.drawable.bg_button_grey);
                btnSeqNE.setBackgroundResource(R.drawable.bg_button_green);
            }
        });

        // Same two-branch restore as the other boolean pairs, so one of the two buttons always
        // ends green.
        if (pref.getBoolean("sequence",false)) {
            var_sequence = true;
            btnSeqDA.setBackgroundResource(R.drawable.bg_button_green);
            btnSeqNE.setBackgroundResource(R.drawable.bg_button_grey);
        } else {
            var_sequence = false;
            btnSeqDA.setBackgroundResource(R.drawable.bg_button_grey);
            btnSeqNE.setBackgroundResource(R.drawable.bg_button_green);
        }

        //SLIJED TEKST
        btnSlijedDA = findViewById(R.id.btnSlijedDA);
        btnSlijedNE = findViewById(R.id.btnSlijedNE);

        // This pair drives var_slijedtekst, which OK saves under the key "sequenceText" rather
        // than a key matching the field name.
        btnSlijedDA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                var_slijedtekst = true;
                btnSlijedDA.setBackgroundResource(R.drawable.bg_button_green);
                btnSlijedNE.setBackgroundResource(R.drawable.bg_button_grey);
            }
        });
        btnSlijedNE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                var_slijedtekst = false;
                btnSlijedDA.setBackgroundResource(R.drawable.bg_button_grey);
                btnSlijedNE.setBackgroundResource(R.drawable.bg_button_green);
            }
        });

        // Absent or false shows NE green; true shows DA green and sets the flag.
        if (pref.getBoolean("sequenceText",false)) {
            var_slijedtekst = true;
            btnSlijedDA.setBackgroundResource(R.drawable.bg_button_green);
            btnSlijedNE.setBackgroundResource(R.drawable.bg_button_grey);
        } else {
            var_slijedtekst = false;
            btnSlijedDA.setBackgroundResource(R.drawable.bg_button_grey);
            btnSlijedNE.setBackgroundResource(R.drawable.bg_button_green);
        }

        //NOTIF
        btnNotifDA = findViewById(R.id.btnNotifDA);
        btnNotifNE = findViewById(R.id.btnNotifNE);

        // The notification flag is saved under "notif"; it is independent of the topic
        // subscription that OK always performs.
        btnNotifDA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                var_notif = true;
                btnNotifDA.setBackgroundResource(R.drawable.bg_button_green);
                btnNotifNE.setBackgroundResource(R.drawable.bg_button_grey);
            }
        });
        btnNotifNE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                var_notif = false;
                btnNotifDA.setBackgroundResource(R.drawable.bg_button_grey);
                btnNotifNE.setBackgroundResource(R.drawable.bg_button_green);
            }
        });

        // Last restore step: like the other boolean pairs, it leaves exactly one button green and
        // var_notif matching the stored value.
        if (pref.getBoolean("notif",false)) {
            var_notif = true;
            btnNotifDA.setBackgroundResource(R.drawable.bg_button_green);
            btnNotifNE.setBackgroundResource(R.drawable.bg_button_grey);
        } else {
            var_notif = false;
            btnNotifDA.setBackgroundResource(R.drawable.bg_button_grey);
            btnNotifNE.setBackgroundResource(R.drawable.bg_button_green);
        }

    }
}
