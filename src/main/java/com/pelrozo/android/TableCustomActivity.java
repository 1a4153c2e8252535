/*
 * Shows the operator's fixed tables as colored grids, with one grid per run of consecutive entries
 * sharing a color, and marks the busy ones. onCreate reads the server root, operator and sequence
 * flag from shared preferences, then GetCustomTable fetches the table list. ApplyData builds the
 * groups, adapters and grids and then calls GetBusy, whose result SetBusy writes onto every item.
 * Tapping a table calls GotoTable, which fetches that table and opens an order screen with the raw
 * response. The grouping state in lastColor and currentIndex persists across ApplyData calls, and
 * inited holds back busy refreshes on resume until the first load finishes.
 */
package com.pelrozo.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrozo.android.adapter.CustomTableItemAdapter;
import com.pelrozo.android.backend.Configs;
import com.pelrozo.android.backend.ExpandableHeightGridView;
import com.pelrozo.android.backend.RCMLibs;
import com.pelrozo.android.interfaces.OnClickCustomTable;
import com.pelrozo.android.model.CustomTableItem;
import com.pelrozo.android.tasks.DeleteTableTask;
import com.pelrozo.android.tasks.GetTableTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableCustomActivity extends AppCompatActivity {

    /**
     * Created on first use by ShowDialog and reused afterwards by every request.
     */
    private ProgressDialog dialog;

    private String tableFunction="open";

    private String serverRoot;

    /**
     * Read from the "sequence" preference; GotoTable uses it to choose OrderSequenceActivity over
     * OrderActivity.
     */
    private boolean useSequence=false;
    /**
     * Becomes true once the first fixed-table request returns, whether it succeeded, failed to
     * parse or returned null.
     */
    private boolean inited=false;

    /**
     * Table names reported busy by the server; GetBusy replaces it with a new list on each call.
     */
    private ArrayList<String> busy;

    /**
     * grids, adapters and groupArray are parallel lists: index k holds group k's grid, adapter and
     * items.
     */
    private ArrayList<GridView> grids;

    private LinearLayout layoutContainer;

    private ArrayList<CustomTableItemAdapter> adapters;

    private ArrayList<ArrayList<CustomTableItem>> groupArray;

    private SharedPreferences pref;

    private Button btnPregled;

    /**
     * Color of the previous entry; a change of color starts a new group.
     */
    private String lastColor="";
    /**
     * Index of the current group; it starts at -1 so the first new group becomes 0.
     */
    private int currentIndex=-1;

    /**
     * Entries are grouped only by consecutive color, compared without case. For example, colors
     * red, RED, blue, red give group 0 with two tables, then group 1 and group 2 with one table
     * each.
     */
    private void ApplyData(JSONArray arrayData) throws JSONException {

        for(int i=0;i<arrayData.length();i++) {
            JSONObject jsonObject=arrayData.getJSONObject(i);
            String stol=jsonObject.getString("stol");
            String color=jsonObject.getString("color");

            // A new color starts a new group with its own grid
            if(!lastColor.equalsIgnoreCase(color)) {

                // Advances to the new group's slot, which the three appends below fill at the same
                // index.
                currentIndex+=1;

                CustomTableItem newItem = new CustomTableItem(stol, color, false);
                groupArray.add(new ArrayList<CustomTableItem>());
                groupArray.get(currentIndex).add(newItem);

                lastColor=color;

                // The adapter holds the group's own list, so items added later in the else branch
                // appear after notifyDataSetChanged.
                CustomTableItemAdapter adapter = new CustomTableItemAdapter(TableCustomActivity.this, R.layout.item_customtable, groupArray.get(currentIndex));

                adapter.SetClickListener(new OnClickCustomTable() {
                    @Override
                    public void OnClick(CustomTableItem value) {
                        GotoTable(value.getTable());
                    }
                });

                adapters.add(adapter);

                LayoutInflater inflater = getLayoutInflater();
                // Each group inflates its own gridview layout and appends it to the container in
                // arrival order.
                LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.gridview, null);

                ExpandableHeightGridView grid = (ExpandableHeightGridView) layout.findViewById(R.id.gridView);

                grid.setExpanded(true);

                grids.add(grid);

                grids.get(currentIndex).setAdapter(adapters.get(currentIndex));

                layoutContainer.addView(layout);

                adapters.get(currentIndex).notifyDataSetChanged();
            } else {

                CustomTableItem newItem=new CustomTableItem(stol,color,false);

                groupArray.get(currentIndex).add(newItem);

                adapters.get(currentIndex).notifyDataSetChanged();

                lastColor=color;

            }

        }
        // Busy state is requested only after every group exists, so SetBusy can mark all the
        // items.
        GetBusy();
    }

    /**
     * Bound to btnPregled in onCreate.
     */
    private void ShowOpenTable() {
        Intent intent = new Intent(TableCustomActivity.this, OpenTableActivity.class);
        startActivity(intent);
    }

    /**
     * The empty body means the back key does not leave this screen; logout is the way out.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Sets tableFunction to "number"; onClearClicked sets it back to "open".
     */
    public void NumberClick(View v){
        tableFunction="number";
    }

    public void onClearClicked(View v){
        tableFunction="open";
    }

    /**
     * On "DA" this stores logged_out with commit, which writes synchronously, then starts
     * MainActivity and finishes this screen. "NE" does nothing.
     */
    public void logout(View v) {
        RCMLibs.showDialog(TableCustomActivity.this, "Odjava", "Želite li se odjaviti?", "DA", "NE", true, new Runnable() {
            @Override
            public void run() {
                pref.edit().putBoolean("logged_out", true).commit();
                Intent intent = new Intent(TableCustomActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }, new Runnable() {
            @Override
            public void run() {

            }
        }, false, "", null);
    }

    /**
     * The fixedTables array in the response goes to ApplyData. A parse error shows an
     * unavailable-server toast, and a null result is skipped without a message. The random
     * parameter is the time in seconds, so requests made in different seconds have distinct URLs.
     */
    private void GetCustomTable() {
        new DeleteTableTask() {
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
                    JSONObject jObject;
                    try {
                        jObject = new JSONObject(result);
                        JSONArray jArray = jObject.getJSONArray("fixedTables");
                        ApplyData(jArray);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(TableCustomActivity.this, "Server nije dostupan", Toast.LENGTH_LONG).show();
                    }
                }

                // Set on every outcome, so onResume refreshes busy state even when the first load
                // failed.
                inited=true;
            }
        }.execute(serverRoot + Configs.fixedTableURL + "?&random=" + String.valueOf(System.currentTimeMillis() / 1000L) + "&id=" + pref.getString("operater", ""));
    }

    /**
     * A response with StolPostoji "FALSE" gives a "no table" toast. Otherwise an Operater value of
     * "TRUE" opens the order screen with the whole response as the tableData extra, and any other
     * value gives a no-permission toast. A response without an Operater key throws, and the catch
     * shows the unavailable-server toast.
     */
    private void GotoTable(String table) {
        GetTableTask getTableTask = new GetTableTask() {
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
                    JSONObject jObject;
                    try {
                        jObject = new JSONObject(result);

                        if (jObject.has("StolPostoji") && jObject.getString("StolPostoji").equals("FALSE")) {
                            Toast.makeText(TableCustomActivity.this, "Stol ne postoji", Toast.LENGTH_LONG).show();
                        } else {

                            if (jObject.getString("Operater").equals("TRUE")) {
                                Intent intent = null;

                                if (useSequence) {
                                    intent = new Intent(TableCustomActivity.this, OrderSequenceActivity.class);
                                } else {
                                    intent = new Intent(TableCustomActivity.this, OrderActivity.class);
                                }

                                intent.putExtra("tableData", result);

                                startActivity(intent);
                            } else {
                                Toast.makeText(TableCustomActivity.this, "Nemate ovlaštenje za preuzimanje stola", Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        Toast.makeText(TableCustomActivity.this, "Server nije dostupan", Toast.LENGTH_LONG).show();
                    }
                }
                else
                    Toast.makeText(TableCustomActivity.this, "Server nije dostupan", Toast.LENGTH_LONG).show();
            }
        };

        // The logged URL is built separately from the executed one, so its timestamp can differ if
        // a second passes between the two.
        Log.d("url", serverRoot + Configs.tableURL + "?id=" + table + "&operater=" + pref.getString("operater", "") + "&random=" + String.valueOf(System.currentTimeMillis() / 1000L));

        getTableTask.execute(serverRoot + Configs.tableURL + "?id=" + table + "&operater=" + pref.getString("operater", "") + "&random=" + String.valueOf(System.currentTimeMillis() / 1000L));
    }

    private void GetBusy(){
        // Starting from an empty list means a null response or a parse error leaves tables
        // unmarked instead of keeping an earlier busy state.
        busy = new ArrayList<>();

        DeleteTableTask busyTableTask = new DeleteTableTask() {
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
                    JSONObject jObject;

                    try {
                        jObject = new JSONObject(result);
                        JSONArray jArray = jObject.getJSONArray("fixedTablesBusy");
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject object = jArray.getJSONObject(i);
                            String table = object.getString("stol");
                            busy.add(table);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Runs on every outcome, including a null result, so each item's flag is rewritten
                // from the current list.
                SetBusy();
            }
        };

        busyTableTask.execute(serverRoot + Configs.busyTableURL + "?&random=" + String.valueOf(System.currentTimeMillis() / 1000L));
    }

    /**
     * Each item's flag is set by exact string membership in busy. For example, with busy = ["5"],
     * table "5" becomes busy and "6" becomes not busy. The method does nothing before any group
     * exists.
     */
    private void SetBusy() {
        if (groupArray.size() > 0) {

            for (int i = 0; i < groupArray.size(); i++) {
                for (int j = 0; j < groupArray.get(i).size(); j++) {
                    if (busy.contains(groupArray.get(i).get(j).getTable()))
                        groupArray.get(i).get(j).setBusy(true);
                    else
                        groupArray.get(i).get(j).setBusy(false);
                }
            }

            for (CustomTableItemAdapter adapter : adapters)
                adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table_custom);

        // Preferences must be loaded before GetCustomTable, because its URL uses serverRoot and
        // the operater value.
        pref = getSharedPreferences("pelrozo", Context.MODE_PRIVATE);

        serverRoot = pref.getString("serverRoot", "");

        ((TextView) findViewById(R.id.tvTitle)).setText(pref.getString("operatorname", ""));

        useSequence = pref.getBoolean("sequence", false);

        layoutContainer = (LinearLayout) findViewById(R.id.container);

        // The lists must exist before the first response reaches ApplyData.
        groupArray=new ArrayList<>();
        grids=new ArrayList<>();
        adapters=new ArrayList<>();

        btnPregled=(Button)findViewById(R.id.btnPregled);


        btnPregled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowOpenTable();
            }
        });

        GetCustomTable();
    }

    /**
     * Refreshes busy marks each time the screen returns to the foreground, but only after the
     * first table load has built the grids.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(inited){
            GetBusy();
        }
    }

    public void ShowDialog() {
        if (dialog == null)
            dialog = ProgressDialog.show(TableCustomActivity.this, "", "Pričekajte...", true);
        else
            dialog.show();
    }

    /**
     * Can be called when no dialog was ever shown.
     */
    public void HideDialog() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }
}
