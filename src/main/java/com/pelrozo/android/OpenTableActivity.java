/*
 * Shows the operator's open tables fetched from the server and lets the user open one or delete
 * one. GetOpenTable rebuilds the list and adapter and starts the fetch, whose JSON reply fills the
 * list. The adapter's click listener sends a detail tap to GotoTable and a delete tap, after a
 * confirmation dialog, to DeleteTable. A delete reloads the list in every outcome. Server root,
 * operator, permission and screen-choice flags all come from the "pelrozo" preferences.
 */
package com.pelrozo.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelrozo.android.adapter.OpenTableAdapter;
import com.pelrozo.android.backend.Configs;
import com.pelrozo.android.backend.DbOperation;
import com.pelrozo.android.backend.RCMLibs;
import com.pelrozo.android.interfaces.OnClickOpenTable;
import com.pelrozo.android.model.OpenTable;
import com.pelrozo.android.tasks.DeleteTableTask;
import com.pelrozo.android.tasks.GetOpenTableTask;
import com.pelrozo.android.tasks.GetTableTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenTableActivity extends Activity {

	private SharedPreferences pref;
	private ListView lvOpenTable;
	private ProgressBar pbLoading;
	private Button btnCancel;

	// Database
	private DbOperation DB;

	/**
	 * Backing list of the adapter; GetOpenTable replaces both on every call, so a reload starts
	 * empty instead of appending duplicates.
	 */
	private ArrayList<OpenTable> openTables;
	private OpenTableAdapter openTableAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_open_table);

		// Keys read here are serverRoot, operater, sequence and tableDelete; a missing serverRoot
		// falls back to "-" in every URL.
		pref = getSharedPreferences("pelrozo", MODE_PRIVATE);
		lvOpenTable = (ListView) findViewById(R.id.lvOpenTable);
		pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
		btnCancel = (Button) findViewById(R.id.btnCancelOpenTable);

		// Database
		DB = new DbOperation(this, "pelrozo.db");

		GetOpenTable();

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * Called from onCreate and again after each delete attempt; the list is shown at once (empty)
	 * and filled when the async reply arrives.
	 */
	private void GetOpenTable() {
		openTables = new ArrayList<>();

		openTableAdapter = new OpenTableAdapter(OpenTableActivity.this, R.layout.activity_open_table, openTables);
		openTableAdapter.SetClickListener(new OnClickOpenTable() {
			@Override
			public void OnClickDelete(final OpenTable ot) {
				// "DA" runs DeleteTable for this row; "NE" runs an empty action, so cancelling
				// changes nothing.
				RCMLibs.showDialog(OpenTableActivity.this, "", "Jeste li sigurni da želite obrisati stol " + ot.getTableNumber() + "?", "DA", "NE",
						false, new Runnable() {
							@Override
							public void run() {
								DeleteTable(ot);
							}
						}, new Runnable() {
							@Override
							public void run() {

							}
						}, false, null, null);
			}

			@Override
			public void OnClickDetail(OpenTable s) {
				GotoTable(s.getTableNumber());
			}
		});

		lvOpenTable.setAdapter(openTableAdapter);

		new GetOpenTableTask() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pbLoading.setVisibility(View.VISIBLE);
			}

			@Override
			protected void onPostExecute(String s) {
				super.onPostExecute(s);

				System.out.println("INI > > " + s);

				pbLoading.setVisibility(View.GONE);

				// Each array element needs "stol" and "iznos"; if parsing fails partway, rows
				// added so far stay in the list but notifyDataSetChanged is skipped.
				try {
					JSONObject jo = new JSONObject(s);

					JSONArray ja = jo.getJSONArray("otvoreniStolovi");
					for (int a = 0; a < ja.length(); a++) {
						JSONObject oto = ja.getJSONObject(a);
						OpenTable ot = new OpenTable(oto.getString("stol"), oto.getString("iznos"));
						openTables.add(ot);
					}
					openTableAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute(pref.getString("serverRoot", "-") + Configs.openTableURL + "?operater=" + pref.getString("operater", ""));

	}

	/**
	 * Fetches one table's data and hands the raw reply to the order screen as "tableData", then
	 * finishes so Back does not return here.
	 */
	private void GotoTable(String number) {
		new GetTableTask() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				ShowLoading();
			}

			@Override
			protected void onPostExecute(String s) {
				super.onPostExecute(s);
				Intent i;
				// "sequence" picks OrderSequenceActivity; otherwise the plain OrderActivity is
				// used.
				if (pref.getBoolean("sequence", false)) {
					i = new Intent(OpenTableActivity.this, OrderSequenceActivity.class);
				} else {
					i = new Intent(OpenTableActivity.this, OrderActivity.class);
				}
				i.putExtra("tableData", s);
				startActivity(i);
				finish();
			}
		}.execute(pref.getString("serverRoot", "-") + Configs.tableURL + "?id=" + number + "&random=" + String.valueOf(System
				.currentTimeMillis() / 1000));
	}

	/**
	 * The "tableDelete" flag is checked before any request is sent; without it only a toast is
	 * shown.
	 */
	private void DeleteTable(final OpenTable ot) {
		if (pref.getBoolean("tableDelete", false)) {
			new DeleteTableTask() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					ShowLoading();
				}

				@Override
				protected void onPostExecute(String s) {
					super.onPostExecute(s);

					System.out.println("RESPON : " + s);
					if (s != null) {
						// The table's local rows are cleared only when the server reports the
						// delete done. A response that can't be read counts as not deleted.
						try {
							JSONObject jo = new JSONObject(s);
							if (jo.getString("Result").equalsIgnoreCase("true")) {
								DB.open();
								DB.removeAllFromTable(ot.getTableNumber());
								DB.close();
								Toast.makeText(OpenTableActivity.this, "Stol je obrisan", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(OpenTableActivity.this, "Stol NIJE obrisan", Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							Toast.makeText(OpenTableActivity.this, "Stol NIJE obrisan", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(OpenTableActivity.this, "Stol NIJE obrisan", Toast.LENGTH_SHORT).show();
					}
					// Runs after success or failure alike, so the list is shown again and reloaded
					// from the server.
					HideLoading();
					GetOpenTable();
				}
			}.execute(pref.getString("serverRoot", "-") + Configs.deleteTableURL + "?table=" + ot.getTableNumber() + "&random="
					+ String.valueOf(System.currentTimeMillis() / 1000));
		} else {
			Toast.makeText(OpenTableActivity.this, "Nemate ovlaštenje", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Hides the list rather than removing it from layout; HideLoading reverses both changes.
	 */
	private void ShowLoading() {
		pbLoading.setVisibility(View.VISIBLE);
		lvOpenTable.setVisibility(View.INVISIBLE);
	}

	private void HideLoading() {
		pbLoading.setVisibility(View.GONE);
		lvOpenTable.setVisibility(View.VISIBLE);
	}
}
