/*
 * Tests the split screen ActivityTransfer, opened from table 6's sequence order screen, which
 * moves units of order rows to a target table in the app's local database and shows both totals.
 * Saving returns a result to the order screen, which then sends both tables to the server;
 * cancelling must put the local rows back. rows reads the local database after each step.
 */
package com.pelrozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrozo.android.backend.DbOperation;
import com.pelrozo.android.model.OrderItem;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class TransferTest extends AppTestBase {

    private OrderSequenceActivity order;
    private ShadowActivity.IntentForResult started;

    /** Table 6 (Espresso x2, Coca-Cola x1) opened, and its split screen started as its split button starts it. */
    private ActivityTransfer split() throws Exception {
        OrderSequenceTest.putRows(this, "6");
        order = OrderSequenceTest.open(this, "6");
        order.findViewById(R.id.btnSplit).performClick();
        // Robolectric records but does not launch the started activity, so the test builds it from
        // the same intent and keeps order and started to deliver its result by hand.
        started = shadowOf(order).getNextStartedActivityForResult();
        return Robolectric.buildActivity(ActivityTransfer.class, started.intent).setup().get();
    }

    /** The table's rows in the local database as "artsifra x kolicina". */
    private String rows(String table) {
        // Opens pelrozo.db directly and closes it again, so each call sees what the activity has
        // written so far; quantities print as doubles, e.g. 101x1.0, and a table with no rows
        // gives an empty string.
        DbOperation db = new DbOperation(context, "pelrozo.db");
        db.open();
        StringBuilder s = new StringBuilder();
        for (OrderItem o : db.getItemFromTable(table)) s.append(o.getArtSifra()).append('x').append(o.getKolicina()).append(' ');
        db.close();
        return s.toString().trim();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void renamedTargetGetsOneUnitAndSaveSplitsTheTableAtTheServer() throws Exception {
        ActivityTransfer t = split();
        assertEquals("Stol: 6-S", text(t, R.id.lbSplit2));
        t.findViewById(R.id.btnChangeTable).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("t3");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Stol: T3", text(t, R.id.lbSplit2));
        // One click on the first source row moves one unit: of Espresso x2, one stays on 6 and one
        // goes to T3.
        shadowOf((ListView) t.findViewById(R.id.lvSource)).performItemClick(0);
        assertEquals("101x1.0 201x1.0", rows("6"));
        assertEquals("101x1.0", rows("T3"));
        // 4.30 left is one Espresso at 1.50 plus Coca-Cola at 2.80; the whole table, 2 x 1.50 +
        // 2.80, gives the 5.80 seen after moving everything.
        assertEquals("€ 4.30", text(t, R.id.tvTotalSplit1));
        assertEquals("€ 1.50", text(t, R.id.tvTotalSplit2));
        t.findViewById(R.id.btnSpremi).performClick();
        // Hands the transfer's result to the order screen, which is what makes it send both tables
        // to the server.
        shadowOf(order).receiveResult(started.intent, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
        await(() -> server.tableItems("T3").length() == 1 && server.tableItems("6").length() == 2);
        JSONArray moved = server.tableItems("T3");
        assertEquals(101, moved.getJSONObject(0).getInt("ArtSifra"));
        assertEquals(1, moved.getJSONObject(0).getInt("Kolicina"));
        assertEquals(1, server.tableItems("6").getJSONObject(0).getInt("Kolicina"));
        assertEquals("true", server.sentOrders().get(0).getString("Split"));
        assertEquals("Split stola odrađen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everythingMovedThenCancelRestores() throws Exception {
        ActivityTransfer t = split();
        // Move table takes every row to the target at once; a second press finds nothing left, and
        // the target's name is locked while it holds items.
        t.findViewById(R.id.btnMoveTable).performClick();
        assertEquals("", rows("6"));
        assertEquals("101x2.0 201x1.0", rows("6-S"));
        assertEquals("€ 0.00", text(t, R.id.tvTotalSplit1));
        assertEquals("€ 5.80", text(t, R.id.tvTotalSplit2));
        t.findViewById(R.id.btnMoveTable).performClick();
        assertEquals("Nema stavki za premještanje!", ShadowToast.getTextOfLatestToast());
        t.findViewById(R.id.btnChangeTable).performClick();
        assertEquals("Postoje artikli na stolu, ne možete mijenjati stol", ShadowToast.getTextOfLatestToast());
        // Cancelling returns RESULT_CANCELED and undoes every move in the local database.
        t.findViewById(R.id.btnOdustani).performClick();
        assertTrue(t.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(t).getResultCode());
        assertEquals("101x2.0 201x1.0", rows("6"));
        assertEquals("", rows("6-S"));
    }

    @Test
    public void everythingMovedAndSavedFreesTheSourceAtTheServer() throws Exception {
        ActivityTransfer t = split();
        t.findViewById(R.id.btnMoveTable).performClick();
        t.findViewById(R.id.btnSpremi).performClick();
        shadowOf(order).receiveResult(started.intent, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
        // Saved after moving everything, the server holds both rows on 6-S and none on 6.
        await(() -> server.tableItems("6-S").length() == 2 && server.tableItems("6").length() == 0);
    }

    @Test
    public void renamedTargetShowsItsRowsAndCancelKeepsThem() throws Exception {
        ActivityTransfer t = split();
        // A row already stored for T3, one unit of article 301 at 8.50, so renaming the target to
        // that table must show it.
        DbOperation db = new DbOperation(context, "pelrozo.db"); // T3 as opened earlier on this device
        db.open();
        db.insertItemIntoTable("T3", new OrderItem(1, 301, "Pizza", "Margherita", "", "Pizza Margherita", 8.5, "Locked", 3, 7, false, 1, 1, "T3"));
        db.close();
        t.findViewById(R.id.btnChangeTable).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("T3");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((ListView) t.findViewById(R.id.lvTarget)).getAdapter().getCount());
        assertEquals("€ 8.50", text(t, R.id.tvTotalSplit2));
        shadowOf((ListView) t.findViewById(R.id.lvSource)).performItemClick(0);
        // The moved Espresso is added after the existing row; cancelling removes only it, keeping
        // 301 on T3 and returning 6 to its start.
        assertEquals("301x1.0 101x1.0", rows("T3"));
        t.findViewById(R.id.btnOdustani).performClick();
        assertEquals("301x1.0", rows("T3"));
        assertEquals("101x2.0 201x1.0", rows("6"));
    }
}
