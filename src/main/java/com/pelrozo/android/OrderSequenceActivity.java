/*
 * Drives the order screen for one table. onCreate parses the "tableData" intent extra, rebuilds
 * that table's rows in the local DbOperation store, marks them "Locked" and lists them in
 * mainOrder, while the group and item grids let the user collect new rows in chooseOrder. The
 * screen has two modes, "front" (groups and mainOrder) and "choosing" (items and chooseOrder);
 * orderStatus and cancelStatus hold the mode, and ShowGroup and ShowItem switch it. SendOrder
 * turns mainOrder into JSON and posts it through SendOrderTask; it is reached from the btnRacun
 * payment dialog, from the card terminal result in paymentLauncher, and from the two background
 * loads of a table split. Message rows come back from PorukaActivity and InputPorukaActivity in
 * onActivityResult and are spliced into whichever list the current mode selects. Most DbOperation
 * calls are wrapped in DB.open() and DB.close() right where they are made.
 */
package com.pelrozo.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.pelrozo.android.adapter.GroupAdapter;
import com.pelrozo.android.adapter.ItemAdapter;
import com.pelrozo.android.adapter.OrderItemSequenceAdapter;
import com.pelrozo.android.backend.Configs;
import com.pelrozo.android.backend.DbOperation;
import com.pelrozo.android.backend.Globals;
import com.pelrozo.android.backend.RCMLibs;
import com.pelrozo.android.backend.Statis;
import com.pelrozo.android.model.Group;
import com.pelrozo.android.model.Item;
import com.pelrozo.android.model.OrderItem;
import com.pelrozo.android.tasks.DeleteTableTask;
import com.pelrozo.android.tasks.SendOrderTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderSequenceActivity extends AppCompatActivity
{
    /**
     * Settings store read in onCreate and in the view switches; the keys used here include
     * buttonSize, dodavanje, printMode, stolovi, sequence, sequenceText, s1 to s5, nfc,
     * serverRoot, printMac and confirm_delete.
     */
    private SharedPreferences pref;
    /**
     * Local order store. Most calls open it just before use and close it just after; the split
     * callback in onCreate instead opens a new instance and leaves it open for the background
     * reads.
     */
    private DbOperation DB;

    private GridView gvGroup;
    private GridView gvMenu;
    private ListView lvMainOrder;
    private ListView lvChooseOrder;
    private Button btnCancel;
    Button btnOrder;
    private Button btnSplit;
    private Button btnSlijedP;
    private Button btnSlijedT;
    private Button btnSlijedG;
    private Button btnSlijedD;
    /**
     * Shows "Stol: " plus the table in front mode and the tapped group's three name parts in
     * choosing mode; ShowItem shrinks its text to 14 and ShowGroup restores 24.
     */
    private TextView tvTable;
    private TextView tvTitle;
    private Button btnPoruka;
    private Button btnRacun;
    /**
     * Groups as DB.getGroups returns them, bound to gvGroup by PopulateGroup.
     */
    private ArrayList<Group> groups;
    /**
     * Items keyed by their group number, filled by PopulateItem and handed to ItemAdapter when a
     * group is tapped.
     */
    private HashMap<Integer, ArrayList<Item>> groupedItem;
    private ArrayList<Item> items;
    /**
     * Items keyed by ArtSifra; onCreate looks each server row up here to recover its names, price
     * and group.
     */
    private HashMap<Integer, Item> itemRef;
    private GroupAdapter groupAdapter;
    private ConstraintLayout layoutAskDelete;
    /**
     * Rows on the table: those rebuilt in onCreate, plus message rows added in front mode and rows
     * PopulateOrderDataPlusNew copies from chooseOrder. SendOrder serialises this list.
     */
    private ArrayList<OrderItem> mainOrder;
    /**
     * Rows picked since the last return to the groups. btnCancel in choosing mode removes them
     * from DB and clears the list, and UpdateTotal(true) counts them in the header total.
     */
    ArrayList<OrderItem> chooseOrder;
    private OrderItemSequenceAdapter orderItemAdapter;
    OrderItemSequenceAdapter choosingAdapter;
    /**
     * Either "front" or "choosing"; onActivityResult reads it to decide whether message rows go to
     * mainOrder or chooseOrder.
     */
    String orderStatus = "front";
    /**
     * Set alongside orderStatus. btnCancel and tvTotal read it: "front" means leave or open
     * CalcActivity, and any other value means go back to the groups.
     */
    private String cancelStatus = "front";
    private JSONObject tableData;
    /**
     * Request code for CalcActivity; a RESULT_OK answer carrying it finishes this activity.
     */
    private int OBRISAN_STOL = 2602;
    /**
     * Filled on a background thread during a split with the rows DB holds for table1; itemsTable2
     * is filled the same way for table2.
     */
    public ArrayList<OrderItem> itemsTable1;
    public ArrayList<OrderItem> itemsTable2;
    private String table1;
    private String table2;
    /**
     * Set from the "Stol" field of the intent JSON; SendOrder sends it as "Stol" unless boolSplit
     * is set.
     */
    private String tableNumber = "";
    private String serverRoot;
    /**
     * "CASH" or "CARD", set by the payment handlers right before SendOrder; while it is still
     * null, org.json's put removes the "NacinPlacanja" key instead of sending it.
     */
    private String nacinPlacanja;
    /**
     * Read from the wifiPrinter setting (default "0") and sent as "PrinterIndex".
     */
    private String wifiPrinterIndex;
    /**
     * Raw copy of the printMode setting that ShowGroup checks; only "PC" or "BELT" make btnRacun
     * visible again there.
     */
    private String printModeButton = "";
    /**
     * ArtSifra of the row opened by a long press; HideEdit resets it to 0.
     */
    private int orderItemIdToEdit = 0;
    /**
     * "main" or "choosing", naming the list that ApplyEdit and ApplySeq search for
     * orderItemToEdit; HideEdit resets it to "choosing".
     */
    private String orderTypeToEdit = "main";
    /**
     * Name of the long-pressed row, sent as itemName by the special message button.
     */
    private String orderItemNameToEdit = "";
    /**
     * Unique of the long-pressed row. The special message button sends it as itemUID, and
     * onActivityResult inserts special rows right after the row that has it.
     */
    private int orderItemUnique;
    private LinearLayout layoutEditQty;
    private EditText edQty;
    private Button btnOkQty;
    private Button btnCancelQty;
    private InputMethodManager imm;
    private LinearLayout sequenceLayout;
    private Button btnSeq1;
    private Button btnSeq2;
    private Button btnSeq3;
    private Button btnSeq4;
    private Button btnSeq5;
    /**
     * Sequence last chosen with btnSeq1 to btnSeq5; it is -1 until one of them is pressed.
     */
    private int selectedSeqEdit = -1;
    /**
     * Sum of price times quantity from UpdateTotal; the payment dialog shows it, and btnRacun
     * refuses to open while it is exactly 0.
     */
    private double total = 0;
    /**
     * RCMLibs.formatToIntWithoutDecimal of the total, or of the charged sum once a payment button
     * has been pressed; PaymentActivity receives it as transactionAmount.
     */
    private int totalAmount = 0;
    /**
     * Request code for PorukaActivity; TEXT_RC is the one for InputPorukaActivity.
     */
    private int RC_PORUKA = 1150;
    private int TEXT_RC = 8431;
    /**
     * "NE", "PC" or "BELT", set in onCreate. SendOrder sends it as "Racun" when printRACUN is
     * true, and "BELT" also routes the server answer to PrintingActivity2.
     */
    private String printMode = "NE";
    /**
     * True for the PC and BELT print modes; the payment handlers pass it to SendOrder as
     * printRACUN.
     */
    private boolean isPrint = false;
    /**
     * The stolovi setting. "NE" hides btnOrder and lets btnCancel finish even while unsent rows
     * exist.
     */
    private String stolovi = "DA";
    /**
     * Unique of the tapped row for doDeleteFromChoose or doDeleteFromMain, kept in a field so the
     * confirm layout can act on it later.
     */
    private int idToDelete;
    /**
     * Item last tapped in gvMenu; the TEXT_RC result copies its fields into the free-text row.
     */
    private Item curItem = null;
    private boolean confirm_delete = false;
    /**
     * "main" or "choose"; btnDeleteYes uses it to pick the delete method.
     */
    private String delete_type = "";
    /**
     * Last value drawn from Statis.getRandomSixDigitNumber. Each new OrderItem built here receives
     * it in two constructor slots, and a fresh value is drawn before each new row.
     */
    private int uniq = 1;
    /**
     * Sequence given to new rows. The btnSlijed buttons set 1 to 4, ApplySeq sets 1 to 5, loading
     * a non-empty table sets it from DB.getSeq, and an empty table sets 1.
     */
    private int SEQ = 1;
    Globals sharedData = Globals.getInstance();
    /**
     * Set only by the split callback. SendOrder then marks every row "Locked", uses its table
     * argument as "Stol" and sends "Split" as "true".
     */
    public boolean boolSplit = false;
    /**
     * lastAddedUniq is the unique of the last added row, 999 after a message, or 88 once OK has
     * confirmed the picks.
     * lastAddedUniqPoruka is the id passed to PorukaActivity.
     */
    int lastAddedUniq = 1;
    private int lastAddedUniqPoruka = 1;
    /**
     * Prvi, Drugi and Treci of the last tracked item, joined with spaces; sent as itemName to
     * PorukaActivity.
     */
    private String lastItem = "";
    /**
     * From the allowGotovina setting (default false); when false, the payment dialog disables
     * btnCash.
     */
    Boolean allowGotovina;

    private TextView tvTotal;
    /**
     * Progress dialog shared by ShowDialog and HideDialog; HideDialog sets it to null so the next
     * ShowDialog builds a new one.
     */
    private ProgressDialog dialog;

    /**
     * Does nothing when no dialog is showing, so the async callbacks can call it on every path.
     */
    public void HideDialog()
    {
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Repeated calls show at most one dialog, because an existing instance is reused. While the
     * activity is finishing it shows nothing, which is what happens in the split path.
     */
    public void ShowDialog()
    {
        // Ensure dialog is only shown if the activity is not finishing or destroyed
        if (!isFinishing() && !isDestroyed())
        {
            if (dialog == null)
            {
                // Initialize the dialog if it's null
                dialog = ProgressDialog.show(OrderSequenceActivity.this, "", "Pričekajte...", true);
            }
            else if (!dialog.isShowing())
            {
                // Show the dialog if it's already initialized but not showing
                dialog.show();
            }
        }
    }

    /**
     * Launcher for ActivityTransfer. It is registered in onCreate, before the activity starts, as
     * the Activity Result API requires.
     */
    private ActivityResultLauncher<Intent> activityResultLauncher;
    /**
     * From the companyOIB setting; passed to PaymentActivity as merchantTaxID.
     */
    private String merchantTaxID;
    /**
     * A field initializer runs during construction, so this meets the Activity Result API rule
     * that launchers are registered before STARTED. On RESULT_OK with data, it copies the
     * terminal's extras into the CARD_ fields, sets the payment to "CARD" and sends the order; any
     * other outcome is only logged.
     */
    private final ActivityResultLauncher<Intent> paymentLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null)
                {
                    CARD_RRN = "";
                    String paymentResponse = result.getData().getStringExtra("payment_response");
                    CARD_RRN = result.getData().getStringExtra("rrn");
                    CARD_CARDNUMBER = result.getData().getStringExtra("cardNumber");
                    CARD_CARDTYPE = result.getData().getStringExtra("cardType");
                    CARD_TRANSACTIONCRYPTOGRAM = result.getData().getStringExtra("transactionCryptogram");
                    CARD_TSI = result.getData().getStringExtra("tsi");
                    Log.d("OrderSequence", "Payment response: " + paymentResponse);
                    nacinPlacanja = "CARD";
                    // isPrint only decides whether the "Racun" key is added; both branches send a
                    // card payment.
                    if (isPrint)
                        SendOrder(true, "");
                    else
                        SendOrder(false, "");
                }
                else
                {
                    Log.e("OrderSequence", "Payment canceled or failed.");
                }
            }
    );
    /**
     * Terminal fields that SendOrder adds to the JSON only when the payment is "CARD" and CARD_RRN
     * is non-empty.
     */
    private String CARD_RRN;
    private String CARD_CARDNUMBER;
    private String CARD_CARDTYPE;
    private String CARD_TRANSACTIONCRYPTOGRAM;
    private String CARD_TSI;



    /**
     * Reads the groups with DB open only around the read, then binds a GroupAdapter sized by the
     * buttonSize setting.
     */
    private void PopulateGroup()
    {
        DB.open();
        groups = DB.getGroups();
        DB.close();

        groupAdapter = new GroupAdapter(this, R.layout.item_group, groups);
        groupAdapter.setSize(pref.getString("buttonSize", "normal"));
        gvGroup.setAdapter(groupAdapter);
    }

    /**
     * One pass over DB.getItems fills both maps. Example: A and B in group 3 and C in group 5 give
     * {3: [A, B], 5: [C]}. If two items share an ArtSifra, itemRef keeps the later one.
     */
    private void PopulateItem()
    {
        DB.open();
        ArrayList<Item> items = DB.getItems();
        DB.close();

        groupedItem = new HashMap<>();
        itemRef = new HashMap<>();
        // A local variable, so the curItem field used by the text-row flow is left as it is.
        Item curItem;
        for (int i = 0; i < items.size(); i++) {
            curItem = items.get(i);
            if (groupedItem.containsKey(curItem.getGrupa())) {
                groupedItem.get(curItem.getGrupa()).add(curItem);
            } else {
                ArrayList<Item> curItems = new ArrayList<>();
                curItems.add(curItem);
                groupedItem.put(curItem.getGrupa(), curItems);
            }
            itemRef.put(curItem.getArtSifra(), curItem);
        }
    }
    /**
     * Binds mainOrder to lvMainOrder with item_order_seq rows. The total leaves out choosing rows,
     * which are still empty when onCreate calls this.
     */
    private void PopulateOrderData()
    {
        if (mainOrder != null)
        {
            orderItemAdapter = new OrderItemSequenceAdapter(this, R.layout.item_order_seq, mainOrder);
            lvMainOrder.setAdapter(orderItemAdapter);
        };
        UpdateTotal(false);
    }

    /**
     * Builds JSON with Operater, NacinPlacanja, PrinterIndex, IznosNapojnice, Stavke, Stol and
     * Split, adds the card fields for card payments and "Racun" when printRACUN is true, then
     * posts it with SendOrderTask. The table argument is read only when boolSplit is set; the
     * other callers pass "".
     */
    void SendOrder(boolean printRACUN, String table) {
        // Generate JSON to send to server
        JSONObject data = new JSONObject();
        JSONArray items = new JSONArray();
        // The rows sent now, kept for a retry: a split's second load replaces mainOrder meanwhile.
        ArrayList<OrderItem> sentRows = mainOrder;

        try {
            // Each row becomes ArtSifra and Naziv as strings plus Cijena, Kolicina, Status and
            // Slijed. The "" + forces strings, so a null name is sent as "null".
            for (OrderItem item : mainOrder){
                JSONObject obj = new JSONObject();
                obj
                        .put("ArtSifra", "" + item.getArtSifra())
                        .put("Cijena", item.getCijena())
                        .put("Kolicina", item.getKolicina())
                        .put("Naziv", "" + item.getNaziv())
                        .put("Status", boolSplit ? "Locked" : "" + item.getStatus())
                        .put("Slijed", item.getSeq());
                items.put(obj);
            }
        } catch (Exception e) {};

        try {
            data.put("Operater", pref.getString("operater", "-"));
            data.put("NacinPlacanja", nacinPlacanja);
            data.put("PrinterIndex", wifiPrinterIndex);
            // Sent as a string: 2.5 gives "2.5", and the default 0 gives "0.0".
            data.put("IznosNapojnice",  String.valueOf(iznosNapojnice));
            data.put("Stavke", items);
                if (boolSplit){
                    data.put("Stol", table);
                    data.put("Split", "true");
                }
                else{
                    data.put("Stol", tableNumber);
                    data.put("Split", "false");
                }
            if ("CARD".equals(nacinPlacanja)) {
                if (CARD_RRN != null && !CARD_RRN.isEmpty()) {
                    data.put("rrn", CARD_RRN);
                    data.put("cardNumber", CARD_CARDNUMBER);
                    data.put("cardType", CARD_CARDTYPE);
                    data.put("transactionCrypto", CARD_TRANSACTIONCRYPTOGRAM);
                    data.put("tsi", CARD_TSI);
                }
            }

            if (printRACUN)
                data.put("Racun", printMode);
        } catch (Exception e) {};

        new SendOrderTask() {
            protected void onPreExecute(){
                super.onPreExecute();
                ShowDialog();
            }
            // A non-null result counts as success. A BELT print goes to PrintingActivity2; every
            // other success shows a toast and finishes the screen.
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (result != null) {
                    System.out.println("RESPONSE : " + result);

                    // PRINTING BELT
                    if (printRACUN && printMode.equalsIgnoreCase("BELT")){
                        HideDialog();
                        // The screen stays open on this branch. PrintingActivity2 receives the
                        // printMac setting, the request JSON and the server answer.
                        new PrintingActivity2(OrderSequenceActivity.this, pref.getString("printMac", "-"), data.toString(), result);
                    }
                    else{
                        HideDialog();
                        if (printRACUN){
                            Toast.makeText(OrderSequenceActivity.this, "Račun kreiran", Toast.LENGTH_LONG).show();
                        }
                        else{
                            if (boolSplit)
                                Toast.makeText(OrderSequenceActivity.this, "Split stola odrađen", Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(OrderSequenceActivity.this, "Narudžba poslana", Toast.LENGTH_LONG).show();
                        }
                        finish();
                    }
                } else {
                    // A null result is treated as the server being unreachable. Da calls SendOrder
                    // again with the same printRACUN, table and rows; Ne only hides the dialog.
                    RCMLibs.showDialog(OrderSequenceActivity.this, "", "Server nije dostupan, ponoviti?", "Da", "Ne", false,
                            new Runnable() {
                                @Override
                                public void run() {
                                    mainOrder = sentRows;
                                    SendOrder(printRACUN, table);
                                }
                            },
                            new Runnable() {
                                @Override
                                public void run() {
                                    HideDialog();
                                }
                            }, false, null, null);
                }
            }
        }.execute(serverRoot + Configs.sendTableURL + "?random=" + String.valueOf(System.currentTimeMillis() / 1000L), data.toString());
    }


    /**
     * The dodavanje setting (default "GRUPNO") chooses between merging and one row per tap.
     * Afterwards both lists scroll to their last row; lvChooseOrder's adapter exists by then
     * because gvMenu is only visible after ShowItem has set it.
     */
    private void AddItem(Item selItem)
    {
        // OVA METODA VRŠI DODAVANJE U CHOOSING LISTVIEW
        if (pref.getString("dodavanje", "GRUPNO").equalsIgnoreCase("GRUPNO")){
            AddItemGruped(selItem);
            Log.d("ADDITEM", "GRUPED");
        }
        else{
            Log.d("ADDITEM", "NOT GRUPED");
            AddItemNotGruped(selItem);
        }

        //FOCUSING ON THE LAST ITEM
        lvChooseOrder.setSelection(lvChooseOrder.getAdapter().getCount() - 1);
        lvMainOrder.setSelection(lvMainOrder.getAdapter().getCount() - 1);
    }

    /**
     * Example with merging on: tapping article 12 twice first adds a quantity 1 row under unique
     * u1. The second tap removes u1 from DB and the list and adds a quantity 2 row under a new
     * unique u2. If that row had been edited to 5 first, the next tap gives 6.
     */
    private void AddItemGruped(Item curItem) {
        String add = "add";
        // Merging needs four things: the same article as lastArtsifraAdded, a non-empty choosing
        // list, lastAddedUniq not 999, and the last choosing row being this article. The message
        // flow sets 999, so the first tap after a message starts a new row. The quantity is taken
        // from the last choosing row.
        if (lastArtsifraAdded == curItem.getArtSifra()  && (lastAddedUniq != 999 && !chooseOrder.isEmpty())
                && chooseOrder.get(chooseOrder.size() - 1).getArtSifra() == curItem.getArtSifra()) {
            // The replacement row gets a new unique, which is copied to lastAddedUniq and
            // lastAddedUniqPoruka so later messages and merges target it.
            uniq = Statis.getRandomSixDigitNumber();
            double newKol = chooseOrder.get(chooseOrder.size() - 1).getKolicina() + 1;
            DB.open();
            DB.RemoveOrderItem(chooseOrder.get(chooseOrder.size() - 1));
            DB.close();
            chooseOrder.remove(chooseOrder.size() - 1);
            // The merged row takes the current SEQ, not the sequence of the row it replaces.
            OrderItem calcOrder = new OrderItem(newKol,
                    curItem.getArtSifra(),
                    curItem.getPrvi(),
                    curItem.getDrugi(),
                    curItem.getTreci(),
                    curItem.getNaziv(),
                    curItem.getCijena(),
                    "New",
                    curItem.getGrupa(),
                    uniq,
                    false,
                    SEQ,
                    uniq,
                    tableNumber);
            chooseOrder.add(calcOrder);
            DB.open();
            DB.AddOrderItem(calcOrder);
            DB.close();
            lastAddedUniq = uniq;
            lastAddedUniqPoruka = uniq;
            add = "merge";
        }

        // Plain add: a quantity 1 row with the current SEQ, stored in DB the same way as a merged
        // row.
        if (add.equalsIgnoreCase("add")) {
            uniq = Statis.getRandomSixDigitNumber();
            OrderItem calcOrder = new OrderItem(1,
                    curItem.getArtSifra(),
                    curItem.getPrvi(),
                    curItem.getDrugi(),
                    curItem.getTreci(),
                    curItem.getNaziv(),
                    curItem.getCijena(),
                    "New",
                    curItem.getGrupa(),
                    uniq,
                    false,
                    SEQ,
                    uniq,
                    tableNumber);
            chooseOrder.add(calcOrder);
            DB.open();
            DB.AddOrderItem(calcOrder);
            DB.close();
            lastAddedUniq = uniq;
            lastAddedUniqPoruka = uniq;
        };

        choosingAdapter.notifyDataSetChanged();
        setLastItem(curItem);
        // UpdateTotal(true) so the header total includes the unsent rows.
        UpdateTotal(true);
    }

    /**
     * Appends a quantity 1 row on every tap and, unlike AddItemGruped, does not write it to DB.
     */
    private void AddItemNotGruped(Item curItem) {



        uniq = Statis.getRandomSixDigitNumber();
        chooseOrder.add(new OrderItem(1,
                curItem.getArtSifra(),
                curItem.getPrvi(),
                curItem.getDrugi(),
                curItem.getTreci(),
                curItem.getNaziv(),
                curItem.getCijena(),
                "New",
                curItem.getGrupa(),
                uniq,
                false,
                SEQ,
                uniq,
                tableNumber));
        lastAddedUniq = uniq;
        lastAddedUniqPoruka = uniq;

        choosingAdapter.notifyDataSetChanged();
        setLastItem(curItem);
        UpdateTotal(true);
    }
    /**
     * lastItem and lastArtsifraAdded feed the message button and the merge test in AddItemGruped.
     */
    private void setLastItem(Item curItem){
        // Items of group 90 are not tracked as the last added item
        if (curItem.getGrupa() != 90){
            // Parts are joined with single spaces, so an empty part leaves a double space.
            lastItem = curItem.getPrvi() + " " +
                    curItem.getDrugi() + " " +
                    curItem.getTreci();
            lastArtsifraAdded = curItem.getArtSifra();
        }
    }

    /**
     * -1 while no article is tracked; the delete methods set it from mainOrder's last row or back
     * to -1.
     */
    int lastArtsifraAdded = -1;

    /**
     * Switches to choosing mode for one group. It shows the group's items and chooseOrder, hides
     * the groups, mainOrder, btnRacun and btnSplit, and shows btnOrder as "OK" plus the message
     * button. A new adapter is built each time over the same chooseOrder list, so rows picked in
     * one group stay when another group is opened.
     */
    private void ShowItem(int groupId)
    {
        cancelStatus = "choosing";
        orderStatus = "choosing";
        btnOrder.setText("OK");
        tvTable.setTextSize(14);
        ItemAdapter itemAdapter = new ItemAdapter(this, R.layout.item_item, groupedItem.get(groupId));
        itemAdapter.setSize(pref.getString("buttonSize", "normal"));
        gvMenu.setAdapter(itemAdapter);
        gvMenu.setVisibility(View.VISIBLE);
        gvGroup.setVisibility(View.GONE);
        lvMainOrder.setVisibility(View.GONE);
        lvChooseOrder.setVisibility(View.VISIBLE);
        btnRacun.setVisibility(View.GONE);
        // Choosing rows use the item_order layout, while mainOrder rows use item_order_seq.
        choosingAdapter = new OrderItemSequenceAdapter(this, R.layout.item_order, chooseOrder);
        lvChooseOrder.setAdapter(choosingAdapter);
        btnOrder.setVisibility(View.VISIBLE);
        btnOrder.setClickable(true);
        btnSplit.setVisibility(View.GONE);

        // These labels default to PH, PT, G and D, while the edit-panel buttons in onCreate
        // default to empty. An empty label hides its button, and with sequenceText off all four
        // stay hidden.
        boolean sequenceText = pref.getBoolean("sequenceText", false);
        String a1 = pref.getString("s1", "PH");
        String a2 = pref.getString("s2", "PT");
        String a3 = pref.getString("s3", "G");
        String a4 = pref.getString("s4", "D");

        if (sequenceText) {
            // Prvi gumb
            if (a1.isEmpty()) {
                btnSlijedP.setVisibility(View.GONE);
            } else {
                btnSlijedP.setText(a1);
                btnSlijedP.setVisibility(View.VISIBLE);
            }

            // Drugi gumb
            if (a2.isEmpty()) {
                btnSlijedT.setVisibility(View.GONE);
            } else {
                btnSlijedT.setText(a2);
                btnSlijedT.setVisibility(View.VISIBLE);
            }

            // Treći gumb
            if (a3.isEmpty()) {
                btnSlijedG.setVisibility(View.GONE);
            } else {
                btnSlijedG.setText(a3);
                btnSlijedG.setVisibility(View.VISIBLE);
            }

            // Četvrti gumb
            if (a4.isEmpty()) {
                btnSlijedD.setVisibility(View.GONE);
            } else {
                btnSlijedD.setText(a4);
                btnSlijedD.setVisibility(View.VISIBLE);
            }
        }

        else {
            // Svi gumbi su skriveni
            btnSlijedG.setVisibility(View.GONE);
            btnSlijedP.setVisibility(View.GONE);
            btnSlijedD.setVisibility(View.GONE);
            btnSlijedT.setVisibility(View.GONE);
        }

        tvTitle.setVisibility(View.GONE);
        btnPoruka.setVisibility(View.VISIBLE);
    }


    /**
     * Returns to front mode and puts the table label back at size 24. ShowItem made btnOrder
     * visible, so the stolovi check is repeated here to hide it again when tables are off.
     */
    void ShowGroup()
    {
        orderStatus = "front";
        cancelStatus = "front";
        btnOrder.setText("NARUČI");
        tvTable.setText("Stol: " + tableNumber);
        tvTable.setTextSize(24);
        gvGroup.setVisibility(View.VISIBLE);
        gvMenu.setVisibility(View.GONE);
        // btnRacun reappears only for PC or BELT; with "NE" it stays hidden after ShowItem hid it.
        if (printModeButton.equalsIgnoreCase("PC") || printModeButton.equalsIgnoreCase("BELT")){
            btnRacun.setVisibility(View.VISIBLE);
        }
        if (stolovi.equalsIgnoreCase("NE")){
            btnOrder.setVisibility(View.INVISIBLE);
            btnOrder.setClickable(false);
        }
        lvMainOrder.setVisibility(View.VISIBLE);
        lvChooseOrder.setVisibility(View.GONE);
        btnPoruka.setVisibility(View.GONE);
        btnSlijedG.setVisibility(View.GONE);
        btnSlijedP.setVisibility(View.GONE);
        btnSlijedD.setVisibility(View.GONE);
        btnSlijedT.setVisibility(View.GONE);
        btnSplit.setVisibility(View.VISIBLE);
        tvTitle.setVisibility(View.GONE);
    }

    /**
     * Asks the server to drop a table, passing the table and the same seconds time stamp in the
     * query; the answer is not read. It takes serverRoot from the setting directly, with "-" as
     * fallback, not from the serverRoot field.
     */
    private void DeleteTable(String stol){

        new DeleteTableTask() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
            }
        }.execute(pref.getString("serverRoot", "-") + Configs.deleteTableURL + "?table=" + stol + "&random=" + String.valueOf(System.currentTimeMillis() / 1000L));
    }


    /**
     * Expects orderItemToEdit to be set, which the long-press listeners do right before calling
     * it. With the sequence setting on, it highlights that row's current sequence.
     */
    private void ShowEdit()
    {
        edQty.requestFocus();
        layoutEditQty.setVisibility(View.VISIBLE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        if (pref.getBoolean("sequence", false)){
            sequenceLayout.setVisibility(View.VISIBLE);
            setSelectedSeqBtn(orderItemToEdit.getSeq());
        }
        else{
            sequenceLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Appends every chooseOrder row to mainOrder as the same objects, then refreshes the front
     * list and the total; chooseOrder itself is not cleared.
     */
    void PopulateOrderDataPlusNew()
    {
        for (OrderItem item : chooseOrder)
        {
            mainOrder.add(item);
        }
        orderItemAdapter.notifyDataSetChanged();
        UpdateTotal(false);
    }

    /**
     * Closes the quantity panel and clears the edit target, resetting orderTypeToEdit to
     * "choosing"; pressing back also ends here.
     */
    private void HideEdit()
    {
        orderItemIdToEdit = 0;
        orderTypeToEdit = "choosing";
        edQty.setText("");
        layoutEditQty.setVisibility(View.GONE);
        imm.hideSoftInputFromWindow(edQty.getWindowToken(), 0);
    }

    /**
     * Hides the panel the same way as HideEdit but keeps orderItemIdToEdit and orderTypeToEdit;
     * onActivityResult uses it when another activity returns.
     */
    private void HideEdit2()
    {
        edQty.setText("");
        layoutEditQty.setVisibility(View.GONE);
        imm.hideSoftInputFromWindow(edQty.getWindowToken(), 0);
    }

    /**
     * Finds the row that has orderItemToEdit's unique in the list named by orderTypeToEdit and
     * stores the typed quantity. Double.valueOf accepts "2", "0.5" or "-3"; empty text or a lone
     * "-" throws before setKolicina, and the catch only closes the panel.
     */
    private void ApplyEdit()
    {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        if (orderTypeToEdit.equalsIgnoreCase("choosing"))
        {
            for (OrderItem item : chooseOrder) {
                if (item.getUnique() == orderItemToEdit.getUnique())
                {
                    try
                    {
                        item.setKolicina(Double.valueOf(edQty.getText().toString()));
                        DB.open();
                        DB.updateOrderItem(item);
                        DB.close();
                        // Edits while choosing recount with the choosing rows included, matching
                        // the header shown in that mode.
                        choosingAdapter.notifyDataSetChanged();
                        UpdateTotal(true);
                        HideEdit();
                    }
                    catch (Exception e)
                    {
                        HideEdit();
                    }
                }
            }
        }
        else if (orderTypeToEdit.equalsIgnoreCase("main"))
        {
            for (OrderItem item : mainOrder )
            {
                if (item.getUnique() == orderItemToEdit.getUnique())
                {
                    try
                    {
                        item.setKolicina(Double.valueOf(edQty.getText().toString()));
                        DB.open();
                        DB.updateOrderItem(item);
                        DB.close();
                        orderItemAdapter.notifyDataSetChanged();
                        // mainOrder edits recount without the choosing rows, matching front mode,
                        // where this list is visible.
                        UpdateTotal(false);
                        HideEdit();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        HideEdit();
                    }
                }
            }
        }
    }


    /**
     * Sets the chosen sequence on the edited row and, through the assignment inside the call, on
     * SEQ as well, so rows added afterwards get it too. Example: pressing btnSeq3 while editing
     * gives the row Slijed 3 and sets SEQ to 3.
     */
    private void ApplySeq()
    {
        if (orderTypeToEdit.equalsIgnoreCase("choosing"))
        {
            for (OrderItem item : chooseOrder) {
                if (item.getUnique() == orderItemToEdit.getUnique())
                {
                    try
                    {
                        item.setSeq(SEQ = selectedSeqEdit);
                        DB.open();
                        DB.updateOrderItem(item);
                        DB.close();
                        choosingAdapter.notifyDataSetChanged();
                        UpdateTotal(true);
                        HideEdit();
                    }
                    catch (Exception e)
                    {
                        HideEdit();
                    }
                }
            }
        }
        else if (orderTypeToEdit.equalsIgnoreCase("main"))
        {
            for (OrderItem item : mainOrder )
            {
                if (item.getUnique() == orderItemToEdit.getUnique())
                {
                    try
                    {
                        item.setSeq(SEQ = selectedSeqEdit);
                        DB.open();
                        DB.updateOrderItem(item);
                        DB.close();
                        orderItemAdapter.notifyDataSetChanged();
                        UpdateTotal(false);
                        HideEdit();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        HideEdit();
                    }
                }
            }
        }
    }
    /**
     * Recomputes total as the sum of price times quantity. Example: mainOrder 2 x 1.50 and
     * chooseOrder 1 x 3.00 give 6.00 with includeChoosing and 3.00 without. It also refreshes
     * totalAmount and scrolls lvMainOrder to the end, so lvMainOrder must already have its
     * adapter.
     */
    private void UpdateTotal(boolean includeChoosing)
    {
        total = 0;
        for (OrderItem item : mainOrder)
        {
            total += item.getCijena() * item.getKolicina();
        }
        if (includeChoosing)
        {
            for (OrderItem item : chooseOrder)
            {
                total += item.getCijena() * item.getKolicina();
            }
        }
        tvTotal.setText("€" + " " + RCMLibs.formatss(total));
        totalAmount = RCMLibs.formatToIntWithoutDecimal(total);
        Log.d("TOTAL", String.valueOf(totalAmount));
        if (lvMainOrder.getAdapter().getCount() > 0){
            lvMainOrder.setSelection(lvMainOrder.getAdapter().getCount() - 1);
        }
    }

    /**
     * Row opened by the last long press; ApplyEdit and ApplySeq match rows by its unique, and
     * ShowEdit reads its sequence.
     */
    private OrderItem orderItemToEdit;

    /**
     * First half of a split. It reads table1's rows from the already open DB off the main thread
     * and makes them mainOrder, then sends them as table1; when none are left, it asks the server
     * to delete table1.
     */
    private void LoadOrderItemsAndSend() {
        new AsyncTask<Void, Void, ArrayList<OrderItem>>() {

            protected void onPreExecute() {
                ShowDialog();
            }

            @Override
            protected ArrayList<OrderItem> doInBackground(Void... params) {
                itemsTable1 = DB.getItemFromTable(table1);
                return itemsTable1;
            }

            @Override
            protected void onPostExecute(ArrayList<OrderItem> result) {
                mainOrder = result;
                HideDialog();
                if (!mainOrder.isEmpty())
                    SendOrder(false, table1);
                else
                    DeleteTable(table1);
            }
        }.execute();
    }

    /**
     * Second half of a split. It reads table2's rows the same way, closes the DB that the split
     * callback opened, and sends table2 when it has rows; an empty table2 sends nothing.
     */
    private void SendTable2Items() {
        new AsyncTask<Void, Void, ArrayList<OrderItem>>() {
            protected void onPreExecute() {
                ShowDialog();
            }

            @Override
            protected ArrayList<OrderItem> doInBackground(Void... params) {
                itemsTable2 = DB.getItemFromTable(table2);
                return itemsTable2;
            }

            @Override
            protected void onPostExecute(ArrayList<OrderItem> result) {
                DB.close();
                mainOrder = result;
                HideDialog();
                if (!mainOrder.isEmpty())
                    SendOrder(false, table2);
            }
        }.execute();
    }

    /**
     * Which of btnIznosNapojnica and btnIznosUkupno is active in the payment dialog; the handlers
     * compare buttons by reference.
     */
    private Button selectedButton = null;
    private Button btnIznosNapojnica;
    private Button btnIznosUkupno;
    private EditText editAmount,editNapojnica;
    private double iznosNapojnice = 0.0; // iznos napojnice za API
    private double iznosSaNapojnicom = 0.0;
    /**
     * Preview of the amount to charge, redrawn on every key and every mode change.
     */
    private TextView tvValueNaplata;
    /**
     * The number typed in the dialog, or 0 for empty or unparsable text; each payment button
     * resets it before parsing.
     */
    private double iznosNapojnicaUneseno = 0.0;
    /**
     * The sum actually charged: total plus the typed amount, or the typed whole sum.
     */
    private double iznosSVEUKUPNO = 0.0;

    /**
     * Greys both mode buttons, highlights the chosen one and redraws the preview. Example with
     * total 12.00 and 3 typed: btnIznosNapojnica shows "€ 15.00" and btnIznosUkupno shows "€
     * 3.00". String.format uses the default locale, so the decimal mark follows the device.
     */
    private void setSelectedButton(Button button) {
        // Reset both buttons to default color
        btnIznosNapojnica.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
        btnIznosUkupno.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
        btnIznosNapojnica.setTextColor(Color.WHITE);
        btnIznosUkupno.setTextColor(Color.WHITE);
        // Highlight the selected button
        button.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_dark));
        selectedButton = button;

        // Update the tvValueNaplata based on the selected button
        String iznosStr = editAmount.getText().toString();
        double iznos = 0.0;
        if (!iznosStr.isEmpty()) {
            try {
                iznos = Double.parseDouble(iznosStr);
            } catch (NumberFormatException e) {
                // Handle the case where the input is not a valid double
                iznos = 0.0;
            }
        }

        if (selectedButton == btnIznosNapojnica) {
            String napojnicaStr = String.format("€ %.2f", total + iznos);
            tvValueNaplata.setText(napojnicaStr);
        } else {
            String ukupnoStr = String.format("€ %.2f", iznos);
            tvValueNaplata.setText(ukupnoStr);
        }
    }

    // Create a dialog to choose payment method (cash or card) and input amount
    private void showPaymentMethodDialog(boolean print) {
        // Inflate the dialog layout
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_payment_method, null);

        // Create the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // In btnIznosNapojnica mode the typed number is added on top of total; in btnIznosUkupno
        // mode it is the whole sum, and anything above total becomes iznosNapojnice. btnCash and
        // btnCard send at once, while btnCardNFC goes through PaymentActivity first.
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        // Bind UI components
        editAmount = dialogView.findViewById(R.id.editAmount);
        GridLayout keypad = dialogView.findViewById(R.id.keypad);
        Button btnBackspace = dialogView.findViewById(R.id.btnBackspace);

            // Set up click listeners for the keypad buttons
        for (int i = 0; i < keypad.getChildCount(); i++) {
            // Every Button inside the keypad appends its own label. Example: 1, 2, ., 5 gives
            // "12.5", and a further "." is ignored.
            View v = keypad.getChildAt(i);
            if (v instanceof Button) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String currentText = editAmount.getText().toString();
                        String buttonText = ((Button) view).getText().toString();
                        if (!(buttonText.equals(".") && currentText.contains("."))) {
                            editAmount.setText(currentText + buttonText);
                            editAmount.setSelection(editAmount.getText().length());

                            // Parse napojnica and display summed value if napojnica is selected
                            String amountStr = editAmount.getText().toString();
                            double iznos = 0.0;
                            if (!amountStr.isEmpty()) {
                                try {
                                    iznos = Double.parseDouble(amountStr);
                                } catch (NumberFormatException e) {
                                    // Handle the case where the input is not a valid double
                                    iznos = 0.0;
                                }
                            }

                            // Update tvValueNaplata with the sum of napojnica and total
                            if (selectedButton == btnIznosNapojnica) {
                                String formattedSum = String.format("€ %.2f", total + iznos);
                                tvValueNaplata.setText(formattedSum);
                            } else {
                                // If napojnica button is not selected, just display the input value
                                String formattedValue = String.format("€ %.2f", iznos);
                                tvValueNaplata.setText(formattedValue);
                            }
                        }
                    }
                });
            }
        }

        // Removes the last character and redraws the preview. In btnIznosUkupno mode a value of 0
        // shows total instead of € 0.00.
        btnBackspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String currentText = editAmount.getText().toString();
                if (!currentText.isEmpty()) {
                    editAmount.setText(currentText.substring(0, currentText.length() - 1));
                    editAmount.setSelection(editAmount.getText().length());
                    // Parse napojnica and display summed value if napojnica is selected
                    String amountStr = editAmount.getText().toString();
                    double iznos = 0.0;
                    if (!amountStr.isEmpty()) {
                        try {
                            iznos = Double.parseDouble(amountStr);
                        } catch (NumberFormatException e) {
                            // Handle the case where the input is not a valid double
                            iznos = 0.0;
                        }
                    }

                    // Update tvValueNaplata with the sum of napojnica and total
                    if (selectedButton == btnIznosNapojnica) {
                        String formattedSum = String.format("€ %.2f", total + iznos);
                        tvValueNaplata.setText(formattedSum);
                    } else {
                        // If napojnica button is not selected, just display the input value
                        String formattedValue = iznos == 0 ? String.format("€ %.2f", total) : String.format("€ %.2f", iznos);
                        tvValueNaplata.setText(formattedValue);
                    }
                }
            }
        });



        // Set up button listeners
        Button btnCash = dialogView.findViewById(R.id.btnCash);
        Button btnCard = dialogView.findViewById(R.id.btnCard);
        Button btnCardNFC = dialogView.findViewById(R.id.btnCardNFC);
        Button btnCancel = dialogView.findViewById(R.id.btnCancel);
        btnCash.setEnabled(true);
        // btnCash is enabled each time the dialog opens and then disabled when allowGotovina is
        // false.
        if(!allowGotovina){
            btnCash.setEnabled(false);
        }

        btnIznosNapojnica = dialogView.findViewById(R.id.btnNapojnica);
        btnIznosUkupno = dialogView.findViewById(R.id.btnUkupanIznos);
        TextView ukupno = dialogView.findViewById(R.id.tvValue);
        tvValueNaplata = dialogView.findViewById(R.id.tvValueNaplata);
        // Both labels start at total, matching btnIznosNapojnica mode with nothing typed.
        String formattedTotal = String.format("€ %.2f", total);
        ukupno.setText(formattedTotal);
        tvValueNaplata.setText(formattedTotal);
        // editNapojnica is the same view as editAmount, so the payment handlers read what the
        // keypad typed.
        editNapojnica = dialogView.findViewById(R.id.editAmount);
        // Every opening starts in btnIznosNapojnica mode.
        setSelectedButton(btnIznosNapojnica);
        btnIznosNapojnica.setOnClickListener(v -> setSelectedButton(btnIznosNapojnica));
        btnIznosUkupno.setOnClickListener(v -> setSelectedButton(btnIznosUkupno));



        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        // btnCardNFC appears only when the nfc setting is on.
        btnCardNFC.setVisibility(View.GONE);
        if (pref.getBoolean("nfc", false))
            btnCardNFC.setVisibility(View.VISIBLE);

        // Handle button click
        btnCash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        // cash payment

                String napojnica = editNapojnica.getText().toString();
                // An empty field counts as 0, not as the amount of an earlier attempt.
                iznosNapojnicaUneseno = 0.0;
                if (!napojnica.isEmpty()) {
                    try {
                        iznosNapojnicaUneseno = Double.parseDouble(napojnica);
                    } catch (NumberFormatException e) {
                        // Handle the case where the input is not a valid double
                        iznosNapojnicaUneseno = 0.0;
                    }
                }

                // Example with total 20. In btnIznosNapojnica mode, typing 5 charges 25 with 5 as
                // iznosNapojnice. In btnIznosUkupno mode, typing 25 charges 25 with 5 as
                // iznosNapojnice, while typing 20 or nothing shows a toast and keeps the dialog
                // open.
                if (selectedButton == btnIznosNapojnica) {
                    iznosNapojnice = iznosNapojnicaUneseno;
                    iznosSVEUKUPNO = total + iznosNapojnice;
                    totalAmount = RCMLibs.formatToIntWithoutDecimal(iznosSVEUKUPNO);
                }

                if (selectedButton == btnIznosUkupno){
                    if (iznosNapojnicaUneseno > total){
                        iznosSVEUKUPNO = iznosNapojnicaUneseno;
                        iznosNapojnice = iznosNapojnicaUneseno - total;
                        totalAmount = RCMLibs.formatToIntWithoutDecimal(iznosSVEUKUPNO);
                    } else{
                        Toast.makeText(OrderSequenceActivity.this, "Ukupan iznos mora biti veći od iznosa računa!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // The payment type has to be set before SendOrder, which copies it into the JSON;
                // the dialog closes once the send has started.
                nacinPlacanja = "CASH";
                if (print)
                    SendOrder(true, "");
                else
                    SendOrder(false, "");
                dialog.dismiss();
            }
        });

// pay with card

        btnCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String napojnica = editNapojnica.getText().toString();
                iznosNapojnicaUneseno = 0.0;
                if (!napojnica.isEmpty()) {
                    try {
                        iznosNapojnicaUneseno = Double.parseDouble(napojnica);
                    } catch (NumberFormatException e) {
                        // Handle the case where the input is not a valid double
                        iznosNapojnicaUneseno = 0.0;
                    }
                }

                // Same amount rules as btnCash.
                if (selectedButton == btnIznosNapojnica) {
                    iznosNapojnice = iznosNapojnicaUneseno;
                    iznosSVEUKUPNO = total + iznosNapojnice;
                    totalAmount = RCMLibs.formatToIntWithoutDecimal(iznosSVEUKUPNO);
                }

                if (selectedButton == btnIznosUkupno){
                    if (iznosNapojnicaUneseno > total){
                        iznosSVEUKUPNO = iznosNapojnicaUneseno;
                        iznosNapojnice = iznosNapojnicaUneseno - total;
                        totalAmount = RCMLibs.formatToIntWithoutDecimal(iznosSVEUKUPNO);
                    } else {
                        Toast.makeText(OrderSequenceActivity.this, "Ukupan iznos mora biti veći od iznosa računa!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // This button sends as "CARD" directly, without going through PaymentActivity.
                nacinPlacanja = "CARD";
                if(print) {
                    SendOrder(true, "");
                }
                else{
                    SendOrder(false, "");
                };
                dialog.dismiss();

            }
        });

// nfc payment

            btnCardNFC.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                        String napojnica = editNapojnica.getText().toString();
                        iznosNapojnicaUneseno = 0.0;
                        if (!napojnica.isEmpty()) {
                            try {
                                iznosNapojnicaUneseno = Double.parseDouble(napojnica);
                            } catch (NumberFormatException e) {
                                // Handle the case where the input is not a valid double
                                iznosNapojnicaUneseno = 0.0;
                            }
                        }

                        if (selectedButton == btnIznosNapojnica) {
                            iznosNapojnice = iznosNapojnicaUneseno;
                            iznosSVEUKUPNO = total + iznosNapojnice;
                            totalAmount = RCMLibs.formatToIntWithoutDecimal(iznosSVEUKUPNO);
                        }

                        if (selectedButton == btnIznosUkupno){
                            if (iznosNapojnicaUneseno > total){
                                iznosSVEUKUPNO = iznosNapojnicaUneseno;
                                iznosNapojnice = iznosNapojnicaUneseno - total;
                                totalAmount = RCMLibs.formatToIntWithoutDecimal(iznosSVEUKUPNO);
                            } else {
                                Toast.makeText(OrderSequenceActivity.this, "Ukupan iznos mora biti veći od iznosa računa!", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }

                        // The dialog closes before PaymentActivity starts with totalAmount and
                        // merchantTaxID. The order is sent from paymentLauncher only if the
                        // terminal returns RESULT_OK, using the iznosNapojnice computed here.
                        dialog.dismiss();
                        // Handle card payment logic here
                        Intent paymentIntent = new Intent(OrderSequenceActivity.this, PaymentActivity.class);
                        paymentIntent.putExtra("transactionAmount", totalAmount); // Transaction amount should return without decimal point
                        paymentIntent.putExtra("merchantTaxID", merchantTaxID);
                        paymentLauncher.launch(paymentIntent);

                }
            });
        dialog.show();
    }



    /**
     * On RESULT_OK it first closes the quantity panel with HideEdit2, then handles OBRISAN_STOL,
     * TEXT_RC and RC_PORUKA, and finally scrolls both lists. Request code 919 is checked outside
     * the RESULT_OK test, so any result with it shows a toast and finishes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK)
        {
            HideEdit2();
            if (requestCode == OBRISAN_STOL)
            {
                finish();
            }

            if (requestCode == TEXT_RC){
                // Builds a row from curItem with the typed text as its name and a new unique, and
                // adds it to chooseOrder without writing to DB. The loop then flags the row whose
                // unique equals lastAddedUniq, which is this new row.
                uniq = Statis.getRandomSixDigitNumber();
                String inputText = data.getStringExtra("input");
                chooseOrder.add(new OrderItem(1,
                        curItem.getArtSifra(),
                        curItem.getPrvi(),
                        curItem.getDrugi(),
                        curItem.getTreci(),
                        inputText,
                        curItem.getCijena(),
                        "New",
                        curItem.getGrupa(),
                        uniq,
                        false,
                        SEQ,
                        uniq,
                        tableNumber));
                lastAddedUniq = uniq;
                lastAddedUniqPoruka = uniq;
                for (int i = 0; i < chooseOrder.size(); i++){
                    if (chooseOrder.get(i).getUnique() == lastAddedUniq){
                        chooseOrder.get(i).hasPoruka = true;
                    }
                }
                choosingAdapter.notifyDataSetChanged();
            }


            if (requestCode == RC_PORUKA)
            {

                // Both kinds deliver a JSON array in orderData, and each element is read through
                // OrderItem.fromJSON; isSpecial defaults to false.
                boolean isSpecial = data.getBooleanExtra("isSpecial", false);
                String input = data.getStringExtra("orderData");

                try {
                    if (isSpecial){
                        JSONArray itemsArray = new JSONArray(input);
                        ArrayList<OrderItem> newPorukaItems = new ArrayList<>();
                        if (itemsArray.length() > 0) {
                            for (int i = 0; i < itemsArray.length(); i++) {
                                newPorukaItems.add(new OrderItem().fromJSON(itemsArray.getJSONObject(i)));
                            }
                        }
                        // Only the positions present before the insertion are checked
                        if(orderStatus.equals("front")) {
                            // Inserts the new rows right after the row whose unique equals
                            // orderItemUnique. Example: [A(5), B(7)] with orderItemUnique 5 and
                            // two new rows gives [A, m1, m2, B].
                            int index = 0;
                            int size = mainOrder.size();
                            for (int j = 0; j < size; j++) {
                                if (mainOrder.get(j).getUnique() == orderItemUnique) {
                                    mainOrder.addAll(index + 1, newPorukaItems);
                                    orderItemAdapter.notifyDataSetChanged();
                                }
                                index++;
                            }
                        }
                        else {
                            int index = 0;
                            int size = chooseOrder.size();
                            for (int j = 0; j < size; j++){
                                if (chooseOrder.get(j).getUnique() == orderItemUnique) {
                                    chooseOrder.addAll(index + 1, newPorukaItems);
                                    choosingAdapter.notifyDataSetChanged();
                                }
                                index++;
                            }
                        }

                        System.out.println("Terpanggil ! ! !");
                    }

                    else{
                        // Plain messages go to the end of mainOrder in front mode or of
                        // chooseOrder otherwise, and both adapters are refreshed.
                        JSONArray newPorukaJSONArray = new JSONArray(input);
                        if (newPorukaJSONArray.length() > 0){
                            for (int i = 0; i < newPorukaJSONArray.length(); i++){
                                OrderItem orderItem = new OrderItem().fromJSON(newPorukaJSONArray.getJSONObject(i));

                                if(orderStatus.equals("front")) {
                                    mainOrder.add(orderItem);
                                }
                                else{
                                    chooseOrder.add(orderItem);

                                }
                            }
                            orderItemAdapter.notifyDataSetChanged();
                            choosingAdapter.notifyDataSetChanged();
                        }
                    }


                } catch (Exception e){
                    e.printStackTrace();
                }

                // The flag is looked up by lastAddedUniq, so it has to be set before that field is
                // overwritten just below.
                for (int i = 0; i < chooseOrder.size(); i++){
                    if (chooseOrder.get(i).getUnique() == lastAddedUniq){
                        chooseOrder.get(i).hasPoruka = true;
                    }
                }
                // lastAddedUniqPoruka takes uniq, the last drawn unique, so a further message
                // still targets the row that was added last.
                lastAddedUniq = 999;
                lastAddedUniqPoruka = uniq;
                choosingAdapter.notifyDataSetChanged();
                isPorukaAdded = true;
            }

                // FOCUSING ON THE LAST ITEM
            try {
                // The catches cover a list whose adapter has not been set yet, for example
                // lvChooseOrder before any group was opened.
                lvMainOrder.setSelection(lvMainOrder.getAdapter().getCount() - 1);
            } catch (Exception ignored) {
            }

            try {
                lvChooseOrder.setSelection(lvChooseOrder.getAdapter().getCount() - 1);
            } catch (Exception ignored) {
            }
        }

        if (requestCode == 919){
            Toast.makeText(OrderSequenceActivity.this, "Račun kreiran", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Only status "V" changes the button, to white text on red; any other status leaves it as it
     * is.
     */
    private void applyButtonColor(Button button, String status) {
        if ("V".equals(status)) {
            button.setTextColor(Color.WHITE); // Text color
            button.setBackgroundColor(Color.RED); // Button color
        }
    }

    /**
     * Back never leaves the screen: it only closes the quantity panel, so leaving goes through
     * btnCancel.
     */
    @Override
    public void onBackPressed()
    {
        HideEdit();
    }

    /**
     * The order of steps matters. Settings come first, the split launcher is registered before the
     * activity starts, the layout is chosen by buttonSize, and views are looked up. Groups and
     * items are loaded so itemRef exists before the table rows are rebuilt, and listeners are
     * attached last.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        pref = getSharedPreferences("pelrozo", MODE_PRIVATE);
        merchantTaxID = pref.getString("companyOIB", "");
        allowGotovina = pref.getBoolean("allowGotovina", false);

        activityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            // ActivityTransfer reports the second table in TABLE_2; table1 is the
                            // value Globals holds, which onCreate set to this screen's table.
                            if(data!= null && data.getBooleanExtra("SPREMI_PRESSED", false) == true){
                                // DB is reopened and left open because LoadOrderItemsAndSend and
                                // SendTable2Items read it on a background thread without opening
                                // it themselves. AsyncTask runs their reads one after the other,
                                // so SendTable2Items, the later one, closes it.
                                DB = new DbOperation(OrderSequenceActivity.this, "pelrozo.db");
                                DB.open();

                                table1 = sharedData.getValue();
                                table2 = data.getStringExtra("TABLE_2");


                                // boolSplit must be true before the loads run, so that SendOrder
                                // uses each table argument and locks every row.
                                boolSplit = true;
                                LoadOrderItemsAndSend();
                                SendTable2Items();
                                // finish() runs right after the two tasks are queued. Their
                                // callbacks still run afterwards, and ShowDialog shows nothing
                                // because the activity is finishing.
                                finish();
                            }
                        }
                    }
                });

        System.out.println("THIS IS SEQUENCE ORDER!!!!");

        int useMe;
        // buttonSize "bigger" and "biggest" pick the larger layouts; any other value gets
        // activity_order.
        if (pref.getString("buttonSize", "normal").equals("bigger"))
            useMe = R.layout.activity_order2;
        else if (pref.getString("buttonSize", "normal").equals("biggest"))
            useMe = R.layout.activity_order3;
        else
            useMe = R.layout.activity_order;

        setContentView(useMe);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getString(R.string.app_name));

        tvTotal = (TextView) toolbar.findViewById(R.id.tvTotal);
        tvTitle = (TextView) toolbar.findViewById(R.id.tvTitle);
        btnRacun = (Button) toolbar.findViewById(R.id.btnRacun);
        // Special message button: sends the long-pressed row's name and unique, and the result is
        // inserted after that row.
        Button btnPoruka0 = (Button) findViewById(R.id.btnPorukaSpecial);

        ((TextView) findViewById(R.id.tvTitle)).setText(pref.getString("operatorname", ""));
        ((TextView) findViewById(R.id.tvTitle)).setVisibility(View.GONE);

        // Confirm delete VIEW
        layoutAskDelete = (ConstraintLayout) findViewById(R.id.layoutAskDelete);

        Button btnDeleteYes = (Button) findViewById(R.id.btnDeleteYes);
        Button btnDeleteNo = (Button) findViewById(R.id.btnDeleteNo);

        // The confirm layout acts on the idToDelete and delete_type that the tap listeners stored.
        btnDeleteYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (delete_type.equals("main")) {
                    doDeleteFromMain();
                } else {
                    doDeleteFromChoose();
                }
            }
        });
        btnDeleteNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutAskDelete.setVisibility(View.GONE);
            }
        });

        // When true, tapping a row shows layoutAskDelete instead of deleting it at once.
        confirm_delete = pref.getBoolean("confirm_delete", false);

        //PROVJERA DA LI STOLOVI KREIRANI
        stolovi = pref.getString("stolovi", "DA");
        wifiPrinterIndex = pref.getString("wifiPrinter", "0");
        // The chain below recognises only NE, PC and BELT. Any other value keeps printMode "NE"
        // and isPrint false and leaves btnRacun as the layout sets it.
        printModeButton = pref.getString("printMode", "NE");

        //PROVJERA KOJI PRINT MODE
        if (pref.getString("printMode", "NE").equalsIgnoreCase("NE")) {
            ((TextView) toolbar.findViewById(R.id.tvTitle)).setVisibility(View.GONE);
            btnRacun.setVisibility(View.GONE);
            printMode = "NE";
            isPrint = false;
        } else if (pref.getString("printMode", "NE").equalsIgnoreCase("PC")) {
            ((TextView) toolbar.findViewById(R.id.tvTitle)).setVisibility(View.GONE);
            btnRacun.setVisibility(View.VISIBLE);
            printMode = "PC";
            isPrint = true;
        } else if (pref.getString("printMode", "NE").equalsIgnoreCase("BELT")) {
            ((TextView) toolbar.findViewById(R.id.tvTitle)).setVisibility(View.GONE);
            btnRacun.setVisibility(View.VISIBLE);
            printMode = "BELT";
            isPrint = true;
        }

        // Refuses a zero total; the comparison is exact, so any non-zero sum opens the payment
        // dialog.
        btnRacun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (total == 0) {
                    Toast.makeText(OrderSequenceActivity.this, "Iznos računa ne može biti 0!", Toast.LENGTH_SHORT).show();
                    return;
                }
                showPaymentMethodDialog(isPrint);
            }

        });

        btnPoruka0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OrderSequenceActivity.this, PorukaActivity.class);
                intent.putExtra("itemName", orderItemNameToEdit);
                intent.putExtra("isSpecial", true);
                intent.putExtra("itemUID", String.valueOf(orderItemUnique));
                startActivityForResult(intent, RC_PORUKA);
            }
        });

        btnPoruka = (Button) toolbar.findViewById(R.id.btnPoruka);
        // to call PorukaActivity button
        btnPoruka.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needs at least one row in either list. It sends lastItem and
                // lastAddedUniqPoruka, so the message follows the most recently added row.
                if ((mainOrder == null || mainOrder.isEmpty())
                        && (chooseOrder == null || chooseOrder.isEmpty())){
                    Toast.makeText(OrderSequenceActivity.this, "Dodajte artikal prije dodavanja poruke", Toast.LENGTH_SHORT).show();
                }
                else {
                    Intent intent = new Intent(OrderSequenceActivity.this, PorukaActivity.class);
                    intent.putExtra("itemName", lastItem);
                    intent.putExtra("itemUID", String.valueOf(lastAddedUniqPoruka));
                    Log.d("ITEMUID", String.valueOf(lastAddedUniqPoruka));
                    startActivityForResult(intent, RC_PORUKA);
                }
            }
        });
        // Hidden until ShowItem shows it.
        btnPoruka.setVisibility(View.GONE);

        // DATABASE & SETTINGS
        DB = new DbOperation(this, "pelrozo.db");
        // The field defaults to "" here, while DeleteTable reads the same setting with "-" as
        // fallback.
        serverRoot = pref.getString("serverRoot", "");


        // Get data from intent
        String tempData = this.getIntent().getStringExtra("tableData");

        // Define components
        gvGroup = (GridView) findViewById(R.id.gvMenuGroup);
        gvMenu = (GridView) findViewById(R.id.gvMenu);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnOrder = (Button) findViewById(R.id.btnOrder);
        tvTable = (TextView) findViewById(R.id.tvTable);
        lvMainOrder = (ListView) findViewById(R.id.lvOrder);
        lvChooseOrder = (ListView) findViewById(R.id.lvChoosing);
        layoutEditQty = (LinearLayout) findViewById(R.id.layoutEditQty);
        edQty = (EditText) findViewById(R.id.edEditQty);
        Button btn02 = (Button) findViewById(R.id.btn02);
        Button btn03 = (Button) findViewById(R.id.btn03);
        Button btn05 = (Button) findViewById(R.id.btn05);
        Button btn08 = (Button) findViewById(R.id.btn08);
        Button btnMinus = (Button) findViewById(R.id.btnMinus);
        btnCancelQty = (Button) findViewById(R.id.btnCancelQty);
        btnOkQty = (Button) findViewById(R.id.btnOkQty);
        sequenceLayout = (LinearLayout) findViewById(R.id.editSeqLayout);
        btnSeq1 = (Button) findViewById(R.id.btnSeq1);
        btnSeq2 = (Button) findViewById(R.id.btnSeq2);
        btnSeq3 = (Button) findViewById(R.id.btnSeq3);
        btnSeq4 = (Button) findViewById(R.id.btnSeq4);
        btnSeq5 = (Button) findViewById(R.id.btnSeq5);

        //SEQUENCE
        String a1 = pref.getString("s1", "");
        String a2 = pref.getString("s2", "");
        String a3 = pref.getString("s3", "");
        String a4 = pref.getString("s4", "");
        String a5 = pref.getString("s5", "");

        // Prvi gumb
        if (a1.isEmpty()) {
            // The edit-panel labels s1 to s5 default to empty, so unset ones stay hidden, unlike
            // the btnSlijed defaults in ShowItem.
            btnSeq1.setVisibility(View.GONE);
        } else {
            btnSeq1.setText(a1);
            btnSeq1.setVisibility(View.VISIBLE);
        }

        // Drugi gumb
        if (a2.isEmpty()) {
            btnSeq2.setVisibility(View.GONE);
        } else {
            btnSeq2.setText(a2);
            btnSeq2.setVisibility(View.VISIBLE);
        }

        // Treći gumb
        if (a3.isEmpty()) {
            btnSeq3.setVisibility(View.GONE);
        } else {
            btnSeq3.setText(a3);
            btnSeq3.setVisibility(View.VISIBLE);
        }

        // Četvrti gumb
        if (a4.isEmpty()) {
            btnSeq4.setVisibility(View.GONE);
        } else {
            btnSeq4.setText(a4);
            btnSeq4.setVisibility(View.VISIBLE);
        }

        // Peti gumb
        if (a5.isEmpty()) {
            btnSeq5.setVisibility(View.GONE);
        } else {
            btnSeq5.setText(a5);
            btnSeq5.setVisibility(View.VISIBLE);
        }

        // SETUP GUI
        gvMenu.setVisibility(View.GONE);

        // Quick quantity buttons copy their own label into edQty, replacing whatever was typed.
        btn02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edQty.setText(btn02.getText().toString());
            }
        });
        btn03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edQty.setText(btn03.getText().toString());
            }
        });
        btn05.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edQty.setText(btn05.getText().toString());
            }
        });
        btn08.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edQty.setText(btn08.getText().toString());
            }
        });

        // Hides btnOrder from the start when tables are off.
        if (stolovi.equalsIgnoreCase("NE")){
            btnOrder.setVisibility(View.INVISIBLE);
            btnOrder.setClickable(false);
        }

        // Populate data
        PopulateGroup();
        // Must run before the table load below, which looks server rows up in itemRef.
        PopulateItem();
        // For a non-empty Stavke, the table's DB rows are cleared and read back, and the row count
        // decides the branch. The branch inserts each server row under its own unique, reads the
        // rows back, and marks every one "Locked", saves it and adds it to mainOrder. SEQ then
        // comes from DB.getSeq, and an empty Stavke clears the table and starts at 1.
        try {
            mainOrder = new ArrayList<>();
            chooseOrder = new ArrayList<>();

            // GET TABLE NUMBER
            tableData = new JSONObject(tempData);
            tableNumber = tableData.getString("Stol");
            tvTable.setText("Stol: " + tableNumber);
            // Globals keeps the table so the split callback can read it later as table1.
            sharedData.setValue(tableNumber);

            // Each Stavke element needs ArtSifra, Kolicina, Status and Slijed; Naziv and Cijena
            // are read only for articles missing from itemRef.
            JSONArray staviks = tableData.getJSONArray("Stavke");

            // Create order items
            Item curItem2;

            if (staviks.length() > 0) {
                // CLEAR DATABASE ORDERS
                DB.open();
                DB.clearOrderItem(tableNumber);
                DB.close();

                DB.open();
                ArrayList<OrderItem> existingItems = DB.getItemFromTable(tableNumber);
                System.out.println("ITEM DI DATABASE : " + existingItems.size());
                DB.close();

                // When DB already holds at least as many rows as the server sent, those rows are
                // locked and shown as they are.
                if (existingItems.size() >= staviks.length()){
                    for (int j = 0; j < existingItems.size(); j++){
                        existingItems.get(j).setStatus("Locked");
                        DB.open();
                        DB.updateOrderItem(existingItems.get(j));
                        DB.close();
                        mainOrder.add(existingItems.get(j));
                        uniq = Statis.getRandomSixDigitNumber();
                    }

                } else if (staviks.length() > existingItems.size()){
                    // Example: the server sends 3 rows and DB reads back 0 after the clear, so all
                    // 3 are inserted, read back and locked.
                    DB.open();
                    DB.clearOrderItem(tableNumber);
                    DB.close();

                    DB.open();
                    for (int k = 0; k < staviks.length(); k++){
                        JSONObject stavka = staviks.getJSONObject(k);
                        // A row whose ArtSifra is missing from itemRef (no longer in the local
                        // menu) keeps the name and price the row carries.
                        curItem2 = itemRef.get(stavka.getInt("ArtSifra"));
                        if (curItem2 == null) curItem2 = new Item(0, stavka.getInt("ArtSifra"), stavka.optString("Naziv"), "", "",
                                stavka.optString("Naziv"), stavka.optDouble("Cijena", 0), "");
                        // Quantity, status and sequence come from the server row; names, price and
                        // group come from the local item.
                        OrderItem calcOrder = new OrderItem(stavka.getDouble("Kolicina"),
                                stavka.getInt("ArtSifra"),
                                curItem2.getPrvi(),
                                curItem2.getDrugi(),
                                curItem2.getTreci(),
                                curItem2.getNaziv(),
                                curItem2.getCijena(),
                                stavka.getString("Status"),
                                curItem2.getGrupa(),
                                uniq,
                                false,
                                stavka.getInt("Slijed"),
                                uniq,
                                tableNumber);
                        DB.AddOrderItem(calcOrder);
                        // A new unique is drawn after each insert, so every inserted row gets its
                        // own.
                        uniq = Statis.getRandomSixDigitNumber();
                    }
                    existingItems = DB.getItemFromTable(tableNumber);
                    System.out.println("ITEM DI DATABASE 2 : " + existingItems.size());
                    DB.close();

                    if (existingItems.size() > 0){
                        for (int j = 0; j < existingItems.size(); j++){
                            existingItems.get(j).setStatus("Locked");
                            DB.open();
                            DB.updateOrderItem(existingItems.get(j));
                            DB.close();
                            mainOrder.add(existingItems.get(j));
                            uniq = Statis.getRandomSixDigitNumber();
                        }
                    }
                    DB.open();
                    int maxSeq = DB.getSeq(tableNumber);
                    System.out.println("MAX SEQ IS : " + maxSeq);
                    SEQ = maxSeq;
                } else {
                    DB.open();
                    for (int k = 0; k < staviks.length(); k++){
                        JSONObject stavka = staviks.getJSONObject(k);
                        curItem2 = itemRef.get(stavka.getInt("ArtSifra"));
                        if (curItem2 == null) curItem2 = new Item(0, stavka.getInt("ArtSifra"), stavka.optString("Naziv"), "", "",
                                stavka.optString("Naziv"), stavka.optDouble("Cijena", 0), "");
                        OrderItem calcOrder = new OrderItem(stavka.getDouble("Kolicina"),
                                stavka.getInt("ArtSifra"),
                                curItem2.getPrvi(),
                                curItem2.getDrugi(),
                                curItem2.getTreci(),
                                curItem2.getNaziv(),
                                curItem2.getCijena(),
                                stavka.getString("Status"),
                                curItem2.getGrupa(),
                                uniq,
                                false,
                                stavka.getInt("Slijed"),
                                uniq,
                                tableNumber);
                        DB.AddOrderItem(calcOrder);
                        uniq = Statis.getRandomSixDigitNumber();
                    }
                    existingItems = DB.getItemFromTable(tableNumber);
                    System.out.println("ITEM DI DATABASE : " + existingItems.size());
                    DB.close();

                    if (existingItems.size() > 0){
                        for (int j = 0; j < existingItems.size(); j++){
                            existingItems.get(j).setStatus("Locked");
                            DB.open();
                            DB.updateOrderItem(existingItems.get(j));
                            DB.close();
                            mainOrder.add(existingItems.get(j));
                            uniq = Statis.getRandomSixDigitNumber();
                        }
                    }
                }

                DB.open();
                // New rows continue from the sequence DB.getSeq reports for this table.
                int maxSeq = DB.getSeq(tableNumber);
                System.out.println("MAX SEQ IS : " + maxSeq);
                SEQ = maxSeq;

                DB.close();

            } else {
                // With no server rows, new rows start at sequence 1.
                SEQ = 1;
                DB.open();
                DB.clearOrderItem(tableNumber);
                DB.close();
            }
        }
        catch (Exception e) {
            // A parse error stops the load where it happened; rows already added stay in
            // mainOrder, and the error is only printed.
            e.printStackTrace();
        }

        // Set action listeners
        // Menu listener
        gvGroup.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Group group = (Group) parent.getItemAtPosition(position);
                // Shows the group's name parts in tvTable and then switches to its items.
                tvTable.setText(group.getPrvi() + " " + group.getDrugi() + " " + group.getTreci());
                ShowItem(group.getGrupa());
            }
        });
        gvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @SuppressLint("SetTextI18n")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Item item = (Item) parent.getItemAtPosition(position);
                curItem = item;
                // Articles 9000 and 9009000 open InputPorukaActivity for a typed text row instead
                // of being added; curItem keeps the article for that result.
                if (item.getArtSifra() == 9000 || item.getArtSifra() == 9009000){

                    Intent intent = new Intent(OrderSequenceActivity.this, InputPorukaActivity.class);
                    startActivityForResult(intent, TEXT_RC);
                }
                else{
                    AddItem(item);
                }
            }
        });
        // Order choosing listview
        lvChooseOrder.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // A tap removes the choosing row, either at once or after confirmation.
                OrderItem orderItem = (OrderItem) parent.getItemAtPosition(position);
                idToDelete = orderItem.getUnique();
                delete_type = "choose";
                if (confirm_delete) {
                    layoutAskDelete.setVisibility(View.VISIBLE);
                } else {
                    doDeleteFromChoose();
                }
            }
        });

        // Order main listview
        lvMainOrder.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Locked rows ignore taps; other rows are removed the same way as choosing rows.
                OrderItem orderItem = (OrderItem) parent.getItemAtPosition(position);
                idToDelete = orderItem.getUnique();

                delete_type = "main";

                if (!(orderItem.getStatus().equalsIgnoreCase("Locked"))){
                    if (confirm_delete) {
                        layoutAskDelete.setVisibility(View.VISIBLE);
                    } else{
                        doDeleteFromMain();
                    }
                }
            }
        });

        // CHOOSING EDIT ON LONG PRESS
        lvChooseOrder.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Opens the quantity panel for a choosing row and records it as the target for
                // edits and for the special message.
                OrderItem orderItem = (OrderItem) parent.getItemAtPosition(position);
                orderTypeToEdit = "choosing";
                orderItemIdToEdit = orderItem.getArtSifra();
                orderItemNameToEdit = orderItem.getNaziv();
                orderItemUnique = orderItem.getUnique();
                orderItemToEdit = orderItem;
                ShowEdit();
                return true;
            }
        });


        // ITEM EDIT ON LONG PRESS
        lvMainOrder.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Only unlocked main rows can be edited; returning false leaves a long press on a
                // locked row unconsumed.
                OrderItem orderItem = (OrderItem) parent.getItemAtPosition(position);
                if (!(orderItem.getStatus().equalsIgnoreCase("Locked"))){
                    orderTypeToEdit = "main";
                    orderItemIdToEdit = orderItem.getArtSifra();
                    orderItemNameToEdit = orderItem.getNaziv();
                    orderItemUnique = orderItem.getUnique();
                    orderItemToEdit = orderItem;
                    ShowEdit();
                    return true;
                }

                return false;
            }
        });

        // Button listener
        btnMinus.setOnClickListener(view -> {
            // Toggles a leading minus. Example: "3" becomes "-3" and then "3" again, and empty
            // text becomes "-".
            String qty = edQty.getText().toString();
            if (qty.isEmpty()) {
                edQty.setText("-");
            } else if (qty.startsWith("-")) {
                edQty.setText(qty.substring(1));
            } else {
                edQty.setText("-" + qty);
            }
            edQty.setSelection(edQty.getText().length());
        });

        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // In front mode the screen closes unless tables are on and a mainOrder row has
                // status "new". In choosing mode it returns to the groups and discards the picked
                // rows from DB and from the list.
                if (cancelStatus.equalsIgnoreCase("front"))
                {
                    boolean newExists = false;
                    for (OrderItem item : mainOrder)
                    {
                        if (item.getStatus().equalsIgnoreCase("new"))
                        {
                            newExists = true;
                            break;
                        }
                    }
                    if (stolovi.equalsIgnoreCase("NE")){
                        finish();
                    }
                    else {
                        if (newExists) {
                            Toast.makeText(OrderSequenceActivity.this, "Postoje nenaručeni artikli", Toast.LENGTH_LONG).show();
                        } else {
                            finish();
                        }
                    }
                }
                else {
                    ShowGroup();
                    // Each picked row is removed from DB, covering the rows that AddItemGruped
                    // stored.
                    for (int i = 0; i < chooseOrder.size(); i++)
                    {
                        DB.open();
                        DB.RemoveOrderItem(chooseOrder.get(i));
                        DB.close();
                    }
                    chooseOrder.clear();
                    choosingAdapter.notifyDataSetChanged();
                    UpdateTotal(false);
                }
            }
        });

        // order button listener
        btnOrder.setOnClickListener(new SendOrderClickListener(this));
        btnCancelQty.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                HideEdit();
            }
        });
        btnOkQty.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ApplyEdit();
            }
        });

        // Runs after the load, so the adapter sees the rebuilt mainOrder; imm is assigned next and
        // is first used by ShowEdit on a long press.
        PopulateOrderData();
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);


        // In front mode with no unsent rows, opens CalcActivity with the total; a RESULT_OK answer
        // then finishes through OBRISAN_STOL.
        tvTotal.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v) {

                if(cancelStatus.equalsIgnoreCase("front")){
                    boolean newExists = false;

                    for (OrderItem item : mainOrder)
                    {
                        if (item.getStatus().equalsIgnoreCase("new"))
                        {
                            newExists = true;
                            break;
                        }
                    }

                    if (!newExists){
                        Intent intent = new Intent(OrderSequenceActivity.this, CalcActivity.class);
                        // INTENT FOR GETTING VALUE
                        intent.putExtra("total", total);
                        startActivityForResult(intent, OBRISAN_STOL);
                    }
                    else {
                        Toast.makeText(OrderSequenceActivity.this, "Postoje nenaručeni artikli", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        tvTable.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onClick(View view) {
                JSONObject data = new JSONObject();
                JSONArray items = new JSONArray();

                try {
                    for (OrderItem item : mainOrder){
                        JSONObject obj = new JSONObject();
                        obj
                                .put("ArtSifra", "" + item.getArtSifra())
                                .put("Cijena", item.getCijena())
                                .put("Kolicina", item.getKolicina())
                                .put("Naziv", "" + item.getNaziv())
                                .put("Status", "" + item.getStatus())
                                .put("Slijed", item.getSeq());
                        items.put(obj);
                    }
                } catch (Exception e) {};
            }
        });

        // Each sequence button applies its number to the edited row at once through SeqClick.
        btnSeq1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SeqClick(1);
            }
        });

        btnSeq2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SeqClick(2);
            }
        });

        btnSeq3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SeqClick(3);
            }
        });

        btnSeq4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SeqClick(4);
            }
        });

        btnSeq5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SeqClick(5);
            }
        });


        // Looked up after the listeners above are attached but before any user event, which is
        // when ShowItem and ShowGroup first touch these buttons.
        btnSlijedP = (Button) findViewById(R.id.btnSlijedP);
        btnSlijedT = (Button) findViewById(R.id.btnSlijedT);
        btnSlijedG= (Button) findViewById(R.id.btnSlijedG);
        btnSlijedD = (Button) findViewById(R.id.btnSlijedD);
        btnSplit = (Button) findViewById(R.id.btnSplit);


        // Turns the button for the starting SEQ green and one neighbour white, and the rest keep
        // their layout background; a SEQ outside 1 to 4 changes nothing.
        if (SEQ == 1){
            btnSlijedP.setBackgroundResource(R.drawable.bg_button_green);
            btnSlijedT.setBackgroundResource(R.drawable.bg_button_white);
        }

        if (SEQ == 2){
            btnSlijedT.setBackgroundResource(R.drawable.bg_button_green);
            btnSlijedG.setBackgroundResource(R.drawable.bg_button_white);
        }

        if (SEQ == 3){
            btnSlijedG.setBackgroundResource(R.drawable.bg_button_green);
            btnSlijedD.setBackgroundResource(R.drawable.bg_button_white);
        }

        if (SEQ == 4){
            btnSlijedD.setBackgroundResource(R.drawable.bg_button_green);
            btnSlijedP.setBackgroundResource(R.drawable.bg_button_white);
        }


        // Sets the sequence for rows added from now on; existing rows keep theirs.
        btnSlijedP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SEQ = 1;
                btnSlijedP.setBackgroundResource(R.drawable.bg_button_green);
                btnSlijedG.setBackgroundResource(R.drawable.bg_button_white);
                btnSlijedD.setBackgroundResource(R.drawable.bg_button_white);
                btnSlijedT.setBackgroundResource(R.drawable.bg_button_white);
            }
        });

        btnSlijedT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SEQ = 2;
                btnSlijedT.setBackgroundResource(R.drawable.bg_button_green);
                btnSlijedG.setBackgroundResource(R.drawable.bg_button_white);
                btnSlijedD.setBackgroundResource(R.drawable.bg_button_white);
                btnSlijedP.setBackgroundResource(R.drawable.bg_button_white);
            }
        });

        btnSlijedG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SEQ = 3;
                btnSlijedG.setBackgroundResource(R.drawable.bg_button_green);
                btnSlijedP.setBackgroundResource(R.drawable.bg_button_white);
                btnSlijedD.setBackgroundResource(R.drawable.bg_button_white);
                btnSlijedT.setBackgroundResource(R.drawable.bg_button_white);
            }
        });

        btnSlijedD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SEQ = 4;
                btnSlijedD.setBackgroundResource(R.drawable.bg_button_green);
                btnSlijedP.setBackgroundResource(R.drawable.bg_button_white);
                btnSlijedG.setBackgroundResource(R.drawable.bg_button_white);
                btnSlijedT.setBackgroundResource(R.drawable.bg_button_white);
            }
        });

        // Requires a non-empty mainOrder with no "new" row; the split itself runs in the
        // activityResultLauncher callback.
        btnSplit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mainOrder.isEmpty()){
                    Toast.makeText(OrderSequenceActivity.this, "Nema stavki za razdvajanje!", Toast.LENGTH_SHORT).show();
                    return;
                }

                for (OrderItem item : mainOrder)
                {
                    if (item.getStatus().equalsIgnoreCase("new"))
                    {
                        Toast.makeText(OrderSequenceActivity.this, "Postoje nenaručeni artikli", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // ActivityTransfer
                Intent intent = new Intent(OrderSequenceActivity.this, ActivityTransfer.class);
                activityResultLauncher.launch(intent);
            }
        });
    }

    /**
     * Paints all five buttons blue and the matching one green; a value outside 1 to 5, such as the
     * -1 default, leaves them all blue.
     */
    private void setSelectedSeqBtn(int seqBtn){
        // Reset the background of all buttons
        btnSeq1.setBackgroundResource(R.drawable.bg_button_blue);
        btnSeq2.setBackgroundResource(R.drawable.bg_button_blue);
        btnSeq3.setBackgroundResource(R.drawable.bg_button_blue);
        btnSeq4.setBackgroundResource(R.drawable.bg_button_blue);
        btnSeq5.setBackgroundResource(R.drawable.bg_button_blue);

                // Set the selected button background
                switch (seqBtn) {
                    case 1:
                        btnSeq1.setBackgroundResource(R.drawable.bg_button_green);
                        break;
                    case 2:
                        btnSeq2.setBackgroundResource(R.drawable.bg_button_green);
                        break;
                    case 3:
                        btnSeq3.setBackgroundResource(R.drawable.bg_button_green);
                        break;
                    case 4:
                        btnSeq4.setBackgroundResource(R.drawable.bg_button_green);
                        break;
                    case 5:
                        btnSeq5.setBackgroundResource(R.drawable.bg_button_green);
                        break;
                }
    }

    /**
     * Records the choice and applies it immediately; ApplySeq also closes the panel.
     */
    private void SeqClick(int seqBtn){
        selectedSeqEdit = seqBtn;
        setSelectedSeqBtn(seqBtn);
        ApplySeq();
    }

    private boolean isPorukaAdded = false;

    /**
     * Removes the row whose unique is idToDelete from DB and from chooseOrder, resets the merge
     * markers and closes the confirm layout.
     */
    private void doDeleteFromChoose() {
        for (int i = 0; i < chooseOrder.size(); i++) {
            if (chooseOrder.get(i).getUnique() == idToDelete) {
                DB.open();
                DB.RemoveOrderItem(chooseOrder.get(i));
                DB.close();
                try {
                    chooseOrder.removeIf(item -> item.getTablename().equals(String.valueOf(idToDelete)));
                } catch (Exception e) {
                    System.out.println("An error occurred: " + e.getMessage());
                }
                chooseOrder.remove(i);
                UpdateTotal(true);
            }
        }

        // The markers come from mainOrder's last row, or -1 when mainOrder is empty, so after this
        // delete the merge test compares against that row.
        if (mainOrder.size() > 0){
            lastArtsifraAdded = mainOrder.get(mainOrder.size() - 1).getArtSifra();
            lastAddedUniq = mainOrder.get(mainOrder.size() - 1).getUnique();
        } else {
            lastArtsifraAdded = -1;
            lastAddedUniq = -1;
        }
        choosingAdapter.notifyDataSetChanged();
        layoutAskDelete.setVisibility(View.GONE);
    }

    /**
     * Works like doDeleteFromChoose but skips locked rows; the merge markers become -1 when
     * mainOrder is empty or ends in a locked row.
     */
    private void doDeleteFromMain() {
        for (int i = 0; i < mainOrder.size(); i++) {
            if (mainOrder.get(i).getUnique() == idToDelete && !(mainOrder.get(i).getStatus().equalsIgnoreCase("Locked"))) {

                DB.open();
                DB.RemoveOrderItem(mainOrder.get(i));
                DB.close();
                try {
                    // Using removeIf to delete records based on the matching tablename
                    mainOrder.removeIf(item -> item.getTablename().equals(String.valueOf(idToDelete)));
                } catch (Exception e) {
                    System.out.println("An error occurred: " + e.getMessage());
                }

                try{
                    mainOrder.remove(i);
                } catch (Exception e){

                }

                UpdateTotal(false);
            }
        }

        if (mainOrder.size() > 0){
            if (!(mainOrder.get(mainOrder.size() - 1).getStatus().equalsIgnoreCase("Locked"))){
                lastArtsifraAdded = mainOrder.get(mainOrder.size() - 1).getArtSifra();
                lastAddedUniq = mainOrder.get(mainOrder.size() - 1).getUnique();
            } else {
                lastArtsifraAdded = -1;
                lastAddedUniq = -1;
            }
        }
        else{
            lastArtsifraAdded = -1;
            lastAddedUniq = -1;
        }
        orderItemAdapter.notifyDataSetChanged();
        layoutAskDelete.setVisibility(View.GONE);
    }
}
