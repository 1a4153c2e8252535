/*
 * Tests OrderSequenceActivity, where rows carry a course number ("Slijed"). Each test logs in
 * operator 1, turns "sequence" on and opens a table with JSON fetched from the stub server. The
 * screen's actions are then driven: ordering, course edits, the pay dialog with its keypad, NFC
 * payment through PaymentActivity, and split with retry after a lost server. Results are checked
 * in what the stub server received.
 */
package com.pelrozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ListView;

import com.pelrozo.android.backend.Configs;
import com.pelrozo.android.backend.RCMLibs;
import com.pelrozo.android.model.OrderItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.RestaurantServer;

/**
 * Each test starts from a fresh catalogue sync because open calls loggedIn.
 */
public class OrderSequenceTest extends AppTestBase {

    /** Operator 1 logged in with sequences on, then the table as TableActivity opens it. */
    static OrderSequenceActivity open(AppTestBase t, String table) throws Exception {
        // Logging in syncs the catalogue into the local db, so menu groups and items can be tapped
        // by their text.
        loggedIn("1", "Ana");
        t.pref.edit().putBoolean("sequence", true).commit();
        // The table JSON comes from the stub server by plain HTTP, as TableActivity would fetch
        // it, and is passed as "tableData".
        String tableData = RCMLibs.getHttp(t.server.url() + Configs.tableURL + "?id=" + table + "&operater=1");
        Intent intent = new Intent(t.context, OrderSequenceActivity.class).putExtra("tableData", tableData);
        return Robolectric.buildActivity(OrderSequenceActivity.class, intent).setup().get();
    }

    /**
     * Puts two sent rows on the table, owned by operator "1": two of article 101 in course 1 and
     * one of article 201 in course 2.
     */
    static void putRows(AppTestBase t, String table) throws Exception {
        t.server.putTable(table, "1", new JSONArray()
                .put(new JSONObject().put("ArtSifra", 101).put("Kolicina", 2).put("Status", "Locked").put("Slijed", 1))
                .put(new JSONObject().put("ArtSifra", 201).put("Kolicina", 1).put("Status", "Locked").put("Slijed", 2)));
    }

    private static void tap(Activity a, int id, String text) {
        // Clicks the first grid or list entry whose text contains the given string, so "Kava" must
        // not also occur in an earlier entry.
        shadowOf((AdapterView<?>) a.findViewById(id)).clickFirstItemContainingText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    @Test
    public void slijedAndSequenceEditReachTheSentRows() throws Exception {
        // "sequenceText" with "s3" set to "G" gives the third course button a text label.
        pref.edit().putBoolean("sequenceText", true).putString("s3", "G").commit();
        OrderSequenceActivity a = open(this, "5");
        tap(a, R.id.gvMenuGroup, "Topli");
        tap(a, R.id.gvMenu, "Espresso");
        // The second tap of the same article raises the row's quantity to 2 instead of adding a
        // row.
        tap(a, R.id.gvMenu, "Espresso");
        // The next article is entered with the course number advanced by this button, so "Kava" is
        // sent with Slijed 2.
        click(a, R.id.btnSlijedT);
        tap(a, R.id.gvMenu, "Kava");
        ListView choosing = a.findViewById(R.id.lvChoosing);
        // The long-click listener is called directly with a null view to select row 0, so the next
        // course button edits that row.
        choosing.getOnItemLongClickListener().onItemLongClick(choosing, null, 0, 0);
        // The third course button moves the held Espresso row to Slijed 3, which is what the
        // server receives.
        click(a, R.id.btnSeq3);
        click(a, R.id.btnOrder);
        click(a, R.id.btnOrder);
        await(() -> a.isFinishing());
        assertEquals("Narudžba poslana", ShadowToast.getTextOfLatestToast());
        JSONArray rows = server.tableItems("5");
        assertEquals(2, rows.length());
        assertEquals(101, rows.getJSONObject(0).getInt("ArtSifra"));
        assertEquals(2, rows.getJSONObject(0).getInt("Kolicina"));
        assertEquals(3, rows.getJSONObject(0).getInt("Slijed"));
        assertEquals(2, rows.getJSONObject(1).getInt("Slijed"));
    }

    /**
     * Opens the pay dialog and presses, for each character, the keypad button with exactly that
     * text. An empty string presses nothing and leaves the field empty.
     */
    private AlertDialog payDialog(OrderSequenceActivity a, String keys) {
        click(a, R.id.btnRacun);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        GridLayout keypad = d.findViewById(R.id.keypad);
        for (char k : keys.toCharArray())
            for (int i = 0; i < keypad.getChildCount(); i++)
                if (((Button) keypad.getChildAt(i)).getText().toString().equals(String.valueOf(k)))
                    keypad.getChildAt(i).performClick();
        return d;
    }

    @Test
    public void cashBillSendsTip() throws Exception {
        // "allowGotovina" enables the cash button, and "printMode" "PC" is sent as the "Racun"
        // field.
        pref.edit().putString("printMode", "PC").putBoolean("allowGotovina", true).commit();
        putRows(this, "6");
        OrderSequenceActivity a = open(this, "6");
        payDialog(a, "2.5").findViewById(R.id.btnCash).performClick();
        await(() -> a.isFinishing());
        JSONObject sent = server.sentOrders().get(0);
        assertEquals("CASH", sent.getString("NacinPlacanja"));
        assertEquals("2.5", sent.getString("IznosNapojnice"));
        assertEquals("PC", sent.getString("Racun"));
        // Bill total: two of 101 plus one of 201 comes to 5.80. The tip 2.5 was typed as "2", "."
        // and "5".
        assertEquals("5.80", server.bills().get(0).getString("total"));
        assertEquals("Račun kreiran", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cashNeedsPermissionAndTotalModeMoreThanTheBill() throws Exception {
        putRows(this, "6");
        OrderSequenceActivity a = open(this, "6");
        AlertDialog d = payDialog(a, "5");
        // Without "allowGotovina" the cash button stays disabled.
        assertFalse(d.findViewById(R.id.btnCash).isEnabled());
        // In total-amount mode the typed 5 counts as the whole sum paid. Since 5 is less than the
        // 5.80 bill, the card payment is refused and nothing is sent.
        d.findViewById(R.id.btnUkupanIznos).performClick();
        d.findViewById(R.id.btnCard).performClick();
        assertEquals("Ukupan iznos mora biti veći od iznosa računa!", ShadowToast.getTextOfLatestToast());
        assertTrue(server.sentOrders().isEmpty());
    }

    @Test
    public void nfcPaymentGoesThroughPaymentActivity() throws Exception {
        pref.edit().putBoolean("nfc", true).putString("companyOIB", "47362581906").commit();
        putRows(this, "6");
        OrderSequenceActivity a = open(this, "6");
        payDialog(a, "1").findViewById(R.id.btnCardNFC).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PaymentActivity.class.getName(), started.intent.getComponent().getClassName());
        // The amount is passed in cents: the 5.80 bill plus the 1 typed as a tip gives 6.80, or
        // 680.
        assertEquals(680, started.intent.getIntExtra("transactionAmount", 0));
        assertEquals("47362581906", started.intent.getStringExtra("merchantTaxID"));
        Intent answer = new Intent().putExtra("rrn", "123456789012").putExtra("cardNumber", "****1234")
                .putExtra("cardType", "VISA").putExtra("transactionCryptogram", "AB12").putExtra("tsi", "E800");
        // A successful PaymentActivity result with card details is what triggers the send. Those
        // details appear in the order sent to the server.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, answer);
        await(() -> a.isFinishing());
        JSONObject sent = server.sentOrders().get(0);
        assertEquals("CARD", sent.getString("NacinPlacanja"));
        assertEquals("123456789012", sent.getString("rrn"));
        assertEquals("****1234", sent.getString("cardNumber"));
        assertEquals("1.0", sent.getString("IznosNapojnice"));
    }

    @Test
    public void refusals() throws Exception {
        OrderSequenceActivity a = open(this, "5");
        click(a, R.id.btnRacun);
        // An empty table refuses the bill because its amount is 0.
        assertEquals("Iznos računa ne može biti 0!", ShadowToast.getTextOfLatestToast());
        click(a, R.id.btnSplit);
        assertEquals("Nema stavki za razdvajanje!", ShadowToast.getTextOfLatestToast());
        tap(a, R.id.gvMenuGroup, "Topli");
        tap(a, R.id.gvMenu, "Espresso");
        click(a, R.id.btnOrder);
        // One press of the order button leaves the Espresso unsent, so split is refused with the
        // unsent-articles toast.
        click(a, R.id.btnSplit);
        assertEquals("Postoje nenaručeni artikli", ShadowToast.getTextOfLatestToast());
        click(a, R.id.btnCancel);
        // Cancel with an unsent row does not close the screen.
        assertFalse(a.isFinishing());
    }

    @Test
    public void tapAfterAMessageArticleAddsARowInsteadOfReplacingIt() throws Exception {
        OrderSequenceActivity a = open(this, "5");
        tap(a, R.id.gvMenuGroup, "Topli");
        tap(a, R.id.gvMenu, "Espresso");
        tap(a, R.id.gvMenuGroup, "Poruke");
        tap(a, R.id.gvMenu, "Bez leda");
        tap(a, R.id.gvMenuGroup, "Topli");
        tap(a, R.id.gvMenu, "Espresso");
        // chooseOrder is the screen's list of rows not yet sent, read directly.
        ArrayList<OrderItem> rows = a.chooseOrder;
        assertEquals(3, rows.size());
        assertEquals(9001, rows.get(1).getArtSifra());
        // The Espresso tapped after the message is a new row with quantity 1, while row 1 stays
        // the 9001 message.
        assertEquals(1.0, rows.get(2).getKolicina(), 0);
    }

    @Test
    public void retryAfterAnUnreachableServerSendsTheSplitTable() throws Exception {
        putRows(this, "6");
        OrderSequenceActivity a = open(this, "6");
        click(a, R.id.btnSplit);
        // The split screen is the activity started for a result.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // The port is kept so the restarted stub server is reachable at the same "serverRoot".
        int port = server.port();
        server.stop();
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("SPREMI_PRESSED", true).putExtra("TABLE_2", "T3"));
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Server nije dostupan, ponoviti?".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The new stub server replaces the stopped one, so the tests' @After stops this instance.
        server = new RestaurantServer("stubs/data.json").start(port);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !server.sentOrders().isEmpty());
        // The retry sends table 6, and table 6 still has both rows at the server.
        assertEquals("6", server.sentOrders().get(0).getString("Stol"));
        assertEquals(2, server.tableItems("6").length());
    }

    @Test
    public void clearedFieldPaysNoTipFromAnEarlierAttempt() throws Exception {
        pref.edit().putString("printMode", "PC").putBoolean("allowGotovina", true).commit();
        putRows(this, "6");
        OrderSequenceActivity a = open(this, "6");
        // First attempt: 5 in total-amount mode is less than the 5.80 bill, so the cash payment is
        // refused, and the dialog is then cancelled.
        AlertDialog refused = payDialog(a, "5");
        refused.findViewById(R.id.btnUkupanIznos).performClick();
        refused.findViewById(R.id.btnCash).performClick();
        refused.findViewById(R.id.btnCancel).performClick();
        // The second dialog is paid with nothing typed, and the tip sent is 0.0, not the 5 from
        // the refused attempt.
        payDialog(a, "").findViewById(R.id.btnCash).performClick();
        await(() -> a.isFinishing());
        assertEquals("0.0", server.sentOrders().get(0).getString("IznosNapojnice"));
    }

    @Test
    public void rowOfAnArticleMissingFromTheMenuStaysOnTheTable() throws Exception {
        // Article 999 is not in the synced catalogue, so this row carries its own name and price.
        server.putTable("6", "1", new JSONArray()
                .put(new JSONObject().put("ArtSifra", 101).put("Kolicina", 2).put("Status", "Locked").put("Slijed", 1))
                .put(new JSONObject().put("ArtSifra", 999).put("Naziv", "Stari artikl").put("Cijena", 4).put("Kolicina", 1).put("Status", "Locked").put("Slijed", 1))
                .put(new JSONObject().put("ArtSifra", 201).put("Kolicina", 1).put("Status", "Locked").put("Slijed", 2)));
        OrderSequenceActivity a = open(this, "6");
        // All three rows are listed, including the one whose article the menu lacks.
        assertEquals(3, ((ListView) a.findViewById(R.id.lvOrder)).getAdapter().getCount());
    }
}
