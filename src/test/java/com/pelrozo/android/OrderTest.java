/*
 * Drives the order screen against the local test server and checks what it shows and what the
 * server ends up storing. Each test fetches a table through GetTableTask and starts OrderActivity
 * with that reply as its "tableData" extra. It then taps menu groups, the article grid, the
 * choosing list and the order list, and asserts row counts, quantities, the total text and the
 * rows the server holds. The tap and hold helpers build a row view from the adapter and fire the
 * list's listeners directly. The answer helper runs a screen that the order screen started for a
 * result, then feeds that screen's result back to it.
 */
package com.pelrozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrozo.android.backend.Configs;
import com.pelrozo.android.backend.DbOperation;
import com.pelrozo.android.model.Group;
import com.pelrozo.android.model.OrderItem;
import com.pelrozo.android.tasks.GetTableTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import stubs.RestaurantServer;

public class OrderTest extends AppTestBase {

    /** The order screen as OpenTableActivity opens it: "tableData" is the table's answer. */
    static OrderActivity openTable(String table) throws Exception {
        // loggedIn's return value serves as the server address prefix, and get() blocks until the
        // task has the table's JSON.
        String data = new GetTableTask().execute(loggedIn("2", "Marko") + Configs.tableURL + "?id=" + table).get();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class).putExtra("tableData", data);
        // setup() takes the screen through create, start and resume, so its lists are filled
        // before the first tap.
        return Robolectric.buildActivity(OrderActivity.class, open).setup().get();
    }

    static void tap(View list, int pos) {
        AdapterView<?> v = (AdapterView<?>) list;
        // A fresh row view comes from the adapter because the list is never laid out; the position
        // doubles as the item id.
        v.performItemClick(v.getAdapter().getView(pos, null, v), pos, pos);
    }

    static void hold(View list, int pos) {
        AdapterView<?> v = (AdapterView<?>) list;
        // The listener is called directly, so the list must have a long-click listener set or this
        // throws.
        v.getOnItemLongClickListener().onItemLongClick(v, v.getAdapter().getView(pos, null, v), pos, pos);
    }

    /** Runs the screen the order screen started, lets it act, and hands its result back. */
    static <T extends Activity> T answer(OrderActivity a, Class<T> screen, Consumer<T> act) {
        // This consumes the recorded request, so each started screen can be answered once.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        T s = Robolectric.buildActivity(screen, started.intent).setup().get();
        act.accept(s);
        // The result goes back under the original request, as it would when the started screen
        // closes.
        shadowOf(a).receiveResult(started.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        return s;
    }

    static OrderItem row(OrderActivity a, int listId, int pos) {
        // The adapter of the given list must hold OrderItem rows.
        return (OrderItem) ((AdapterView<?>) a.findViewById(listId)).getAdapter().getItem(pos);
    }

    private static String total(OrderActivity a) {
        return ((TextView) a.findViewById(R.id.tvTotal)).getText().toString();
    }

    private static int count(OrderActivity a, int listId) {
        return ((AdapterView<?>) a.findViewById(listId)).getAdapter().getCount();
    }

    @Test
    public void chosenArticlesAreSentToTheTable() throws Exception {
        OrderActivity a = openTable("7");
        tap(a.findViewById(R.id.gvMenuGroup), 0);
        tap(a.findViewById(R.id.gvMenu), 0);
        // Cancel drops the pending choice, so the total falls back to the table's stored rows
        // alone.
        a.findViewById(R.id.btnCancel).performClick();
        assertEquals("€ 15.50", total(a));
        tap(a.findViewById(R.id.gvMenuGroup), 0);
        tap(a.findViewById(R.id.gvMenu), 0);
        // A second tap on the same article raises that row's quantity to 2 instead of adding a
        // row, which gives 2 rows for 3 taps.
        tap(a.findViewById(R.id.gvMenu), 0);
        tap(a.findViewById(R.id.gvMenu), 1);
        assertEquals(2, count(a, R.id.lvChoosing));
        assertEquals(2.0, row(a, R.id.lvChoosing, 0).getKolicina(), 0);
        assertEquals("€ 20.30", total(a));
        // The first Order only moves the choices into the order list, so Cancel is refused while
        // they are unsent; the second Order sends them and closes the screen.
        a.findViewById(R.id.btnOrder).performClick();
        a.findViewById(R.id.btnCancel).performClick();
        assertEquals("Postoje nenaručeni artikli", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.btnOrder).performClick();
        await(a::isFinishing);
        assertEquals("Narudžba poslana", ShadowToast.getTextOfLatestToast());
        JSONArray rows = server.tableItems("7");
        // The table had 2 stored rows, so the 2 new ones sit at indexes 2 and 3; index 2 is the
        // article tapped twice.
        assertEquals(4, rows.length());
        assertEquals(101, rows.getJSONObject(2).getInt("ArtSifra"));
        assertEquals(2.0, rows.getJSONObject(2).getDouble("Kolicina"), 0);
    }

    @Test
    public void rowsAreAddedEditedAndDeleted() throws Exception {
        // "POSEBNO" makes every tap add its own row, so two taps on one article give 2 rows.
        pref.edit().putString("dodavanje", "POSEBNO").commit();
        OrderActivity a = openTable("7");
        tap(a.findViewById(R.id.gvMenuGroup), 1);
        tap(a.findViewById(R.id.gvMenu), 0);
        tap(a.findViewById(R.id.gvMenu), 0);
        assertEquals(2, count(a, R.id.lvChoosing));
        // A long press opens the quantity editor for that row; 0.5 then OK applies to it alone.
        hold(a.findViewById(R.id.lvChoosing), 1);
        a.findViewById(R.id.btn05).performClick();
        a.findViewById(R.id.btnOkQty).performClick();
        assertEquals(0.5, row(a, R.id.lvChoosing, 1).getKolicina(), 0);
        // With the stored rows at 15.50, the total 15.50 + 1.5 × price = 19.70 gives a price of
        // 2.80. Removing the full row leaves 15.50 + 0.5 × 2.80 = 16.90.
        assertEquals("€ 19.70", total(a));
        tap(a.findViewById(R.id.lvChoosing), 0);
        assertEquals(1, count(a, R.id.lvChoosing));
        assertEquals("€ 16.90", total(a));

        a.findViewById(R.id.btnOrder).performClick();
        tap(a.findViewById(R.id.lvOrder), 0);
        // The order list holds the table's 2 rows plus the remaining choice, and tapping its first
        // row leaves all 3 in place.
        assertEquals(3, count(a, R.id.lvOrder));
    }

    @Test
    public void deleteAsksFirstWhenSoSet() throws Exception {
        pref.edit().putBoolean("confirm_delete", true).commit();
        OrderActivity a = openTable("5");
        tap(a.findViewById(R.id.gvMenuGroup), 2);
        tap(a.findViewById(R.id.gvMenu), 0);
        a.findViewById(R.id.btnOrder).performClick();
        tap(a.findViewById(R.id.lvOrder), 0);
        // With confirm_delete set, a tap shows the ask panel instead of deleting; No keeps the row
        // and Yes removes it.
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutAskDelete).getVisibility());
        a.findViewById(R.id.btnDeleteNo).performClick();
        assertEquals(1, count(a, R.id.lvOrder));
        tap(a.findViewById(R.id.lvOrder), 0);
        a.findViewById(R.id.btnDeleteYes).performClick();
        assertEquals(0, count(a, R.id.lvOrder));
        // Table 5 starts empty, so removing its only row brings the total to zero.
        assertEquals("€ 0.00", total(a));
    }

    @Test
    public void unreachableServerOffersARetry() throws Exception {
        OrderActivity a = openTable("5");
        tap(a.findViewById(R.id.gvMenuGroup), 0);
        tap(a.findViewById(R.id.gvMenu), 2);
        a.findViewById(R.id.btnOrder).performClick();
        // The first Order only moves the choice; the server is stopped before the second Order,
        // which sends.
        server.stop();
        a.findViewById(R.id.btnOrder).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Server nije dostupan, ponoviti?".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // A failed send keeps the screen open behind the retry dialog.
        assertFalse(a.isFinishing());
    }

    @Test
    public void billInPcModeClosesTheTable() throws Exception {
        loggedIn("2", "Marko");
        // With "stolovi" set to NE, LoginChecker goes straight to the order screen with no table
        // picked, and "PC" is the print mode the bill carries.
        pref.edit().putString("stolovi", "NE").putString("printMode", "PC").commit();
        LoginChecker checker = Robolectric.buildActivity(LoginChecker.class).setup().get();
        await(checker::isFinishing);
        Intent started = shadowOf(checker).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), started.getComponent().getClassName());
        OrderActivity a = Robolectric.buildActivity(OrderActivity.class, started).setup().get();
        tap(a.findViewById(R.id.gvMenuGroup), 2);
        tap(a.findViewById(R.id.gvMenu), 1);
        a.findViewById(R.id.btnOrder).performClick();
        a.findViewById(R.id.btnRacun).performClick();
        await(a::isFinishing);
        assertEquals("Račun kreiran", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.bills().size());
        assertEquals("PC", server.bills().get(0).getString("racun"));
        // The bill's total is the single article from group 2, sent as text with two decimals.
        assertEquals("9.00", server.bills().get(0).getString("total"));
    }

    @Test
    public void tapAfterDeletingAChoiceAddsARow() throws Exception {
        OrderActivity a = openTable("7");
        tap(a.findViewById(R.id.gvMenuGroup), 2);
        tap(a.findViewById(R.id.gvMenu), 1);
        tap(a.findViewById(R.id.gvMenu), 0);
        // Row 1 is the choice for article 0; deleting it must let the next tap on that article add
        // a fresh row after code 302.
        tap(a.findViewById(R.id.lvChoosing), 1);
        tap(a.findViewById(R.id.gvMenu), 0);
        assertEquals(2, count(a, R.id.lvChoosing));
        assertEquals(302, row(a, R.id.lvChoosing, 0).getArtSifra());
        assertEquals(301, row(a, R.id.lvChoosing, 1).getArtSifra());
    }

    @Test
    public void articleMissingFromTheCatalogueStaysOnTheTable() throws Exception {
        // Row 999 brings its own name and price, while row 101 has only a code and quantity. The
        // total 4 + 2 × 1.50 = 7.00 shows that 101 takes its price from the catalogue and that
        // both rows are kept.
        server.putTable("8", "2", new JSONArray()
                .put(new JSONObject().put("ArtSifra", 999).put("Naziv", "Stari artikl").put("Cijena", 4).put("Kolicina", 1))
                .put(new JSONObject().put("ArtSifra", 101).put("Kolicina", 2)));
        OrderActivity a = openTable("8");
        assertEquals(2, count(a, R.id.lvOrder));
        assertEquals("€ 7.00", total(a));
        a.findViewById(R.id.btnOrder).performClick();
        await(a::isFinishing);
        // Ordering sends both rows back, including the one the catalogue lacks.
        assertEquals(2, server.tableItems("8").length());
    }

    private static List<AlertDialog> retries() {
        List<AlertDialog> out = new ArrayList<>();
        // Only dialogs still showing count, so retries that were already answered drop out.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && "Server nije dostupan, ponoviti?".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) out.add((AlertDialog) d);
        return out;
    }

    @Test
    public void splitToARenamedTableStaysOpenWhileSendingAndRetriesSendEachTableItsRows() throws Exception {
        OrderSequenceTest.putRows(this, "6");
        OrderActivity a = openTable("6");
        OrderSequenceTest.open(this, "6"); // puts table 6's rows in the local database
        // The port is kept so the restarted server answers at the address the screen already uses.
        int port = server.port();
        a.findViewById(R.id.btnSplit).performClick(); // the screen hides SPLIT; its handler starts the split
        answer(a, ActivityTransfer.class, t -> {
            t.findViewById(R.id.btnChangeTable).performClick();
            AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(rename).getView()).setText("T3");
            rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Lets the work posted by the rename run before the source row is moved.
            ShadowLooper.idleMainLooper();
            tap(t.findViewById(R.id.lvSource), 0);
            server.stop();
            t.findViewById(R.id.btnSpremi).performClick();
        });
        // Saving with the server down gives one retry dialog per table, so two must appear.
        await(() -> retries().size() == 2);
        assertFalse(a.isFinishing());
        server = new RestaurantServer("stubs/data.json").start(port);
        // Answering each retry resends its table, leaving table 6 with 2 rows and the renamed
        // table T3 with the moved row.
        for (AlertDialog d : retries()) d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> server.tableItems("6").length() == 2 && server.tableItems("T3").length() == 1);
        assertEquals(101, server.tableItems("T3").getJSONObject(0).getInt("ArtSifra"));
        assertEquals(1, server.tableItems("6").getJSONObject(0).getInt("Kolicina"));
        await(a::isFinishing);
    }

    @Test
    public void editingATableRowChangesThatRowOnly() throws Exception {
        // Both rows are already sent, and editing the second must leave the first at quantity 1.
        server.putTable("8", "2", new JSONArray()
                .put(new JSONObject().put("ArtSifra", 101).put("Kolicina", 1).put("Status", "Poslano"))
                .put(new JSONObject().put("ArtSifra", 201).put("Kolicina", 1).put("Status", "Poslano")));
        OrderActivity a = openTable("8");
        hold(a.findViewById(R.id.lvOrder), 1);
        a.findViewById(R.id.btn05).performClick();
        a.findViewById(R.id.btnOkQty).performClick();
        assertEquals(1.0, row(a, R.id.lvOrder, 0).getKolicina(), 0);
        assertEquals(0.5, row(a, R.id.lvOrder, 1).getKolicina(), 0);
    }

    @Test
    public void groupWithoutArticlesOpensEmpty() throws Exception {
        String data = new GetTableTask().execute(loggedIn("2", "Marko") + Configs.tableURL + "?id=5").get();
        DbOperation db = new DbOperation(context, "pelrozo.db");
        db.open();
        // The group goes into the local database after the table is fetched and before the screen
        // opens, so the screen lists it.
        db.addGroup(new Group(4, "Deserti", "", "", ""));
        db.close();
        OrderActivity a = Robolectric.buildActivity(OrderActivity.class, new Intent(context, OrderActivity.class).putExtra("tableData", data)).setup().get();
        tap(a.findViewById(R.id.gvMenuGroup), 4);
        // A group with no articles leaves the article grid empty.
        assertEquals(0, count(a, R.id.gvMenu));
    }
}
