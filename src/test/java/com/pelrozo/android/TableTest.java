/*
 * Drives TableActivity's keypad screen with operator 1 signed in: a typed table is checked with
 * the server and then opens an order screen or is refused with a toast, an empty field opens the
 * open-tables list, saving a table sends a request the server records, and Odjava logs out.
 */
package com.pelrozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class TableTest extends AppTestBase {
    private TableActivity activity;

    @Before
    public void loggedIn() {
        pref.edit().putString("operater", "1").putString("operatorname", "Ana")
                .putBoolean("tableDelete", true).putBoolean("allowGotovina", true).putBoolean("logged_out", false).commit();
        activity = Robolectric.buildActivity(TableActivity.class).setup().get();
    }

    /** Presses the keypad buttons labelled with each string, in order. */
    private void press(String... labels) {
        for (String label : labels) {
            ArrayList<View> found = new ArrayList<>();
            activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
            found.stream().filter(v -> v instanceof Button && ((Button) v).getText().toString().equals(label))
                    .findFirst().orElseThrow().performClick();
        }
    }

    private Button ok() {
        return activity.findViewById(R.id.btnOK);
    }

    @Test
    public void typedTableOpensOrderScreenWithItsData() throws Exception {
        press("T", "1");
        // With text in the field the button reads OK; once the table opens, the field is cleared
        // and it reads PREGLED.
        assertEquals("OK", ok().getText().toString());
        ok().performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), next.getComponent().getClassName());
        JSONObject table = new JSONObject(next.getStringExtra("tableData"));
        assertEquals("T1", table.getString("Stol"));
        assertEquals("TRUE", table.getString("Operater"));
        assertEquals("", ((EditText) activity.findViewById(R.id.edStol)).getText().toString());
        assertEquals("PREGLED", ok().getText().toString());

        // The same keys with the sequence setting on must start OrderSequenceActivity instead.
        pref.edit().putBoolean("sequence", true).commit();
        press("T", "1");
        ok().performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(OrderSequenceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownTableAndOthersTableAreRefused() {
        press("9", "9");
        ok().performClick();
        await(() -> "Stol ne postoji".equals(ShadowToast.getTextOfLatestToast()));
        // C clears the field first, so only 7 is sent.
        press("C", "7");
        ok().performClick();
        await(() -> "Nemate ovlaštenje za preuzimanje stola".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptyFieldOpensOpenTables() {
        // 3 then C leaves the field empty, which opens OpenTableActivity at once, with no server
        // answer to wait for.
        press("3", "C");
        ok().performClick();
        assertEquals(OpenTableActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void saveTableReachesServer() {
        activity.findViewById(R.id.btnSpremiStol).performClick();
        // An empty field is caught before any request, so the prompt toast is there without
        // waiting.
        assertEquals("Unesite broj stola", ShadowToast.getTextOfLatestToast());
        press("5");
        activity.findViewById(R.id.btnSpremiStol).performClick();
        await(() -> "Poruka poslana".equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one /api/cont request reached the server, for table 5.
        assertEquals(List.of("5"), server.contRequests());
    }

    @Test
    public void logoutOpensLogin() {
        // Odjava is found by press like any keypad label; confirming sets logged_out and returns
        // to MainActivity.
        press("Odjava");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);
        assertTrue(pref.getBoolean("logged_out", false));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
