/*
 * Runs the order screen for one table, parsed from the "tableData" JSON extra into mainOrder and
 * shown beside a grid of menu groups. Opening a group switches cancelStatus and orderStatus from
 * "front" to "choosing" and shows its items. Taps there collect rows in chooseOrder, and OK
 * appends them to mainOrder. On the front screen, SendOrder posts mainOrder to the server, with
 * receipt data when the bill button is used. A split returned by ActivityTransfer reloads each
 * half from the local database and sends each one. Message screens add or insert rows, and
 * lastArtsifraAdded and lastAddedUniq decide when a repeated tap merges into the previous row.
 */
package com.pelrozo.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.pelrozo.android.adapter.GroupAdapter;
import com.pelrozo.android.adapter.ItemAdapter;
import com.pelrozo.android.adapter.OrderItemAdapter;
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

/**
 * Every list, adapter and mode flag lives in instance fields shared by the click listeners, the
 * async task callbacks and onActivityResult, all of which run on the main thread.
 */
public class OrderActivity extends AppCompatActivity {

    /**
     * The two halves of a split. table1 comes from the Globals value that onCreate sets to
     * tableNumber, and table2 comes from the TABLE_2 extra returned by ActivityTransfer.
     */
    private String table1, table2;
    /**
     * Request code for CalcActivity, started from the total. A RESULT_OK answer for it finishes
     * this screen.
     */
    private int OBRISAN_STOL = 2602;

    /**
     * "front" while the group grid and mainOrder list are shown, and "choosing" while the item
     * grid and chooseOrder list are shown. ShowGroup and ShowItem set both together. btnCancel,
     * btnOrder, tvTotal and the message result branch on them.
     */
    private String cancelStatus = "front", orderStatus = "front";
    /**
     * Read from the "Stol" key of tableData in onCreate. It is stamped on every new OrderItem and
     * sent as "Stol" unless a split overrides it.
     */
    private String tableNumber = "";

    /**
     * Rebuilt from zero by every UpdateTotal call and handed to CalcActivity as the "total" extra.
     */
    private double total = 0;

    public int DONE_DELETE;
    /**
     * Request code shared by both message buttons, which start PorukaActivity. Its result inserts
     * or appends rows.
     */
    private int RC_PORUKA = 1150;

    /**
     * Set in onCreate from the "printMode" preference to NE, PC or BELT. It is sent as "Racun"
     * when a bill is requested, and BELT also prints on the device after the reply. isPrint is
     * true for PC and BELT.
     */
    private String printMode = "NE";
    private boolean isPrint = false;
    /**
     * "NE" hides the order button on the front screen and lets cancel close the screen without
     * checking for unsent rows.
     */
    private String stolovi = "DA";

    /**
     * The item last tapped in the item grid. A text-input result builds its row from this item's
     * code, group and price.
     */
    private Item curItem = null;

    /**
     * Assigned near the end of onCreate. ShowEdit and HideEdit use it, so they depend on onCreate
     * having finished.
     */
    private InputMethodManager imm;

    /**
     * When true, tapping a row only shows layoutAskDelete, and btnDeleteYes performs the removal.
     * When false, the row is removed at once.
     */
    private boolean confirm_delete = false;

    private boolean SEQUENCE;

    private GridView gvGroup, gvMenu;
    private Button btnCancel, btnOrder, btnRacun;
    private TextView tvTable, tvTotal;
    private ListView lvMainOrder, lvChooseOrder;

    private LinearLayout layoutEditQty;
    private ConstraintLayout layoutAskDelete;
    private EditText edQty;
    private Button btnCancelQty, btnOkQty, btnSplit;

    private ProgressDialog dialog;

    private GroupAdapter groupAdapter;

    /**
     * choosingAdapter is rebuilt by each ShowItem over the same chooseOrder list and stays null
     * until a group is first opened. orderItemAdapter is created by PopulateOrderData over
     * mainOrder.
     */
    private OrderItemAdapter choosingAdapter, orderItemAdapter;

    /**
     * Holds the most recent random six-digit unique. Deletes, quantity edits and message marking
     * find rows by unique, not by position or article code.
     */
    private int uniq = 1;
    /**
     * Set to "main" or "choose" by the row tap handlers. btnDeleteYes treats any value other than
     * "main" as a delete from chooseOrder.
     */
    private String delete_type = "";

    /*
        mainOrder -> data yg diload saat buka meja
        chooseOrder -> data yg baru dipilih
     */

    private ArrayList<Group> groups;
    private ArrayList<Item> items;

    private ArrayList<OrderItem> mainOrder;
    private ArrayList<OrderItem> chooseOrder;

    /**
     * groupedItem maps a group number to that group's items in database order. PopulateItem builds
     * it and ShowItem reads it.
     */
    private HashMap<Integer, ArrayList<Item>> groupedItem;
    /**
     * Maps ArtSifra to Item. When two items share a code, the later one wins. onCreate uses it to
     * fill names and prices for the rows in tableData.
     */
    private HashMap<Integer, Item> itemRef;

    private DbOperation DB;

    private JSONObject tableData;

    /**
     * Filled by the split load tasks on their background thread and also assigned to mainOrder
     * before each half is sent.
     */
    public ArrayList<OrderItem> itemsTable1;
    public ArrayList<OrderItem> itemsTable2;

    /**
     * Set to true by the split result. From then on, SendOrder puts its table argument in "Stol"
     * and sends Split "true".
     */
    public boolean boolSplit = false;

    /**
     * Read once in onCreate with an empty default and used by SendOrder. DeleteTable reads the
     * preference again with "-" as the default.
     */
    private String serverRoot;
    private SharedPreferences pref;

    /**
     * The unique of the row last tapped for deletion. It is read later by the doDelete methods,
     * possibly after the confirm panel.
     */
    private int idToDelete;

    /**
     * Registered in onCreate before setContentView, since the activity result API requires
     * registration before the activity starts.
     */
    private ActivityResultLauncher<Intent> activityResultLauncher;

    /**
     * The raw "printMode" preference, kept so ShowGroup can show btnRacun again for PC or BELT
     * after ShowItem hid it.
     */
    private String printModeButton = "";

    /**
     * Singleton holding the current table number. The split handler reads it back as table1.
     */
    Globals sharedData = Globals.getInstance();

    /**
     * The "dodavanje" preference, compared case-insensitively with a default of GRUPNO, picks
     * merging of repeated taps. Any other value always adds a separate row. Both lists are then
     * scrolled to their last row.
     */
    private void AddItem(Item item) {
        if (this.pref.getString("dodavanje", "GRUPNO").equalsIgnoreCase("GRUPNO")) {
            AddItemGruped(item);
            Log.d("ADDITEM", "GRUPED");
        } else {
            Log.d("ADDITEM", "NOT GRUPED");

            AddItemNotGruped(item);
        }
        this.lvChooseOrder.setSelection(this.lvChooseOrder.getAdapter().getCount() - 1);
        this.lvMainOrder.setSelection(this.lvMainOrder.getAdapter().getCount() - 1);
    }

    /**
     * Decides between "merge" and "add" in two passes over Operation, so exactly one of the two
     * blocks below runs for each tap.
     */
    private void AddItemGruped(Item item) {
        String Operation = "add";

        // Consecutive taps on the same article fold into one row. A merge happens only when this
        // article is the last one recorded by setLastItem, lastAddedUniq is not the 999 marker
        // that onActivityResult sets after a message is attached, and chooseOrder's last row is
        // this article (not a free-text row or a row left last by a delete).
        if (lastArtsifraAdded == item.getArtSifra() && lastAddedUniq != 999 && !chooseOrder.isEmpty()
                && chooseOrder.get(chooseOrder.size() - 1).getArtSifra() == item.getArtSifra()) {
            Operation = "merge";
        }


        if (Operation.equalsIgnoreCase("merge")) {
            this.uniq = Statis.getRandomSixDigitNumber();

            // The last chooseOrder row is this same article. A merge replaces that row with a copy
            // that has a fresh unique and a quantity one higher, so 2.0 becomes 3.0.
            double qty = chooseOrder.get(chooseOrder.size() - 1).getKolicina() + 1;

            chooseOrder.remove(chooseOrder.size() - 1);

            chooseOrder.add(new OrderItem(
                    qty,
                    item.getArtSifra(),
                    item.getPrvi(),
                    item.getDrugi(),
                    item.getTreci(),
                    item.getNaziv(), item.getCijena(),
                    "New",
                    item.getGrupa(),
                    this.uniq,
                    false,
                    1,
                    1,
                    tableNumber
            ));
            // Recording the new unique keeps the marker different from 999, so a third tap can
            // merge again. For example, three taps on one article give quantities 1.0, 2.0 and
            // then 3.0 in a single row.
            lastAddedUniq = this.uniq;
        }else {
            Operation = "add";
        }

        if (Operation.equalsIgnoreCase("add")) {
            this.uniq = Statis.getRandomSixDigitNumber();
            this.chooseOrder.add(new OrderItem(
                    1.0,
                    item.getArtSifra(),
                    item.getPrvi(),
                    item.getDrugi(),
                    item.getTreci(),
                    item.getNaziv(), item.getCijena(),
                    "New",
                    item.getGrupa(),
                    this.uniq,
                    false,
                    1,
                    1,
                    tableNumber
            ));
            lastAddedUniq = this.uniq;
        }
        // setLastItem runs after the row exists, so the message button names this item.
        // UpdateTotal(true) includes chooseOrder because this is the choosing screen.
        this.choosingAdapter.notifyDataSetChanged();
        setLastItem(item);
        UpdateTotal(true);
    }

    /**
     * Every tap makes a new row with quantity 1.0 and a new unique. Three taps on one article give
     * three rows.
     */
    private void AddItemNotGruped(Item item) {
        this.uniq = Statis.getRandomSixDigitNumber();
        this.chooseOrder.add(new OrderItem(
                1.0,
                item.getArtSifra(),
                item.getPrvi(),
                item.getDrugi(),
                item.getTreci(),
                item.getNaziv(), item.getCijena(),
                "New",
                item.getGrupa(),
                this.uniq,
                false,
                1,
                1,
                tableNumber
        ));
        lastAddedUniq = this.uniq;
        this.choosingAdapter.notifyDataSetChanged();
        setLastItem(item);
        UpdateTotal(true);
    }

    /**
     * Finds the row to change by the unique of orderItemToEdit, in chooseOrder or mainOrder
     * depending on orderTypeToEdit. It then parses edQty with Double.valueOf. "2.5" sets 2.5,
     * while empty text or "1,5" throws NumberFormatException, which is caught and only closes the
     * editor.
     */
    private void ApplyEdit() {

        // The keyboard is hidden from whichever view has focus, in addition to HideEdit hiding it
        // from edQty.
        View view = this.getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        if (orderTypeToEdit.equalsIgnoreCase("choosing")) {
            //CHOOSING
            for (OrderItem i : chooseOrder) {
                if (i.getUnique() == orderItemToEdit.getUnique()) {
                    try {
                        i.setKolicina(Double.valueOf(edQty.getText().toString()));
                        choosingAdapter.notifyDataSetChanged();
                        UpdateTotal(true);
                        HideEdit();
                    } catch (Exception e) {
                        HideEdit();
                    }
                }
            }
        } else if (orderTypeToEdit.equalsIgnoreCase("main")) {
            //MAIN
            for (OrderItem itemMain : mainOrder) {
                if (itemMain.getUnique() == orderItemToEdit.getUnique()) {
                    try {
                        itemMain.setKolicina(Double.valueOf(edQty.getText().toString()));
                        orderItemAdapter.notifyDataSetChanged();
                        // On the front screen chooseOrder is empty after OK or cancel, so the
                        // total counts mainOrder only.
                        UpdateTotal(false);
                        HideEdit();
                    } catch (Exception e) {
                        e.printStackTrace();
                        HideEdit();
                    }
                }
            }
        }
    }

    /**
     * Sends the delete request for a table whose local rows came back empty during a split. The
     * overridden hooks only call super, so the reply is not used here.
     */
    private void DeleteTable(String stol) {

        DeleteTableTask deleteTask = new DeleteTableTask() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
            }
        };

        // The "random" parameter is the current time in whole seconds, so requests made in
        // different seconds get different URLs.
        deleteTask.execute(this.pref.getString("serverRoot", "-") + Configs.deleteTableURL + "?table=" + stol + "&random=" + String.valueOf(System.currentTimeMillis() / 1000L));
    }



    /**
     * Resets the edit target as well as hiding the panel. The next long-press therefore sets a
     * fresh target, and onBackPressed uses this method.
     */
    private void HideEdit() {
        this.orderItemIdToEdit = 0;
        this.orderTypeToEdit = "choosing";

        edQty.setText("");
        layoutEditQty.setVisibility(View.GONE);
        this.imm.hideSoftInputFromWindow(edQty.getWindowToken(), 0);
    }

    /**
     * Hides the panel but keeps orderItemIdToEdit and orderTypeToEdit. onActivityResult calls it
     * before the message branch, which still needs the target's ArtSifra.
     */
    private void HideEdit2() {
        edQty.setText("");
        layoutEditQty.setVisibility(View.GONE);
        this.imm.hideSoftInputFromWindow(edQty.getWindowToken(), 0);
    }

    /**
     * First half of a split. It reads table1's rows from the DB opened by the split handler on a
     * background thread. On the main thread, it replaces mainOrder with them and sends them, or
     * asks the server to delete the table when there are none.
     */
    private void LoadOrderItemsAndSend() {
        AsyncTask<Void, Void, ArrayList<OrderItem>> task = new AsyncTask<Void, Void, ArrayList<OrderItem>>() {

            @Override
            protected void onPreExecute() {
                ShowDialog();
            }

            @Override
            protected ArrayList<OrderItem> doInBackground(Void... voids) {
                itemsTable1 = DB.getItemFromTable(table1);
                return itemsTable1;
            }

            @Override
            protected void onPostExecute(ArrayList<OrderItem> orderItems) {
                mainOrder = orderItems;

                HideDialog();

                if (!mainOrder.isEmpty()) {
                    SendOrder(false, table1);
                } else {
                    DeleteTable(table1);
                }
            }
        };

        task.execute();
    }

    /**
     * Opens the database only for this read and closes it straight after. The grid's button size
     * follows the "buttonSize" preference, default "normal".
     */
    private void PopulateGroup() {
        DB.open();
        groups = DB.getGroups();
        DB.close();
        groupAdapter = new GroupAdapter(this, R.layout.item_group, groups);
        groupAdapter.setSize(this.pref.getString("buttonSize", "normal"));
        gvGroup.setAdapter(groupAdapter);
    }

    /**
     * One pass over all items groups them by group number and indexes them by code. Items A and B
     * in group 3 give groupedItem {3: [A, B]}.
     */
    private void PopulateItem() {
        DB.open();
        ArrayList<Item> items = DB.getItems();
        DB.close();
        groupedItem = new HashMap<>();
        itemRef = new HashMap<>();
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            if (groupedItem.containsKey(item.getGrupa())) {
                groupedItem.get(item.getGrupa()).add(item);
            } else {
                ArrayList<Item> temp = new ArrayList<>();
                temp.add(item);
                groupedItem.put(item.getGrupa(), temp);
            }
            itemRef.put(item.getArtSifra(), item);
        }
    }

    /**
     * Binds the list to mainOrder and shows a total without chooseOrder. onCreate calls it after
     * parsing the table rows.
     */
    private void PopulateOrderData() {
        if (mainOrder != null) {
            orderItemAdapter = new OrderItemAdapter(this, R.layout.item_order, mainOrder);
            lvMainOrder.setAdapter(orderItemAdapter);
        }
        UpdateTotal(false);
    }

    /**
     * Moves the chosen rows into mainOrder by reference. The caller then clears chooseOrder, which
     * empties that list but leaves the same objects in mainOrder.
     */
    private void PopulateOrderDataPlusNew() {
        for (OrderItem item : chooseOrder) {
            mainOrder.add(item);
        }
        orderItemAdapter.notifyDataSetChanged();
        UpdateTotal(false);
    }

    /**
     * Only mainOrder is serialised, so chosen rows must be moved over with OK first. Each row
     * sends its code as a string, price, quantity, name, status and a fixed Slijed of 1. The body
     * also carries the operator preference, table, split flag, and Racun when print is true.
     */
    private void SendOrder(boolean print, String table) {

        System.out.println("INI CUY");
        JSONObject parameter = new JSONObject();
        JSONArray items = new JSONArray();
        // The rows sent now, kept for a retry: a split's second load replaces mainOrder meanwhile.
        ArrayList<OrderItem> sentRows = mainOrder;

        try {
            for (OrderItem item : mainOrder) {
                JSONObject obj = new JSONObject();
                obj.put("ArtSifra", item.getArtSifra() + "");
                obj.put("Cijena", item.getCijena());
                obj.put("Kolicina", item.getKolicina());
                obj.put("Naziv", item.getNaziv() + "");
                obj.put("Status", item.getStatus() + "");
                obj.put("Slijed", 1);
                items.put(obj);
            }
        } catch (Exception e) {
        }

        try {
            parameter.put("Operater", this.pref.getString("operater", "-"));
            parameter.put("Stol", tableNumber);
            parameter.put("Stavke", items);
            // In a split, the two calls send the same payload shape with Stol set to table1 and
            // table2 in turn, for example "5" and "5-S".
            if (boolSplit) {
                parameter.put("Stol", table);
                parameter.put("Split", "true");
            } else {
                parameter.put("Split", "false");
            }
            if (print) {
                parameter.put("Racun", printMode);
            }
        } catch (Exception e) {
        }

        SendOrderTask sendOrderTask = new SendOrderTask() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ShowDialog();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // A null response is treated as the server being unreachable and offers a retry.
                // The retry sends the same rows to the same table again.
                if (s != null) {
                    System.out.println("RESPONSE : " + s);
                    // For BELT, the request and the server's reply both go to PrintingActivity2,
                    // and this method returns without a toast or finishing the screen.
                    if (print) {
                        if (printMode.equalsIgnoreCase("BELT")) {
                            HideDialog();

                            new PrintingActivity2(
                                    OrderActivity.this,
                                    pref.getString("printMac", "-"),
                                    parameter.toString(), //Print data
                                    s //Print result
                            );
                            return;
                        }
                    }
                    HideDialog();
                    if (print) {
                        // Tampilkan toast
                        Toast.makeText(OrderActivity.this, "Račun kreiran", Toast.LENGTH_LONG).show();
                    } else {
                        if (boolSplit) {
                            Toast.makeText(OrderActivity.this, "Split stola odrađen", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(OrderActivity.this, "Narudžba poslana", Toast.LENGTH_LONG).show();
                        }
                    }
                    // Any non-null reply, whatever its content, counts as success and closes the
                    // screen.
                    OrderActivity.this.finish();
                } else {
                    RCMLibs.showDialog(
                            OrderActivity.this,
                            "",
                            "Server nije dostupan, ponoviti?",
                            "Da",
                            "Ne",
                            false,
                            new Runnable() {
                                @Override
                                public void run() {
                                    // SendOrder serialises mainOrder, so mainOrder is pointed back
                                    // at this attempt's rows before sending them again.
                                    mainOrder = sentRows;
                                    SendOrder(print, table);
                                }
                            },
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Declining only removes the progress dialog. The screen stays
                                    // open with its rows, so the user can send again.
                                    HideDialog();
                                }
                            },
                            false,
                            null,
                            null
                    );
                }
            }
        };

        // SendOrderTask receives the URL and the JSON body as its two string arguments.
        sendOrderTask.execute(
                serverRoot + Configs.sendTableURL + "?random=" + String.valueOf(System.currentTimeMillis() / 1000L),
                parameter.toString()
        );
        System.out.println(serverRoot + Configs.sendTableURL + "?random=" + String.valueOf(System.currentTimeMillis() / 1000L) + " > > " + parameter.toString());
    }

    /**
     * Second half of a split. It mirrors LoadOrderItemsAndSend for table2, but an empty result
     * sends nothing and deletes nothing.
     */
    private void SendTable2Items() {
        AsyncTask<Void, Void, ArrayList<OrderItem>> task = new AsyncTask<Void, Void, ArrayList<OrderItem>>() {

            @Override
            protected void onPreExecute() {
                ShowDialog();
            }

            @Override
            protected ArrayList<OrderItem> doInBackground(Void... voids) {
                itemsTable2 = DB.getItemFromTable(table2);
                // Tasks run one at a time, so table1 was read before: the split's DB is closed.
                DB.close();
                return itemsTable2;
            }

            @Override
            protected void onPostExecute(ArrayList<OrderItem> orderItems) {
                mainOrder = orderItems;

                HideDialog();

                // AYO KIRIM SEKARANG CUY
                if (!mainOrder.isEmpty()) {
                    SendOrder(false, table2);
                }
            }
        };

        task.execute();
    }

    /**
     * SHOW_FORCED opens the keyboard even though the panel only just became visible.
     */
    private void ShowEdit() {
        edQty.requestFocus();
        layoutEditQty.setVisibility(View.VISIBLE);
        this.imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Returns to the front screen: group grid, mainOrder list and table title. It also restores
     * the bill and order buttons according to the preferences and hides the message button.
     */
    private void ShowGroup() {
        orderStatus = "front";
        cancelStatus = "front";
        btnOrder.setText("NARUČI");

        tvTable.setText("Stol: " + tableNumber);
        tvTable.setTextSize(24);

        gvGroup.setVisibility(View.VISIBLE);
        gvMenu.setVisibility(View.GONE);

        if (printModeButton.equalsIgnoreCase("PC") || printModeButton.equalsIgnoreCase("BELT")) {
            btnRacun.setVisibility(View.VISIBLE);
        }
        if (stolovi.equalsIgnoreCase("NE")) {
            btnOrder.setVisibility(View.INVISIBLE);
            btnOrder.setClickable(false);
        }

        lvMainOrder.setVisibility(View.VISIBLE);
        lvChooseOrder.setVisibility(View.GONE);

        btnPoruka.setVisibility(View.GONE);
    }

    /**
     * Switches to the choosing screen for one group. It binds a new adapter over the same
     * chooseOrder list each time, hides the bill button and shows the message button.
     */
    private void ShowItem(int grupa) {
        cancelStatus = "choosing";
        orderStatus = "choosing";
        btnOrder.setText("OK");
        // The smaller size fits the group name that the group click handler puts in tvTable.
        tvTable.setTextSize(14);

        // A group that has no items shows an empty grid.
        ItemAdapter itemAdapter = new ItemAdapter(this, R.layout.item_item,
                groupedItem.containsKey(grupa) ? groupedItem.get(grupa) : new ArrayList<>());
        itemAdapter.setSize(pref.getString("buttonSize", "normal"));
        gvMenu.setAdapter(itemAdapter);
        gvMenu.setVisibility(View.VISIBLE);
        gvGroup.setVisibility(View.GONE);

        lvMainOrder.setVisibility(View.GONE);
        lvChooseOrder.setVisibility(View.VISIBLE);

        btnRacun.setVisibility(View.GONE);

        choosingAdapter = new OrderItemAdapter(this, R.layout.item_order, chooseOrder);
        lvChooseOrder.setAdapter(choosingAdapter);
        btnOrder.setVisibility(View.VISIBLE);
        btnOrder.setClickable(true);

        btnPoruka.setVisibility(View.VISIBLE);
    }

    /**
     * Sums price times quantity over mainOrder, and over chooseOrder too when addNew is true. With
     * mainOrder 2 × 3.50 and chooseOrder 1 × 2.00, true shows € 9.00 and false shows € 7.00,
     * formatted by RCMLibs.formatss.
     */
    private void UpdateTotal(boolean addNew) {
        total = 0;
        for (OrderItem i : mainOrder) {
            total += (i.getCijena() * i.getKolicina());
        }
        if (addNew) {
            for (OrderItem i : chooseOrder) {
                total += (i.getCijena() * i.getKolicina());
            }
        }
        tvTotal.setText("€ " + RCMLibs.formatss(total));

        // Requires lvMainOrder to have an adapter. PopulateOrderData sets it before the first
        // call.
        if (this.lvMainOrder.getAdapter().getCount() > 0) {
            this.lvMainOrder.setSelection(this.lvMainOrder.getAdapter().getCount() - 1);
        }
    }

    /**
     * Removes the chooseOrder row with the tapped unique and refreshes the total. The merge
     * markers are then taken from mainOrder's last row, or -1 when mainOrder is empty. A later
     * merge still needs chooseOrder's last row to match, as AddItemGruped checks.
     */
    private void doDeleteFromChoose() {

        for (int i = 0; i < chooseOrder.size(); i++) {
            if (chooseOrder.get(i).getUnique() == idToDelete) {
                chooseOrder.remove(i);
                UpdateTotal(true);
            }
        }

        if (this.mainOrder.size() > 0) {
            lastArtsifraAdded = this.mainOrder.get(this.mainOrder.size() - 1).getArtSifra();
            lastAddedUniq = this.mainOrder.get(this.mainOrder.size() - 1).getUnique();
        } else {
            lastArtsifraAdded = -1;
            lastAddedUniq = -1;
        }
        choosingAdapter.notifyDataSetChanged();
        layoutAskDelete.setVisibility(View.GONE);
    }

    /**
     * Removes the tapped mainOrder row unless its status is Locked, ignoring case. The merge
     * markers are cleared to -1 when the new last row is Locked or the list is empty.
     */
    private void doDeleteFromMain() {
        for (int i = 0; i < mainOrder.size(); i++) {
            if (mainOrder.get(i).getUnique() == idToDelete) {
                if (!mainOrder.get(i).getStatus().equalsIgnoreCase("Locked")) {
                    mainOrder.remove(i);
                    UpdateTotal(false);
                }
            }
        }

        if (this.mainOrder.size() > 0) {
            if (!mainOrder.get(mainOrder.size() - 1).getStatus().equalsIgnoreCase("Locked")) {
                lastArtsifraAdded = this.mainOrder.get(this.mainOrder.size() - 1).getArtSifra();
                lastAddedUniq = this.mainOrder.get(this.mainOrder.size() - 1).getUnique();
            } else {
                lastArtsifraAdded = -1;
                lastAddedUniq = -1;
            }
        } else {
            lastArtsifraAdded = -1;
            lastAddedUniq = -1;
        }

        orderItemAdapter.notifyDataSetChanged();
        layoutAskDelete.setVisibility(View.GONE);
    }

    /**
     * Handles results of screens started with startActivityForResult. The split result arrives
     * separately, through activityResultLauncher.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_OK == resultCode) {

            this.HideEdit2();

            if (requestCode == OBRISAN_STOL) {
                this.finish();
            }

            // A free-text row takes the tapped item's code, group and price, but uses the typed
            // text as its name. It is then flagged hasPoruka by looking it up through its new
            // unique.
            if (requestCode == TEXT_RC) {

                this.uniq = Statis.getRandomSixDigitNumber();
                String inputText = data.getStringExtra("input");

                chooseOrder.add(new OrderItem(
                        1.0,
                        curItem.getArtSifra(),
                        curItem.getPrvi(),
                        curItem.getDrugi(),
                        curItem.getTreci(),
                        inputText, curItem.getCijena(),
                        "New",
                        curItem.getGrupa(),
                        this.uniq,
                        false,
                        1,
                        1,
                        tableNumber
                ));
                lastAddedUniq = this.uniq;
                for (int i = 0; i < chooseOrder.size(); i++) {
                    if (chooseOrder.get(i).getUnique() == lastAddedUniq) {
                        chooseOrder.get(i).hasPoruka = true;
                    }
                }
                choosingAdapter.notifyDataSetChanged();
            }

            // Rows come as a JSON array of OrderItem objects in "orderData". A special message is
            // inserted directly after the row whose ArtSifra equals orderItemIdToEdit from the
            // last long-press, while a plain one is appended. orderStatus picks mainOrder on the
            // front screen and chooseOrder otherwise.
            if (requestCode == RC_PORUKA) {
                boolean isSpecial = data.getBooleanExtra("isSpecial", false);
                String orderData = data.getStringExtra("orderData");
                try {
                    if (isSpecial) {
                        JSONArray array = new JSONArray(orderData);
                        ArrayList<OrderItem> arrayItem = new ArrayList<>();
                        if (array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                OrderItem item = new OrderItem().fromJSON(array.getJSONObject(i));
                                arrayItem.add(item);
                            }
                        }

                        //SISIPKAN KEDALAM ARRAY SETELAH ITEM DENGAN ID

                        if (orderStatus.equals("front")) {
                            int position = 0;
                            for (OrderItem item : mainOrder) {
                                if (item.getArtSifra() == orderItemIdToEdit) {
                                    mainOrder.addAll(position + 1, arrayItem);
                                    orderItemAdapter.notifyDataSetChanged();
                                }
                                position++;
                            }
                        } else {
                            int position = 0;
                            for (OrderItem item : chooseOrder) {
                                if (item.getArtSifra() == orderItemIdToEdit) {
                                    chooseOrder.addAll(position + 1, arrayItem);
                                    choosingAdapter.notifyDataSetChanged();
                                }
                                position++;
                            }
                        }
                        System.out.println("Terpanggil ! ! !");
                    } else {
                        JSONArray array = new JSONArray(orderData);
                        if (array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                OrderItem item = new OrderItem().fromJSON(array.getJSONObject(i));
                                if (orderStatus.equals("front")) {
                                    mainOrder.add(item);
                                } else {
                                    chooseOrder.add(item);
                                }
                            }
                            orderItemAdapter.notifyDataSetChanged();
                            choosingAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // INI UNTUK SELALU MARK ITEM MENDAPAT PORUKA KEMARIN
                for (int i = 0; i < chooseOrder.size(); i++) {
                    if (chooseOrder.get(i).getUnique() == lastAddedUniq) {
                        chooseOrder.get(i).hasPoruka = true;
                    }
                }
                // RESET LASTADDEDUNIQ SUPAYA DIA BIKIN ITEM BARU
                lastAddedUniq = 999;

                // choosingAdapter exists only once a group has been opened.
                if (choosingAdapter != null) choosingAdapter.notifyDataSetChanged();

                isPorukaAdded = true;
            }

            // Each scroll has its own try so a list without an adapter does not stop the other
            // scroll.
            try {
                this.lvMainOrder.setSelection(this.lvMainOrder.getAdapter().getCount() - 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                this.lvChooseOrder.setSelection(this.lvChooseOrder.getAdapter().getCount() - 1);
            } catch (Exception e) {
            }
        }
        // Checked outside the RESULT_OK test, so any result for request code 919 shows the toast
        // and closes the screen.
        if (requestCode == 919) {

            Toast.makeText(OrderActivity.this, "Račun kreiran", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * super is not called, so the back button only closes the quantity editor and never leaves
     * this screen.
     */
    @Override
    public void onBackPressed() {
        HideEdit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every preference read here comes from the "pelrozo" file.
        this.pref = getSharedPreferences("pelrozo", MODE_PRIVATE);

        activityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();

                        if (data != null) {
                            // SPREMI_PRESSED from ActivityTransfer starts the split: both halves
                            // of the table are sent, and a send that succeeds closes this screen.
                            boolean isOk = data.getBooleanExtra("SPREMI_PRESSED", false);
                            if (isOk) {
                                // A fresh DbOperation is opened for the split's two load tasks,
                                // and SendTable2Items closes it when it is done.
                                DB = new DbOperation(this, "pelrozo.db");
                                DB.open();

                                table1 = sharedData.getValue();
                                // The second table is the one ActivityTransfer returns: the first
                                // table's number with "-S" appended, or the name it was given there.
                                table2 = data.getStringExtra("TABLE_2");
                                boolSplit = true;

                                // Both tasks run asynchronously, and each one overwrites mainOrder
                                // before calling SendOrder. The screen stays open for their
                                // dialogs until SendOrder finishes it.
                                LoadOrderItemsAndSend();
                                SendTable2Items();
                            }
                        }
                    }
                }
        );

        // "bigger" and "biggest" pick larger layouts, and any other value uses the default. All
        // three must declare the ids looked up below.
        String buttonSize = pref.getString("buttonSize", "normal");

        if (buttonSize.equals("bigger")) {
            setContentView(R.layout.activity_order2);
        } else if (buttonSize.equals("biggest")) {
            setContentView(R.layout.activity_order3);
        } else {
            setContentView(R.layout.activity_order);
        }

        TextView tvOperator = findViewById(R.id.tvTitle);
        tvOperator.setText(pref.getString("operatorname", ""));
        tvOperator.setVisibility(View.GONE);




        this.SEQUENCE = pref.getBoolean("sequence", false);


        /// TOOLBAR
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getString(R.string.app_name));


        // tvTotal, btnRacun and btnPoruka are looked up in the toolbar, and the other views in the
        // content layout.
        tvTotal = toolbar.findViewById(R.id.tvTotal);
        btnRacun = (Button) toolbar.findViewById(R.id.btnRacun);

        Button btnPorukaSpecial = findViewById(R.id.btnPorukaSpecial);

        btnSplit = findViewById(R.id.btnSplit);
        btnSplit.setVisibility(View.GONE);
        layoutAskDelete = findViewById(R.id.layoutAskDelete);
        Button btnDeleteYes = findViewById(R.id.btnDeleteYes);
        Button btnDeleteNo = findViewById(R.id.btnDeleteNo);

        // Confirm buttons for the panel shown when confirm_delete is on. delete_type, set by the
        // row tap, picks the list.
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


        confirm_delete = pref.getBoolean("confirm_delete", false);

        stolovi = pref.getString("stolovi", "DA");
        printModeButton = pref.getString("printMode", "NE");

        // Only NE, PC and BELT change the mode. Any other value keeps printMode "NE" and isPrint
        // false, and leaves btnRacun as the layout defines it.
        if (pref.getString("printMode", "NE").equalsIgnoreCase("NE")) {
            TextView tvTtitle = (TextView) toolbar.findViewById(R.id.tvTitle);
            tvTtitle.setVisibility(View.GONE);

            this.btnRacun.setVisibility(View.GONE);

            this.printMode = "NE";
            this.isPrint = false;
        } else if (pref.getString("printMode", "NE").equalsIgnoreCase("PC")) {
            TextView tvTtitle = (TextView) toolbar.findViewById(R.id.tvTitle);
            tvTtitle.setVisibility(View.GONE);

            this.btnRacun.setVisibility(View.VISIBLE);
            this.printMode = "PC";
            this.isPrint = true;
        } else if (pref.getString("printMode", "NE").equalsIgnoreCase("BELT")) {
            TextView tvTtitle = (TextView) toolbar.findViewById(R.id.tvTitle);

            tvTtitle.setVisibility(View.GONE);

            this.btnRacun.setVisibility(View.VISIBLE);
            this.printMode = "BELT";
            this.isPrint = true;
        }

        // A split is refused when mainOrder is empty or any row still has status "new". Otherwise
        // ActivityTransfer is opened through the launcher, and the launcher's callback starts the
        // split.
        this.btnSplit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainOrder.isEmpty()) {
                    Toast.makeText(OrderActivity.this, "Nema stavki za razdvajanje!", Toast.LENGTH_SHORT).show();
                } else {
                    // AKTIFKAN ACTIVITY BARU, SPLIT STOL

                    boolean boolNenarucen = false;

                    for (OrderItem item : mainOrder) {
                        if (item.getStatus().equalsIgnoreCase("new")) {
                            boolNenarucen = true;
                            break;
                        }
                    }

                    if (boolNenarucen) {
                        Toast.makeText(OrderActivity.this, "Postoje nenaručeni artikli", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Intent intent = new Intent(OrderActivity.this, ActivityTransfer.class);
                    activityResultLauncher.launch(intent);
                }
            }
        });

        // PC and BELT send with receipt data. NE sends the order only, then closes on success like
        // the order button.
        btnRacun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isPrint) {
                    SendOrder(true, "");
                } else {
                    SendOrder(false, "");
                }
            }
        });

        // Passes the name from the last long-pressed row. orderItemIdToEdit, set by the same
        // long-press, decides where the returned rows are inserted.
        btnPorukaSpecial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OrderActivity.this, PorukaActivity.class);
                intent.putExtra("itemName", orderItemNameToEdit);
                intent.putExtra("isSpecial", true);
                startActivityForResult(intent, RC_PORUKA);
            }
        });

        btnPoruka = toolbar.findViewById(R.id.btnPoruka);
        // Passes lastItem, the three name parts of the last added item that setLastItem accepted.
        btnPoruka.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OrderActivity.this, PorukaActivity.class);
                intent.putExtra("itemName", lastItem);
                startActivityForResult(intent, RC_PORUKA);
            }
        });
        this.btnPoruka.setVisibility(View.GONE);

        this.DB = new DbOperation(this, "pelrozo.db");

        this.serverRoot = this.pref.getString("serverRoot", "");

        // May be null or malformed. Parsing happens inside the try below, after mainOrder and
        // chooseOrder are created, so both lists exist even if it fails.
        String data = getIntent().getStringExtra("tableData");

        this.gvGroup = findViewById(R.id.gvMenuGroup);
        this.gvMenu = findViewById(R.id.gvMenu);

        this.btnCancel = findViewById(R.id.btnCancel);
        this.btnOrder = findViewById(R.id.btnOrder);
        this.tvTable = findViewById(R.id.tvTable);

        this.lvMainOrder = findViewById(R.id.lvOrder);
        this.lvChooseOrder = findViewById(R.id.lvChoosing);

        this.layoutEditQty = findViewById(R.id.layoutEditQty);
        this.edQty = findViewById(R.id.edEditQty);


        Button btn02 = findViewById(R.id.btn02);
        Button btn03 = findViewById(R.id.btn03);
        Button btn05 = findViewById(R.id.btn05);
        this.btnCancelQty = findViewById(R.id.btnCancelQty);
        this.btnOkQty = findViewById(R.id.btnOkQty);


        this.gvMenu.setVisibility(View.GONE);

        // Each quick button copies its own label into the quantity field, so the label must be a
        // number for ApplyEdit to accept it.
        btn02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OrderActivity.this.edQty.setText(btn02.getText().toString());
            }
        });

        btn03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OrderActivity.this.edQty.setText(btn03.getText().toString());
            }
        });

        btn05.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OrderActivity.this.edQty.setText(btn05.getText().toString());
            }
        });

        if (this.stolovi.equalsIgnoreCase("NE")) {
            this.btnOrder.setVisibility(View.INVISIBLE);
            this.btnOrder.setClickable(false);
        }

        // Groups and items load first because the table rows below look up itemRef.
        PopulateGroup();
        PopulateItem();
        try {
            this.mainOrder = new ArrayList();
            this.chooseOrder = new ArrayList();
            this.tableData = new JSONObject(data);
            this.tableNumber = this.tableData.getString("Stol");
            this.tvTable.setText("Stol: " + this.tableNumber);

            // Stored for the split handler, which reads it back as table1.
            sharedData.setValue(this.tableNumber);

            JSONArray items = this.tableData.getJSONArray("Stavke");

            if (items.length() > 0) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject temp = items.getJSONObject(i);

                    // An ArtSifra missing from itemRef (no longer in the local catalogue) keeps the
                    // name and price the row carries.
                    Item ref = itemRef.get(temp.getInt("ArtSifra"));
                    if (ref == null) ref = new Item(0, temp.getInt("ArtSifra"), temp.optString("Naziv"), "", "",
                            temp.optString("Naziv"), temp.optDouble("Cijena", 0), "");

                    // The name, price, group and name parts come from the catalogue when the code
                    // is known. Quantity and status come from the server row, and each row gets a
                    // fresh random unique.
                    mainOrder.add(new OrderItem(
                            temp.getDouble("Kolicina"),
                            temp.getInt("ArtSifra"),
                            ref.getPrvi(),
                            ref.getDrugi(),
                            ref.getTreci(),
                            ref.getNaziv(), ref.getCijena(),
                            temp.getString("Status"),
                            ref.getGrupa(),
                            Statis.getRandomSixDigitNumber(),
                            false,
                            1,
                            1,
                            tableNumber
                    ));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        gvGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Group temp = (Group) parent.getItemAtPosition(position);
                tvTable.setText(temp.getPrvi() + " " + temp.getDrugi() + " " + temp.getTreci());
                ShowItem(temp.getGrupa());
            }
        });

        // Article codes 9000 and 9009000 open a text input instead of adding a row. The result
        // comes back under TEXT_RC and uses curItem.
        gvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Item temp = (Item) parent.getItemAtPosition(position);

                curItem = temp; ///Simpan ke CURITEM

                if (temp.getArtSifra() == 9000 || temp.getArtSifra() == 9009000) {
                    //SHOW INPUT TEXT
                    Intent intent = new Intent(OrderActivity.this, InputPorukaActivity.class);
                    startActivityForResult(intent, TEXT_RC);

                } else {
                    //CONTINUE
                    AddItem(temp);
                }
            }
        });

        // A single tap on a chosen row deletes it, asking first when confirm_delete is on.
        lvChooseOrder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OrderItem temp = (OrderItem) parent.getItemAtPosition(position);

                idToDelete = temp.getUnique();
                delete_type = "choose";

                if (confirm_delete) {
                    OrderActivity.this.layoutAskDelete.setVisibility(View.VISIBLE);
                } else {
                    doDeleteFromChoose();
                }
            }
        });


        // Taps on Locked rows do nothing. Other rows are deleted, asking first when confirm_delete
        // is on.
        lvMainOrder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OrderItem temp = (OrderItem) parent.getItemAtPosition(position);

                idToDelete = temp.getUnique();
                delete_type = "main";

                if (!temp.getStatus().equalsIgnoreCase("Locked")) {
                    if (confirm_delete) {
                        OrderActivity.this.layoutAskDelete.setVisibility(View.VISIBLE);
                    } else {
                        doDeleteFromMain();
                    }
                }
            }
        });

        // orderItemIdToEdit gets the article code, which message insertion matches against.
        // ApplyEdit instead matches by orderItemToEdit's unique.
        lvChooseOrder.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                OrderItem temp = (OrderItem) parent.getItemAtPosition(position);

                orderTypeToEdit = "choosing";
                orderItemIdToEdit = temp.getArtSifra();
                orderItemNameToEdit = temp.getNaziv();
                orderItemToEdit = temp;

                ShowEdit();

                return true;
            }
        });

        lvMainOrder.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                OrderItem temp = (OrderItem) parent.getItemAtPosition(position);
                // Locked rows cannot be edited. Returning false reports the long-press as not
                // handled.
                if (!temp.getStatus().equalsIgnoreCase("Locked")) {

                    orderTypeToEdit = "main";
                    orderItemIdToEdit = temp.getArtSifra();
                    orderItemNameToEdit = temp.getNaziv();
                    orderItemToEdit = temp;

                    ShowEdit();

                    return true;
                }

                return false;
            }
        });

        // On the front screen, the screen closes unless a "new" row is unsent, and with stolovi
        // "NE" that check is skipped. While choosing, the chosen rows are discarded and the front
        // screen returns.
        this.btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (OrderActivity.this.cancelStatus.equalsIgnoreCase("front")) {
                    boolean boolNenarucen = false; // lets says false by default
                    for (OrderItem item : mainOrder) {
                        if (item.getStatus().equalsIgnoreCase("new")) {
                            boolNenarucen = true;
                        }
                    }
                    if (OrderActivity.this.stolovi.equalsIgnoreCase("NE")) {
                        OrderActivity.this.finish();
                    } else if (boolNenarucen == true) {
                        Toast.makeText(OrderActivity.this, "Postoje nenaručeni artikli", Toast.LENGTH_LONG).show();
                    } else {
                        OrderActivity.this.finish();
                    }

                } else {
                    OrderActivity.this.ShowGroup();
                    chooseOrder.clear();
                    choosingAdapter.notifyDataSetChanged();
                    UpdateTotal(false);
                }
            }
        });

        // On the front screen it sends mainOrder. While choosing, it moves the chosen rows into
        // mainOrder and returns to the groups. lastArtsifraAdded -1 matches no article, so the
        // next tap starts a new row.
        this.btnOrder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (OrderActivity.this.orderStatus.equalsIgnoreCase("front")) {
                    SendOrder(false, "");
                } else {
                    OrderActivity.this.PopulateOrderDataPlusNew();
                    OrderActivity.this.ShowGroup();
                    chooseOrder.clear();
                    choosingAdapter.notifyDataSetChanged();

                    lastArtsifraAdded = -1;
                    lastAddedUniq = 88;
                }
            }
        });

        this.btnCancelQty.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OrderActivity.this.HideEdit();
            }
        });

        this.btnOkQty.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OrderActivity.this.ApplyEdit();
            }
        });

        PopulateOrderData();

        this.imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Opens CalcActivity with the current total only on the front screen and only when no row
        // has status "new". A RESULT_OK reply closes this screen.
        tvTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cancelStatus.equalsIgnoreCase("front")) {
                    boolean boolNenarucen = false;

                    for (OrderItem item : mainOrder) {
                        if (item.getStatus().equalsIgnoreCase("new")) {
                            boolNenarucen = true;
                            break;
                        }
                    }

                    if (boolNenarucen) {
                        Toast.makeText(OrderActivity.this, "Postoje nenaručeni artikli", Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(OrderActivity.this, CalcActivity.class);
                    intent.putExtra("total", total);
                    startActivityForResult(intent, OBRISAN_STOL);
                }
            }
        });


    }

    /**
     * Items in group 90 leave lastItem and lastArtsifraAdded unchanged. A repeated tap on one of
     * them is compared against the previous article, not itself.
     */
    private void setLastItem(Item item) {
        if (item.getGrupa() != 90) {
            lastItem = item.getPrvi() + " " + item.getDrugi() + " " + item.getTreci();
            lastArtsifraAdded = item.getArtSifra();
        }
    }

    /**
     * Request code for InputPorukaActivity, started by the free-text articles.
     */
    private int TEXT_RC = 8431;
    /**
     * -1 marks that no article can be merged into. AddItemGruped, the delete methods and the order
     * button read or reset it.
     */
    private int lastArtsifraAdded = -1;
    private String lastItem = "";
    /**
     * Holds the unique of the last added row. 999, set after a message, blocks the next merge.
     */
    private int lastAddedUniq = 1;

    /**
     * Toolbar button visible only on the choosing screen. ShowItem shows it and ShowGroup hides
     * it.
     */
    private Button btnPoruka;


    //orderItemKeEdit
    private int orderItemIdToEdit = 0;
    private String orderTypeToEdit = "main";
    private String orderItemNameToEdit = "";
    private OrderItem orderItemToEdit;


    private boolean isPorukaAdded = false;


    /*DIALOG METHOD*/
    public void ShowDialog() {
        if (dialog == null) {
            dialog = ProgressDialog.show(this, "", "Pričekajte...", true);
        } else {
            dialog.show();
        }
    }

    /**
     * Does nothing if the dialog was never created or is already hidden, so extra calls from
     * overlapping tasks are harmless.
     */
    public void HideDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
