package com.pelrozo.android;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrozo.android.backend.Configs;
import com.pelrozo.android.backend.Statis;
import com.pelrozo.android.tasks.GetTableTask;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.UUID;

public class PrinterTest extends AppTestBase {
    private static final String MAC = "00:11:22:33:AA:BB";

    @Before
    public void beltMode() {
        shadowOf((Application) context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        pref.edit().putString("printMode", "BELT").putString("printMac", MAC).commit();
    }

    /** The stand-in hands every connect the same socket: a new printer session needs a fresh one. */
    private static BluetoothSocket freshPrinter() throws IOException {
        ShadowBluetoothDevice.reset();
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
    }

    private static void awaitToast(String text, Runnable action) {
        ShadowToast.reset();
        action.run();
        await(() -> ShadowToast.showedToast(text));
    }

    /** Bytes the printer received until the screen closed (PrintingActivity2 closes it after writing). */
    private static String printed(BluetoothSocket printer, Activity screen) {
        InputStream sink = shadowOf(printer).getOutputStreamSink();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        Runnable drain = () -> {
            try {
                got.write(sink.readNBytes(sink.available()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
        await(() -> { drain.run(); return screen.isFinishing(); });
        drain.run();
        return got.toString(ISO_8859_1);
    }

    @Test
    public void connectAfterEnablingBluetoothAndTestPrint() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult enable = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        assertEquals(1234, enable.requestCode);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        awaitToast("Printer je spojen!", () -> shadowOf(main).receiveResult(enable.intent, Activity.RESULT_OK, null));
        freshPrinter();
        awaitToast("Printer je spojen!", () -> main.findViewById(R.id.btnSpojiPrinter).performClick());

        BluetoothSocket printer = freshPrinter();
        main.findViewById(R.id.btnTestirajIspis).performClick();
        assertTrue(new String(shadowOf(printer).getOutputStreamSink().readAllBytes(), ISO_8859_1).startsWith("Testni ispis\n"));
        assertEquals("Testni ispis završen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void beltBillPrintsServersHeadRowsAndTotal() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        pref.edit().putBoolean("logged_out", false).putInt("logged_in_user", 2).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> ShadowToast.showedToast("Printer je spojen!") && shadowOf(main).peekNextStartedActivity() != null);

        String[] tableData = new String[1];
        new GetTableTask() {
            @Override
            protected void onPostExecute(String result) {
                tableData[0] = result;
            }
        }.execute(server.url() + Configs.tableURL + "?id=7&operater=2");
        await(() -> tableData[0] != null);
        OrderSequenceActivity order = Robolectric.buildActivity(OrderSequenceActivity.class,
                new Intent(context, OrderSequenceActivity.class).putExtra("tableData", tableData[0])).setup().get();
        assertBillOfTable7Printed(order);
    }

    @Test
    public void beltBillAfterLaunchersAutoLoginConnectsToTheSavedPrinter() throws Exception {
        Statis.PrinterBluetoothSocket = null;
        Statis.PrinterBluetoothDevice = null;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        loggedIn("2", "Marko");
        pref.edit().putBoolean("sequence", true).commit();
        LoginChecker checker = Robolectric.buildActivity(LoginChecker.class).setup().get();
        TableActivity tables = Robolectric.buildActivity(TableActivity.class, shadowOf(checker).getNextStartedActivity()).setup().get();
        ((EditText) tables.findViewById(R.id.edStol)).setText("7");
        tables.findViewById(R.id.btnOK).performClick();
        await(() -> shadowOf(tables).peekNextStartedActivity() != null);
        assertBillOfTable7Printed(Robolectric.buildActivity(OrderSequenceActivity.class,
                shadowOf(tables).getNextStartedActivity()).setup().get());
    }

    /** Račun, Kartica on table 7's order screen: the printer gets the server's head, the rows and the total. */
    private void assertBillOfTable7Printed(OrderSequenceActivity order) throws Exception {
        BluetoothSocket printer = freshPrinter();
        order.findViewById(R.id.btnRacun).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnCard).performClick();

        String out = printed(printer, order);
        JSONObject head = server.bills().get(0).getJSONObject("head");
        assertEquals("BELT", server.bills().get(0).getString("racun"));
        assertTrue(out.startsWith(head.getString("Head1") + "\n"));
        assertTrue(out.contains("Stol: 7\nKonobar: Marko\n"));
        assertTrue(out.contains("Pivo 0,5 l\n2.00X              3.50     7.00\n"));
        assertTrue(out.contains("Pizza Margherita\n1.00X              8.50     8.50\n"));
        assertTrue(out.contains("UKUPNO: 15.50 EUR\n"));
        assertTrue(out.contains("Nacin placanja: Kartica\n"));
        assertTrue(out.contains("1P0" + head.getString("Foot5") + "\u001d(k"));
    }

    @Test
    public void printerButtonsOnlyInBeltAndRefusedBluetoothIsShown() {
        pref.edit().putString("printMode", "PC").commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.btnTestirajIspis).getVisibility());
        ShadowActivity.IntentForResult enable = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Bluetooth nije omogućen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void articlesFrom9000AreCountedNotPrintedAndQrFootIsACode() throws Exception {
        BluetoothSocket printer = freshPrinter();
        Statis.PrinterBluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        Statis.PrinterBluetoothSocket = printer;
        AppCompatActivity screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        String rows = "{'Stavke':[{'ArtSifra':'101','Naziv':'Espresso','Kolicina':2,'Cijena':1.5},"
                + "{'ArtSifra':'9000','Naziv':'Torta za stol','Kolicina':1,'Cijena':2}]}";
        new PrintingActivity2(screen, MAC, rows, "{'Head1':'Šank Đuro','Currency':'EUR','Foot1':'<QR>',"
                + "'Foot2':'<empty>','Foot3':'Hvala','Foot4':'<QR>','Foot5':'kod'}");

        String out = printed(printer, screen);
        assertTrue(out.startsWith("Sank Duro\n"));
        assertTrue(out.contains("Espresso\n2.00X              1.50     3.00\n"));
        assertFalse(out.contains("Torta"));
        assertTrue(out.contains("UKUPNO: 5.00 EUR\n"));
        assertTrue(out.contains("\nHvala\n"));
        assertTrue(out.contains("1P0kod\u001d(k"));
    }

    @Test
    public void tableReceiptsQrCountsAndSendsTheWholeUtf8Payload() throws Exception {
        BluetoothSocket printer = freshPrinter();
        Statis.PrinterBluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        Statis.PrinterBluetoothSocket = printer;
        AppCompatActivity screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        new PrintStolActivity(screen, MAC, "{'Stavke':[]}", "{'Currency':'EUR','Foot1':'<QR>','Foot2':'Ćevapčići'}");

        String payload = new String("Ćevapčići".getBytes(UTF_8), ISO_8859_1);
        assertTrue(printed(printer, screen).contains("\u001d(k" + (char) (payload.length() + 3) + "\u00001P0" + payload + "\u001d(k"));
    }

    @Test
    public void printerOffIsShownNotReportedAsPrinted() throws Exception {
        freshPrinter().close();
        Statis.PrinterBluetoothSocket = null;
        Statis.PrinterBluetoothDevice = null;
        AppCompatActivity bill = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        new PrintingActivity2(bill, MAC, "{'Stavke':[]}", "{'Currency':'EUR'}");
        await(bill::isFinishing);
        assertEquals("Printing Failed. Please check the printer.", ShadowToast.getTextOfLatestToast());

        AppCompatActivity receipt = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        new PrintingActivity(receipt, MAC, "{'Stavke':[]}", "{'Currency':'EUR'}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(receipt::isFinishing);
        assertEquals("Printer nije spojen!", ShadowToast.getTextOfLatestToast());
    }
}
