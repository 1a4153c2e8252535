/*
 * Prints a receipt to a Bluetooth printer chosen by MAC address, built from a header JSON string
 * and an items JSON string. The four-argument constructor stores its inputs and, about one second
 * later, runs doJob on a worker thread. doJob rebuilds the shared Statis adapter, device and
 * socket, connects through openBluetoothPrinter, then calls printData2 and disconnectBT, and ends
 * with a toast and finish() on the UI thread. printData2 writes header lines, an item table with
 * its total, and footer lines to the outputStream field that openBluetoothPrinter set, so it can
 * only print after a successful connect. processLine turns dollar-delimited tags into printer mode
 * commands.
 */
package com.pelrozo.android;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrozo.android.backend.Statis;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrintingActivity {
    private AppCompatActivity activity;
    /**
     * Bluetooth hardware address passed to getRemoteDevice in doJob.
     */
    private String mac;
    /**
     * Items document; printData2 expects a Stavke array whose entries carry Naziv, ArtSifra,
     * Kolicina and Cijena.
     */
    private String json;
    /**
     * Header document that printData2 reads for Currency, an optional Total, Head1 to Head30,
     * TotalParam and Foot1 to Foot30.
     */
    private String head;
    /**
     * Set by openBluetoothPrinter from the connected socket and closed by disconnectBT; every
     * write in printData2 and processLine goes through it.
     */
    private OutputStream outputStream;
    private InputStream inputStream;

    /**
     * Leaves every field null and schedules no print job.
     */
    public PrintingActivity() {}

    /**
     * Maps ten Croatian letters with diacritics to plain letters, because the later
     * getBytes("ASCII") turns any non-ASCII character into '?'. Other non-ASCII characters still
     * come out as '?'.
     */
    private String FixLetters(String S) {
        S = S.replace('Č','C');
        S = S.replace('č','c');
        S = S.replace('Ž','Z');
        S = S.replace('ž','z');
        S = S.replace('Đ','D');
        S = S.replace('đ','d');
        S = S.replace('Ć','C');
        S = S.replace('ć','c');
        S = S.replace('Š','S');
        S = S.replace('š','s');
        return S;
    }

    /**
     * Pads in to maxCount characters with padder. 'l' puts all the padding before the text and 'r'
     * puts it after. 'c' puts only half of it, rounded down, before the text and none after. For
     * example, align("Cijena", 9, 'l', ' ') gives three spaces and then Cijena, while
     * align("abcd", 9, 'c', ' ') gives two spaces and abcd, only six wide. Text at least maxCount
     * long, or any other mod, comes back unchanged, so nothing is cut.
     */
    private String align(String in, int maxCount, char mod, char padder) {
        String tmp= in;
        int broj=(maxCount-in.length());
        if(broj>0) {
            switch (mod){
                case 'c':
                    for(int i=1;i<= (broj)/2;i++)
                        tmp=padder+tmp;
                    break;
                case 'l':
                    for(int i=1;i<= (broj);i++)
                        tmp=padder+tmp;
                    break;
                case 'r':
                    for(int i=1;i<= (broj);i++)
                        tmp=tmp+padder;
                    break;
            }
        }
        return tmp;
    }

    /**
     * Each step has its own try, so a failure in one step still lets the later ones run, except a
     * failed connect, which is shown instead of printing. The toast and finish() run on the UI
     * thread.
     */
    private void doJob() {
        try {
            // Closes any socket left from an earlier job before the shared fields are replaced; if
            // none was set yet, the exception is only logged.
            Statis.PrinterBluetoothSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Statis.PrinterBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // If the adapter is null or mac is not a valid address, this step throws and the
            // device field keeps its previous value for the connect below.
            Statis.PrinterBluetoothDevice = Statis.PrinterBluetoothAdapter.getRemoteDevice(mac);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Discovery is cancelled before connecting, because an ongoing discovery slows a
            // Bluetooth connection.
            Statis.PrinterBluetoothAdapter.cancelDiscovery();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Only this step ends the job early: without a connected socket, outputStream has
            // nothing to write to.
            openBluetoothPrinter();
        } catch (Exception e) {
            e.printStackTrace();
            disconnectBT();
            activity.runOnUiThread(() -> {
                Toast.makeText(activity, "Printer nije spojen!", Toast.LENGTH_LONG).show();
                activity.finish();
            });
            return;
        }

        try {
            // Print errors are only logged, and the job still disconnects and shows the success
            // toast below.
            printData2();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            disconnectBT();
        } catch (Exception e) {
            e.printStackTrace();
        }
        activity.runOnUiThread(() -> {
            Toast.makeText(activity,"Račun kreiran", Toast.LENGTH_LONG).show();
            activity.finish();
        });
    }

    /**
     * Returns at most the first l characters of s; null or a shorter string comes back as is. For
     * example, leftStr("abcdef", 4) gives "abcd".
     */
    private String leftStr(String s ,int l) {
        if(s==null) return null;
        if(l>s.length()) return s;
        return s.substring(0,l);
    }
    /**
     * Opens an RFCOMM socket to the Statis device using the well-known Serial Port Profile UUID
     * and connects it. The connect blocks until the printer accepts or the attempt fails. Any
     * failure is logged and rethrown so doJob can stop.
     */
    private void openBluetoothPrinter() throws IOException {
        try {
            //Standard uuid from string //
            UUID uuidSting = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            Statis.PrinterBluetoothSocket = Statis.PrinterBluetoothDevice.createRfcommSocketToServiceRecord(uuidSting);
            Statis.PrinterBluetoothSocket.connect();
            outputStream = Statis.PrinterBluetoothSocket.getOutputStream();
            inputStream = Statis.PrinterBluetoothSocket.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Each of the four sections (header, item table, total and footer) has its own try, so a
     * failure in one still lets the next ones run. Every string goes out through
     * getBytes("ASCII").
     */
    private void printData2() {
        String line = "";
        // Label printed before the total; the header's Total value replaces it when present.
        String ValConcat = "UKUPNO:";
        String Valuta = "";
        // Thirty-two dashes; the table columns, 14 + 9 + 9, also add up to 32 characters, the line
        // width this layout assumes.
        String lineL = "--------------------------------\n";
        double total = 0;

    //HEAD

        JSONObject jsonObjHead = null;
        try {
            jsonObjHead = new JSONObject(head);
            Valuta = jsonObjHead.getString("Currency");
            if (jsonObjHead.has("Total")) {
                ValConcat = jsonObjHead.getString("Total");
            }
                // Head1 to Head30 are read in order, and missing keys are skipped. A value equal
                // to <empty>, ignoring case, prints a blank line, and an empty string prints
                // nothing. A value that splits into more than one piece on $ goes to processLine:
                // "$B$" splits into "" and "B", but "abc$" gives only "abc" and is printed as text
                // with "\n".
                for (int i = 1; i <= 30; i++) {
                    if (jsonObjHead.has("Head" + i)) {
                        String s = jsonObjHead.getString("Head" + i);
                        if(!s.equalsIgnoreCase("<empty>")) {
                            if(s.length()>0) {
                                try {
                                    String[] kom = s.split("\\$");
                                    if (kom.length > 1) {
                                        processLine(s);
                                    } else {
                                        s = FixLetters(s); //Prebaci čćž u cz i sl.
                                        outputStream.write((s + "\n").getBytes("ASCII"));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            try {
                                outputStream.write(("\n").getBytes("ASCII"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }

        } catch (Exception e) {
            e.printStackTrace();
        }

    //ARTICLES

            line += "" + lineL;
            // Naziv/Kolicina is exactly 14 characters, so it gets no padding; Cijena and Iznos are
            // each right-aligned in 9 columns.
            line += align("Naziv/Kolicina", 14, 'l', ' ') + align("Cijena", 9, 'l', ' ') + align("Iznos", 9, 'l', ' ') + "\n";
            line += lineL;

            JSONObject jsonObj = null;
            try {
                jsonObj = new JSONObject(json);
                JSONArray MyArray = jsonObj.getJSONArray("Stavke");
                for (int i = 0; i < MyArray.length(); i++) {

                    JSONObject obj = MyArray.getJSONObject(i);
                    String naziv = obj.getString("Naziv");
                    int ArtSifra = obj.getInt("ArtSifra");
                    double kolicina = obj.getDouble("Kolicina");
                    double cijena = obj.getDouble("Cijena");
                    // The line amount and the running total come from quantity times price, not
                    // from the JSON.
                    double iznos = kolicina * cijena;
                    total += iznos;

                    // Formats use the device's default locale, so the decimal and grouping marks
                    // vary. %( puts a negative value in parentheses, so -1234.5 becomes (1,234.50)
                    // in an English locale.
                    String strKolicina = String.format(Locale.getDefault(), "%.2f", kolicina)+"X";
                    String strCijena = String.format(Locale.getDefault(), "%(,.2f", cijena);
                    String strIznos = String.format(Locale.getDefault(), "%(,.2f", iznos);

                    // Items with ArtSifra 9000 or more still count toward total but are not
                    // printed.
                    if (ArtSifra < 9000) {
                        // Names are cut to 32 characters after the letter mapping. Quantity, price
                        // and amount go on the next line.
                        line += leftStr(FixLetters(naziv), 32) + "\n";

                        // Quantity is padded on its right to 14 columns, so "2.00X" is followed by
                        // nine spaces.
                        line += align(strKolicina, 14, 'r', ' ') + align(strCijena, 9, 'l', ' ') + align(strIznos, 9, 'l', ' ') + "\n";
                    }
                }

    //TOTAL

                String totalLine = ValConcat+" "+String.format(Locale.getDefault(),"%(,.2f", total) + " "+Valuta;

                line += "================================\n";

                try {
                    // The whole table goes out in one write, after all items are formatted.
                    outputStream.write(line.getBytes("ASCII"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

    //TOTAL PARAM

                boolean doClr=false;
                // A non-empty TotalParam goes through processLine before the total line, and doClr
                // then sends a $CLR$ reset after it. Without TotalParam, no reset is sent.
                if(jsonObjHead.has("TotalParam") && jsonObjHead.getString("TotalParam").length()>0) {
                    try {
                        processLine(jsonObjHead.getString("TotalParam"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    doClr=true;
                }

                // The total is right-aligned in 32 columns; a longer line is sent whole.
                outputStream.write((align(totalLine,32,'l',' ') + "\n").getBytes("ASCII"));
                if(doClr) processLine("$CLR$"); //Ako nije bilo parametara ne treba ni CLR
            } catch (Exception e) {
                e.printStackTrace();
            }

    //FOOT

        try {
            // Footer keys Foot1 to Foot30 follow the same rules as the header lines.
            for (int i = 1; i <= 30; i++) {
                if (jsonObjHead.has("Foot" + i)) {
                    String s = jsonObjHead.getString("Foot" + i);
                    if(!s.equalsIgnoreCase("<empty>")) {
                        if(s.length()>0) {
                            try {
                                String[] kom = s.split("\\$");
                                if (kom.length > 1) {
                                    processLine(s);
                                } else {
                                    s = FixLetters(s); //Prebaci čćž u cz i sl.
                                    outputStream.write((s + "\n").getBytes("ASCII"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        try {
                            outputStream.write(("\n").getBytes("ASCII"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a style command or a text line, then waits 100 ms after each one. The arrays are
     * rebuilt on every call, so the OR-ed third byte never carries over between calls.
     */
    private void processLine(String ESmetka) throws IOException, InterruptedException {
        // Each array is the escape sequence 0x1B '!' followed by a mode byte. Since fs is 0, the
        // mode bytes come out as 8, 0x10, 0x20, 0x30 and 1, and FontNormal sends 0.
        final byte[] FontNormal = new byte[] { 0x1B, '!', 0 };
        final byte[] FontBold = new byte[] { 0x1B, '!', 0 };
        final byte[] FontHW = new byte[] { 0x1B, '!', 0 };
        final byte[] FontW = new byte[] { 0x1B, '!', 0 };
        final byte[] FontDW = new byte[] { 0x1B, '!', 0 };
        final byte[] FontSmall = new byte[] { 0x1B, '!', 0 };
        byte fs = FontNormal[2];
        FontBold[2] = ((byte)(fs | 8));
        FontHW[2] = ((byte)(fs | 0x10));
        FontW[2] = ((byte)(fs | 0x20));
        FontDW[2] = ((byte)(fs | 0x30));
        FontSmall[2] = ((byte)(fs | 1));
        System.out.println(ESmetka);
        // Only a whole tag, ignoring case, selects a mode: "$b$" matches, but "$B$ text" is
        // printed as text followed by a CRLF.
        if (ESmetka.equalsIgnoreCase("$B$")) {
            System.out.println("INI $B$");
            this.outputStream.write(FontBold);
            this.outputStream.flush();
        } else if (ESmetka.equalsIgnoreCase("$S$")) {
            System.out.println("INI $S$");
            this.outputStream.write(FontSmall);
            this.outputStream.flush();
        } else if (ESmetka.equalsIgnoreCase("$H$")) {
            System.out.println("INI $H$");
            this.outputStream.write(FontHW);
            this.outputStream.flush();
        } else if (ESmetka.equalsIgnoreCase("$W$")) {
            System.out.println("INI $W$");
            this.outputStream.write(FontW);
            this.outputStream.flush();
        } else if (ESmetka.equalsIgnoreCase("$CLR$")) {
            System.out.println("INI $CLR$");
            this.outputStream.write(FontNormal);
            this.outputStream.flush();
        } else if (ESmetka.equalsIgnoreCase("$DW$")) {
            System.out.println("INI $DW$");
            this.outputStream.write(FontDW);
            this.outputStream.flush();
        } else {
            this.outputStream.write(FixLetters(ESmetka).getBytes("ASCII"));
            this.outputStream.write("\r\n".getBytes("ASCII"));
            this.outputStream.flush();
        }
        Thread.sleep(100);
    }

     /**
      * Streams are closed before the socket. An exception in a stream close skips the other
      * stream, but the socket is still closed.
      */
     void disconnectBT() {
        try {
            outputStream.close();
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Statis.PrinterBluetoothSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The fields are set before the job is posted, and doJob reads them on the worker thread. The
     * Handler takes the calling thread's looper, so this constructor must be called on a thread
     * that has one, such as the main thread.
     */
    public PrintingActivity(AppCompatActivity activity, String mac, String json, String head) {
        this.activity = activity;
        this.mac = mac;
        this.head = head;
        this.json = json;
        // A Handler built without arguments uses the current thread's looper, so about one second
        // later doJob starts on a new thread, because connect, writes and pauses block.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(() -> doJob()).start();
            }
        }, 1000);
    }
}
