/*
 * Drives the calculator that opens from an order's total, using the table and dialog helpers from
 * OrderTest. The returned change is the received amount minus the total, and the screen accepts a
 * comma as the decimal separator. Cancel leaves the order open, while OK closes it. The calculator
 * stays shut while the order still has rows not yet sent.
 */
package com.pelrozo.android;

import static com.pelrozo.android.OrderTest.answer;
import static com.pelrozo.android.OrderTest.openTable;
import static com.pelrozo.android.OrderTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CalcTest extends AppTestBase {

    @Test
    public void changeIsShownAndOkClosesTheOrder() throws Exception {
        OrderActivity a = openTable("7");
        a.findViewById(R.id.tvTotal).performClick();
        // Worked example: 20,00 received minus the 15.50 total of table 7 gives 4.50 change.
        answer(a, CalcActivity.class, calc -> {
            assertEquals("15.50", ((TextView) calc.findViewById(R.id.tvTotal)).getText().toString());
            ((EditText) calc.findViewById(R.id.edPrimljeno)).setText("20,00");
            assertEquals("4.50", ((TextView) calc.findViewById(R.id.tvPovrat)).getText().toString());
            calc.findViewById(R.id.btnCancel).performClick();
        });
        // Cancel returns without closing the order, so the same total can be tapped again.
        assertFalse(a.isFinishing());
        a.findViewById(R.id.tvTotal).performClick();
        answer(a, CalcActivity.class, calc -> calc.findViewById(R.id.btnOk).performClick());
        // OK, unlike Cancel, makes the order screen finish.
        assertTrue(a.isFinishing());

        // Table 8 is put on the stub server with one row of article 202, quantity 3, so the total
        // is built only from that row.
        server.putTable("8", "2", new JSONArray().put(new JSONObject().put("ArtSifra", 202).put("Kolicina", 3)));
        OrderActivity exact = openTable("8");
        exact.findViewById(R.id.tvTotal).performClick();
        answer(exact, CalcActivity.class, calc -> {
            ((EditText) calc.findViewById(R.id.edPrimljeno)).setText("6,60");
            // Receiving exactly the total gives 0.00 change, not an empty field or a negative
            // value.
            assertEquals("0.00", ((TextView) calc.findViewById(R.id.tvPovrat)).getText().toString());
        });
    }

    @Test
    public void unsentRowsKeepTheCalculatorShut() throws Exception {
        OrderActivity a = openTable("7");
        tap(a.findViewById(R.id.gvMenuGroup), 0);
        tap(a.findViewById(R.id.gvMenu), 0);
        // One press of the order button leaves the new row unsent here. In MessagesTest a second
        // press is what sends the order.
        a.findViewById(R.id.btnOrder).performClick();
        a.findViewById(R.id.tvTotal).performClick();
        assertEquals("Postoje nenaručeni artikli", ShadowToast.getTextOfLatestToast());
        // The toast is the only effect: no activity is started for a result.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }
}
