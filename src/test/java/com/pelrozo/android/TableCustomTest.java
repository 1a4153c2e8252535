/*
 * Drives TableCustomActivity, which shows tables as tiles in one GridView per container child,
 * against the test server: the grouping and busy marks, tapping a tile, a layout answer carrying
 * extra keys, and the overview and logout buttons. loggedIn runs before each test and waits until
 * loading has finished, so the grid and tile helpers always see a filled container.
 */
package com.pelrozo.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class TableCustomTest extends AppTestBase {
    private ActivityController<TableCustomActivity> controller;
    private TableCustomActivity activity;
    private ViewGroup container;

    @Before
    public void loggedIn() {
        // Committed before setup so the activity reads operator 1 and its rights when it is
        // created.
        pref.edit().putString("operater", "1").putString("operatorname", "Ana").putBoolean("tableDelete", true)
                .putBoolean("allowGotovina", true).putBoolean("logged_out", false).commit();
        controller = Robolectric.buildActivity(TableCustomActivity.class).setup();
        activity = controller.get();
        container = activity.findViewById(R.id.container);
        // Tile 7 showing its busy mark means both the layout and the busy list have been applied;
        // the null check comes first because the tile exists only once the layout has arrived.
        await(() -> tile("7") != null && tile("7").findViewById(R.id.ivBusy).getVisibility() == View.VISIBLE);
    }

    private GridView grid(int i) {
        return ((ViewGroup) container.getChildAt(i)).findViewById(R.id.gridView);
    }

    /** The shown tile of the named table, or null. */
    private View tile(String table) {
        // Scans grids in container order and each grid's created child views in order, returning
        // the first whose name text matches exactly.
        for (int g = 0; g < container.getChildCount(); g++)
            for (int i = 0; i < grid(g).getChildCount(); i++)
                if (((TextView) grid(g).getChildAt(i).findViewById(R.id.tvName)).getText().toString().equals(table))
                    return grid(g).getChildAt(i);
        return null;
    }

    @Test
    public void oneGridPerColourRunAndBusyMarks() throws Exception {
        assertEquals(4, container.getChildCount());
        // Four grids holding 4, 4, 2 and 2 tiles, twelve tables in all.
        int[] sizes = {4, 4, 2, 2};
        for (int g = 0; g < sizes.length; g++) assertEquals(sizes[g], grid(g).getAdapter().getCount());
        assertEquals(View.INVISIBLE, tile("5").findViewById(R.id.ivBusy).getVisibility());

        // An empty row list frees table 7, while table 5 gets one row of article 101 held by
        // operator 1.
        server.putTable("7", "2", new JSONArray());
        server.putTable("5", "1", new JSONArray().put(new JSONObject().put("ArtSifra", 101).put("Kolicina", 1)));
        // Pausing and resuming is what makes the activity ask for the busy tables again, after
        // which the two marks have swapped.
        controller.pause().resume();
        await(() -> tile("5").findViewById(R.id.ivBusy).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, tile("7").findViewById(R.id.ivBusy).getVisibility());
    }

    @Test
    public void tapOpensTable() throws Exception {
        // Table 7, busy at start, is refused with a toast, while T2 opens OrderActivity with the
        // table's JSON in the tableData extra.
        tile("7").performClick();
        await(() -> "Nemate ovlaštenje za preuzimanje stola".equals(ShadowToast.getTextOfLatestToast()));
        tile("T2").performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("T2", new JSONObject(next.getStringExtra("tableData")).getString("Stol"));
    }

    @Test
    public void layoutAnswerWithMoreKeysShowsEachTableOnce() throws Exception {
        // org.json's lenient parser accepts the single quotes; the same object answers every path,
        // so the layout request and the busy request both see both keys.
        byte[] body = "{'fixedTables':[{'stol':'1','color':'red'}],'fixedTablesBusy':[]}".getBytes();
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", ex -> {
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        other.start();
        pref.edit().putString("serverRoot", "http://127.0.0.1:" + other.getAddress().getPort()).commit();
        container = Robolectric.buildActivity(TableCustomActivity.class).setup().get().findViewById(R.id.container);
        // Waits for the first grid before stopping the server; the assertions then expect table 1
        // shown once, in a single grid.
        await(() -> container.getChildCount() > 0);
        other.stop(0);
        assertEquals(1, container.getChildCount());
        assertEquals(1, grid(0).getAdapter().getCount());
    }

    @Test
    public void pregledAndLogout() {
        activity.findViewById(R.id.btnPregled).performClick();
        assertEquals(OpenTableActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ((ViewGroup) activity.findViewById(R.id.tvTitle).getParent()).getChildAt(1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
