/*
 * Prints a receipt on a Bluetooth printer from two JSON strings: head holds Currency, the Total
 * label, TotalParam and up to 30 HeadN and FootN lines, and json holds the Stavke item array. The
 * constructor runs doPrint on a new thread and finishes the calling activity at once, so printing
 * goes on after the screen closes. doPrint takes its streams from the shared
 * Statis.PrinterBluetoothSocket and falls back to reconnect, which rebuilds that socket through
 * openBluetoothPrinter. printData2 then sends the header, item table, total and footer in that
 * order, through escPos.u or processLine, where marker lines switch print modes.
 */
package com.pelrozo.android;

import android.bluetooth.BluetoothAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrozo.android.backend.Statis;

import h0.a_2;

import i0.b_2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrintingActivity2_EscCoffee {
    private AppCompatActivity activity;
    private String mac, json, head;
    private OutputStream outputStream;
    private InputStream inputStream;
    private a_2 escPos;
    /**
     * Counts reconnect attempts over this object's whole print run and is never reset, so at most
     * six attempts happen in total.
     */
    private int reconnectCount = 0;
    /**
     * Set by a "<QR>" footer line and cleared by the next footer line of any other kind, so it
     * covers only one following line.
     */
    private boolean timeToQr = false;

    public PrintingActivity2_EscCoffee(AppCompatActivity activity, String selPrinter, String json, String head) {
        this.activity = activity;
        mac = selPrinter;
        this.head = head;
        this.json = json;
        // The thread holds its own reference to this object, so finishing the activity right after
        // start does not stop the print.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                doPrint();
            }
        });
        t.start();
        activity.finish();
    }

    /**
     * Pads text to size with withChar: 'l' prepends all the padding so the text ends flush right,
     * 'r' appends it, and 'c' prepends only half, rounded down, and adds nothing after. Text
     * already at or over size, or any other alignType, comes back unchanged. Example:
     * align("Cijena", 9, 'l', ' ') gives three spaces followed by "Cijena".
     */
    private String align(String text, int size, char alignType, char withChar) {
        int needed = size - text.length();
        if (needed > 0) {
            if (alignType == 'c') {
                int nedeed2 = needed / 2;
                for (int k = 1; k <= nedeed2; k++) {
                    text = withChar + text;
                }
            } else if (alignType == 'l') {
                for (int k = 1; k <= needed; k++) {
                    text = withChar + text;
                }
            } else if (alignType == 'r') {
                for (int k = 1; k <= needed; k++) {
                    text = text + withChar;
                }
            }
        }
        return text;
    }

    /**
     * If getting the streams fails, reconnect tries a fresh socket; the newline written next tests
     * the link and also triggers reconnect on failure. printData2 runs in every case, even when no
     * reconnect succeeded.
     */
    private void doPrint() {
        try {
            outputStream = Statis.PrinterBluetoothSocket.getOutputStream();
            inputStream = Statis.PrinterBluetoothSocket.getInputStream();
            escPos = new a_2(outputStream);
        } catch (Exception ex1) {
            ex1.printStackTrace();
            reconnect();
        }
        try {
            outputStream.write("\n".getBytes("ASCII"));
        } catch (Exception ex1) {
            ex1.printStackTrace();
            reconnect();
        }
        printData2();
    }

    /**
     * Closes any earlier shared socket before replacing it, opens an RFCOMM socket to the fixed
     * service UUID, and rebinds both streams and escPos to it so later writes use the new link.
     * Needs Statis.PrinterBluetoothDevice set first, as reconnect does; errors are logged and
     * rethrown to the caller.
     */
    private void openBluetoothPrinter() throws IOException {
        try {
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            if (Statis.PrinterBluetoothSocket != null) Statis.PrinterBluetoothSocket.close();
            Statis.PrinterBluetoothSocket = Statis.PrinterBluetoothDevice.createRfcommSocketToServiceRecord(uuid);
            Statis.PrinterBluetoothSocket.connect();
            outputStream = Statis.PrinterBluetoothSocket.getOutputStream();
            inputStream = Statis.PrinterBluetoothSocket.getInputStream();
            escPos = new a_2(outputStream);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * A line that exactly matches a marker (case-insensitive) sends the 3-byte style command
     * instead of text. Any other line goes out through FixLetters as ASCII plus CRLF, so other
     * non-ASCII characters become '?'. Every call then waits 100 ms.
     */
    private void processLine(String line) throws IOException, InterruptedException {
        // Each variant starts from ESC ! with mode byte 0 and ORs in one bit; since NORMAL[2] is 0
        // the result is that bit alone, and DOUBLE_BOTH is 0x10 | 0x20 = 0x30.
        byte[] NORMAL = new byte[]{0x1B, 0X21, 0X00};

        byte[] GS_BALC32_B = new byte[]{0x1B, 0X21, 0X00};
        GS_BALC32_B[2] = (byte) (NORMAL[2] | 0x8);

        byte[] DOUBLE_HEIGHT = new byte[]{0x1B, 0X21, 0X00};
        DOUBLE_HEIGHT[2] = (byte) (NORMAL[2] | 0x10);

        byte[] DOUBLE_WIDTH = new byte[]{0x1B, 0X21, 0X00};
        DOUBLE_WIDTH[2] = (byte) (NORMAL[2] | 0x20);

        byte[] DOUBLE_BOTH = new byte[]{0x1B, 0X21, 0X00};
        DOUBLE_BOTH[2] = (byte) (NORMAL[2] | 0x30);

        byte[] FONT_SMALL = new byte[]{0x1B, 0X21, 0X00};
        FONT_SMALL[2] = (byte) (NORMAL[2] | 1);


        System.out.println(line);
        // Markers count only as whole lines, so "$B$ Total" is not a marker and is written out as
        // text.
        if (line.equalsIgnoreCase("$B$")) {
            System.out.println("INI $B$");
            outputStream.write(GS_BALC32_B);
            outputStream.flush();
        } else if (line.equalsIgnoreCase("$S$")) {
            System.out.println("INI $S$");
            outputStream.write(FONT_SMALL);
            outputStream.flush();
        } else if (line.equalsIgnoreCase("$H$")) {
            System.out.println("INI $H$");
            outputStream.write(DOUBLE_HEIGHT);
            outputStream.flush();
        } else if (line.equalsIgnoreCase("$W$")) {
            System.out.println("INI $W$");
            outputStream.write(DOUBLE_WIDTH);
            outputStream.flush();
        } else if (line.equalsIgnoreCase("$CLR$")) {
            System.out.println("INI $CLR$");
            outputStream.write(NORMAL);
            outputStream.flush();
        } else if (line.equalsIgnoreCase("$DW$")) {
            System.out.println("INI $DW$");
            outputStream.write(DOUBLE_BOTH);
            outputStream.flush();
        } else {
            outputStream.write(FixLetters(line).getBytes("ASCII"));
            outputStream.write("\r\n".getBytes("ASCII"));
            outputStream.flush();
        }
        Thread.sleep(100);
    }

    /**
     * Replaces the ten listed accented letters, upper and lower case, with their plain base
     * letters, so the ASCII encoding used for output keeps them readable.
     */
    private String FixLetters(String str) {
        str = str.replace('Č', 'C');
        str = str.replace('č', 'c');
        str = str.replace('Ž', 'Z');
        str = str.replace('ž', 'z');
        str = str.replace('Đ', 'D');
        str = str.replace('đ', 'd');
        str = str.replace('Ć', 'C');
        str = str.replace('ć', 'c');
        str = str.replace('Š', 'S');
        str = str.replace('š', 's');
        return str;
    }

    private void printData2() {
        JSONObject object = null;
        String currency = "";
        // Label for the total line, used unless head has a Total key.
        String total = "UKUPNO:";
        String totalparam = "";

        // Records that a TotalParam style was sent, so the print mode is reset with $CLR$ after
        // the total line.
        boolean parama = false;
        // a missing Currency skips the header lines
        try {
            object = new JSONObject(head);
            currency = object.getString("Currency");
            if (object.has("Total")) {
                total = object.getString("Total");
            }
            // Head1 to Head30 are visited in number order and missing keys are skipped; "<empty>"
            // in any case sends a bare newline, while an empty string sends nothing.
            for (int i = 1; i <= 30; i++) {
                if (object.has("Head" + i)) {
                    String line = object.getString("Head" + i);
                    if (line.equalsIgnoreCase("<empty>")) {
                        try {
                            escPos.u("\n");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    } else {
                        if (line.length() > 0) {
                            try {
                                // Splitting on '$' gives more than one part only when a '$' has
                                // text after it: "$B$" gives "" and "B" and goes to processLine,
                                // while "Price 5$" gives one part and is sent as plain text with a
                                // newline.
                                String[] spl = line.split("\\$");
                                if (spl.length > 1) {
                                    processLine(line);
                                } else {
                                    escPos.u(FixLetters(line) + "\n");
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String bills = "";
        bills += ""
                + "--------------------------------" + "\n";
        // The widths 14 + 9 + 9 fill the same 32 characters as the dashed rules, and the item rows
        // reuse them.
        bills += align("Naziv/Kolicina", 14, 'l', ' ')
                + align("Cijena", 9, 'l', ' ')
                + align("Iznos", 9, 'l', ' ') + "\n";
        bills += "--------------------------------" + "\n";
        try {
            JSONObject urr;
            urr = new JSONObject(json);
            JSONArray jArray = urr.getJSONArray("Stavke");
            int y = jArray.length();
            double total_price = 0;
            for (int j = 0; j < y; j++) {
                urr = jArray.getJSONObject(j);
                String naziItema = urr.getString("Naziv");
                int artsifra = urr.getInt("ArtSifra");
                double kolicina = urr.getDouble("Kolicina");
                double price = urr.getDouble("Cijena");
                double total2 = kolicina * price;
                // The sum includes every item, even those with codes 9000 and up that are left out
                // of the printed list below.
                total_price += total2;

                // Formats follow the device locale, so the decimal separator may be a comma;
                // "%(,.2f" also groups thousands and puts negatives in parentheses, e.g. -3.5
                // becomes "(3.50)".
                String skolicina = String.format(Locale.getDefault(), "%.2f", kolicina);
                String sprice = String.format(Locale.getDefault(), "%(,.2f", price);
                String stotal = String.format(Locale.getDefault(), "%(,.2f", total2);

                skolicina = skolicina + "X";

                // codes from 9000 up are not printed as items
                if (artsifra < 9000) {
                    // Names longer than 32 characters are cut so each name takes one line.
                    bills += leftStr(FixLetters(naziItema), 32);
                    bills += "\n";
                    // Example: Kolicina 2 and Cijena 1.5 give "2.00X" plus nine spaces (14 wide),
                    // then five spaces and "1.50", then five spaces and "3.00", 32 characters in
                    // all; longer values are not cut.
                    bills += align(skolicina, 14, 'r', ' ') + align(sprice, 9, 'l', ' ') + align(stotal, 9, 'l', ' ') + "\n";
                }
            }
            String stotal = String.format(Locale.getDefault(), "%(,.2f", total_price);
            // Example: label "UKUPNO:", sum 12.5 and currency "EUR" give "UKUPNO: 12.50 EUR",
            // which align then pads on the left to 32 characters.
            total += " " + stotal + " " + currency;

            String bot = "";
            bot += bills + "================================" + "\n";
            try {
                escPos.u(bot);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // A non-empty TotalParam goes to processLine just before the total line, so a marker
            // such as $DW$ applies to the total until the $CLR$ that follows it.
            if (object.has("TotalParam")) {
                if (object.getString("TotalParam").length() > 0) {
                    totalparam = object.getString("TotalParam");
                    parama = true;
                    try {

                        processLine(totalparam);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            }

            escPos.u(align(total, 32, 'l', ' ') + "\n");
            if (parama == true) {
                processLine("$CLR$");
            }
        } catch (Exception ee) {

            ee.printStackTrace();
        }
        // Foot1 to Foot30 follow the header rules plus "<QR>". If head did not parse, object is
        // null, the first has call throws and the catch ends the loop; an exception from escPos.k
        // also stops all remaining footer lines, while text and marker errors are caught inside
        // and skipped.
        for (int i = 1; i <= 30; i++) {
            try {
                if (object.has("Foot" + i)) {
                    String line = object.getString("Foot" + i);
                    if (line.equalsIgnoreCase("<empty>")) {
                        timeToQr = false;
                        try {
                            escPos.u("\n");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (line.equalsIgnoreCase("<QR>")) {
                        // the next footer line is printed as a QR code
                        timeToQr = true;
                        System.out.println("QR JADI TRUE");
                    } else {
                        // Any line after "<QR>", even one containing '$', goes to escPos.k with
                        // Center, size 8 and QR_ECLEVEL_L instead of being sent as text.
                        if (timeToQr == true) {
                            System.out.println("QR TRUE NIH");
                            timeToQr = false;
                            b_2 kod = new b_2();
                            kod.b(h0.b_2.Center);
                            kod.c(8);
                            kod.a(b_2.a_2.QR_ECLEVEL_L);
                            escPos.k(kod, line);
                        } else {
                            timeToQr = false;
                            if (line.length() > 0) {
                                try {
                                    String[] spl = line.split("\\$");
                                    if (spl.length > 1) {
                                        processLine(line);
                                    } else {
                                        escPos.u(FixLetters(line) + "\n");
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                break;
            }
        }
    }

    /**
     * Returns at most the first lg characters; a null string stays null and a shorter one comes
     * back unchanged.
     */
    private String leftStr(String s, int lg) {
        if (s != null) {
            s = (lg > s.length()) ? s : s.substring(0, lg);
        }
        return s;
    }

    /**
     * Rebuilds the shared adapter and the device from mac, cancels discovery and opens a new
     * socket, with each step logging its own failure and moving on. A failed open calls reconnect
     * again, so attempts repeat until one succeeds or reconnectCount passes 5.
     */
    private void reconnect() {
        if (reconnectCount <= 5) {
            reconnectCount++;
            try {
                Statis.PrinterBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                Statis.PrinterBluetoothDevice = Statis.PrinterBluetoothAdapter.getRemoteDevice(mac);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                Statis.PrinterBluetoothAdapter.cancelDiscovery();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                openBluetoothPrinter();
            } catch (Exception ex) {
                reconnect();
                ex.printStackTrace();
            }
        }

    }
}
