/*
 * Covers message rows on an order: free text typed in InputPorukaActivity and picked messages from
 * PorukaActivity. A message is tied to an article, either the last tapped one or a held one. The
 * send order checked at the server puts each message right after its article. The tests use the
 * tap, hold, row, answer and openTable helpers from OrderTest.
 */
package com.pelrozo.android;

import static com.pelrozo.android.OrderTest.answer;
import static com.pelrozo.android.OrderTest.hold;
import static com.pelrozo.android.OrderTest.openTable;
import static com.pelrozo.android.OrderTest.row;
import static com.pelrozo.android.OrderTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MessagesTest extends AppTestBase {

    @Test
    public void freeTextBecomesARow() throws Exception {
        OrderActivity a = openTable("5");
        tap(a.findViewById(R.id.gvMenuGroup), 2);
        // Item 2 of group 2 opens the free-text screen instead of adding an article row.
        tap(a.findViewById(R.id.gvMenu), 2);
        InputPorukaActivity input = answer(a, InputPorukaActivity.class, s -> {
            s.findViewById(R.id.btnSave).performClick();
            // Saving with an empty field keeps the input screen open.
            assertFalse(s.isFinishing());
            ((EditText) s.findViewById(R.id.edInput)).setText("Bez luka");
            s.findViewById(R.id.btnSave).performClick();
        });
        assertTrue(input.isFinishing());
        assertEquals("Bez luka", row(a, R.id.lvChoosing, 0).getNaziv());
        // A free-text row becomes its own row with article code 9000, named by the typed text.
        assertEquals(9000, row(a, R.id.lvChoosing, 0).getArtSifra());
    }

    @Test
    public void messagesFollowTheirArticle() throws Exception {
        OrderActivity a = openTable("5");
        tap(a.findViewById(R.id.gvMenuGroup), 0);
        tap(a.findViewById(R.id.gvMenu), 0);
        tap(a.findViewById(R.id.gvMenu), 1);
        a.findViewById(R.id.btnPoruka).performClick();
        answer(a, PorukaActivity.class, s -> {
            // In the messages grid, 2 is picked and row 0 of the picked list is tapped, before 0
            // and 1 are picked. Only 9001 and 9002 reach the server after 102.
            tap(s.findViewById(R.id.gvPoruka), 2);
            tap(s.findViewById(R.id.lvPoruka), 0);
            tap(s.findViewById(R.id.gvPoruka), 0);
            tap(s.findViewById(R.id.gvPoruka), 1);
            s.findViewById(R.id.btnOk).performClick();
        });
        // Holding row 0 (article 101) makes the special message attach to that row rather than to
        // the last tapped article.
        hold(a.findViewById(R.id.lvChoosing), 0);
        a.findViewById(R.id.btnPorukaSpecial).performClick();
        answer(a, PorukaActivity.class, s -> {
            tap(s.findViewById(R.id.gvPoruka), 3);
            s.findViewById(R.id.btnOk).performClick();
        });
        a.findViewById(R.id.btnOrder).performClick();
        // Two presses of the order button are needed before the screen finishes and the rows reach
        // the server.
        a.findViewById(R.id.btnOrder).performClick();
        await(a::isFinishing);
        JSONArray rows = server.tableItems("5");
        // Expected send order: 101 followed by its special message 9004, then 102 followed by the
        // messages 9001 and 9002 picked after it was tapped last.
        int[] expected = {101, 9004, 102, 9001, 9002};
        assertEquals(expected.length, rows.length());
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], rows.getJSONObject(i).getInt("ArtSifra"));
    }

    @Test
    public void articleTappedAfterFreeTextGetsItsOwnRow() throws Exception {
        OrderActivity a = openTable("5");
        tap(a.findViewById(R.id.gvMenuGroup), 2);
        tap(a.findViewById(R.id.gvMenu), 0);
        tap(a.findViewById(R.id.gvMenu), 2);
        answer(a, InputPorukaActivity.class, s -> {
            ((EditText) s.findViewById(R.id.edInput)).setText("Bez luka");
            s.findViewById(R.id.btnSave).performClick();
        });
        // Tapping the same article after the free-text row adds a new row instead of raising the
        // quantity of row 0.
        tap(a.findViewById(R.id.gvMenu), 0);
        assertEquals("Bez luka", row(a, R.id.lvChoosing, 1).getNaziv());
        assertEquals(301, row(a, R.id.lvChoosing, 2).getArtSifra());
    }

    @Test
    public void specialMessageBeforeAnyGroupIsOpened() throws Exception {
        // Table 8 already holds a row sent earlier, and no menu group has been opened on this
        // screen yet.
        server.putTable("8", "2", new JSONArray().put(new JSONObject().put("ArtSifra", 101).put("Kolicina", 1).put("Status", "Poslano")));
        OrderActivity a = openTable("8");
        hold(a.findViewById(R.id.lvOrder), 0);
        a.findViewById(R.id.btnPorukaSpecial).performClick();
        answer(a, PorukaActivity.class, s -> {
            tap(s.findViewById(R.id.gvPoruka), 0);
            s.findViewById(R.id.btnOk).performClick();
        });
        // The special message is placed right below the held sent row in the order list.
        assertEquals(9001, row(a, R.id.lvOrder, 1).getArtSifra());
    }
}
