/*
 * Tests the list of open tables against a local db and the stub server. Operator 1 holds table 3
 * at both ends. A tap opens the table's order from the server's data. Delete, after a confirm
 * dialog, removes the table at the server and locally, but only when "tableDelete" is on.
 */
package com.pelrozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrozo.android.backend.DbOperation;
import com.pelrozo.android.model.OrderItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class OpenTableTest extends AppTestBase {
    /**
     * Local db handle, opened and closed around each use, so localRows can be called between
     * awaits.
     */
    private DbOperation db;

    @Before
    public void anaHoldsTable3() throws Exception {
        pref.edit().putString("operater", "1").putString("operatorname", "Ana").putBoolean("logged_out", false).commit();
        db = new DbOperation(context, "pelrozo.db");
        db.forceCopy();
        db.open();
        db.insertItemIntoTable("3", new OrderItem(2, 101, "", "", "", "Kava", 1.5, "Locked", 1, 1, false, 1, 1, "3"));
        db.close();
        server.putTable("3", "1", new JSONArray().put(new JSONObject().put("ArtSifra", 203).put("Kolicina", 3)));
    }

    private OpenTableActivity open() {
        OpenTableActivity activity = Robolectric.buildActivity(OpenTableActivity.class).setup().get();
        // The list is filled after a background load, so the test waits until a child view exists.
        await(() -> ((ListView) activity.findViewById(R.id.lvOpenTable)).getChildCount() > 0);
        return activity;
    }

    /**
     * Only the first visible row is used, since table 3 is the only open table.
     */
    private View row(OpenTableActivity activity) {
        return ((ListView) activity.findViewById(R.id.lvOpenTable)).getChildAt(0);
    }

    private int localRows() {
        db.open();
        // Counts the local rows of table 3, opening and closing the db around the read.
        int n = db.getItemFromTable("3").size();
        db.close();
        return n;
    }

    @Test
    public void listsOwnTablesWithSumsAndTapOpensTable() throws Exception {
        OpenTableActivity activity = open();
        assertEquals(1, ((ListView) activity.findViewById(R.id.lvOpenTable)).getAdapter().getCount());
        assertEquals("3", ((TextView) row(activity).findViewById(R.id.tvStolNum)).getText().toString());
        assertEquals("10.50", ((TextView) row(activity).findViewById(R.id.tvIznos)).getText().toString());

        row(activity).performClick();
        await(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), next.getComponent().getClassName());
        // The order screen receives the server's copy of the table: its first row has quantity 3
        // from the stub, not the quantity 1 of the local row.
        assertEquals(3, new JSONObject(next.getStringExtra("tableData")).getJSONArray("Stavke").getJSONObject(0).getInt("Kolicina"));
    }

    private void confirmDelete(OpenTableActivity activity) {
        row(activity).findViewById(R.id.btnDel).performClick();
        // The delete button only asks first; the positive button of that dialog carries out the
        // delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void deleteRemovesTableAtServerAndLocally() {
        pref.edit().putBoolean("tableDelete", true).commit();
        OpenTableActivity activity = open();
        confirmDelete(activity);
        await(() -> "Stol je obrisan".equals(ShadowToast.getTextOfLatestToast()));
        // A null owner means the stub server no longer has table 3.
        assertNull(server.tableOwner("3"));
        assertEquals(0, localRows());
        // The list refreshes afterwards, so its emptying is awaited separately.
        await(() -> ((ListView) activity.findViewById(R.id.lvOpenTable)).getAdapter().getCount() == 0);
    }

    @Test
    public void deleteRefusedWithoutTableDelete() {
        pref.edit().putBoolean("tableDelete", false).commit();
        confirmDelete(open());
        await(() -> "Nemate ovlaštenje".equals(ShadowToast.getTextOfLatestToast()));
        // Without the right, the server still has owner "1" and the local rows are kept.
        assertEquals("1", server.tableOwner("3"));
        assertTrue(localRows() > 0);
    }
}
