/*
 * Prints a receipt over a Bluetooth socket already stored in Statis, from a header JSON string and
 * an items JSON string, on a worker thread that the constructor starts. doPrint takes the streams
 * from that socket and writes a newline; if either step throws, reconnect rebuilds the adapter,
 * device and socket within a fixed number of attempts. printData2 then writes header lines, the
 * item table with its total, and footer lines, where a footer <QR> marker suppresses the lines
 * after it. Unlike PrintingActivity, this class shows no toast and never closes the socket, and
 * its processLine neither flushes nor pauses.
 */
package com.pelrozo.android;

import android.bluetooth.BluetoothAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrozo.android.backend.Statis;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrintingActivity2Backup {
    private AppCompatActivity activity;
    private String mac;
    private String json;
    private String head;

    private OutputStream outputStream;
    private InputStream inputStream;
    /**
     * Counts reconnect attempts over the whole life of the object and is never reset, so both
     * reconnect calls in doPrint share one budget of six attempts.
     */
    private int reconnectCount=0;


    /**
     * Set when a footer value is <QR>. While it is set, later footer values other than <empty> are
     * skipped, and an <empty> value clears it.
     */
    private boolean timeToQr=false;


    /**
     * Same mapping as in PrintingActivity: ten letters with diacritics become plain letters before
     * ASCII encoding, which would otherwise turn them into '?'.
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
     * Starts the print thread and finishes the activity at once, without waiting; the thread never
     * uses activity.
     */
    public PrintingActivity2Backup(AppCompatActivity activity, String mac, String json, String head) {
        this.activity = activity;
        this.mac = mac;
        this.head = head;
        this.json = json;
        new Thread(new Runnable() {
            @Override
            public void run() {
                doPrint();
            }
        }).start();
        activity.finish();
    }

    /**
     * Pads to maxCount: 'l' puts the gap before the text, 'r' after it, and 'c' only half of it,
     * rounded down, before. Longer text and unknown modes are returned as is. For example,
     * align("UKUPNO: 10.00 EUR", 32, 'l', ' ') adds 15 spaces in front.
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
     * Relies on Statis.PrinterBluetoothSocket having been opened elsewhere. printData2 then runs
     * with whatever streams the fields hold after any reconnect.
     */
    private void doPrint() {
        try {
            outputStream = Statis.PrinterBluetoothSocket.getOutputStream();
            inputStream = Statis.PrinterBluetoothSocket.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
            reconnect();
        }

        try {
            // A write that throws here sends control to reconnect before printing starts.
            outputStream.write("\n".getBytes("ASCII"));
        } catch (Exception e) {
            e.printStackTrace();
            reconnect();
        }
        printData2();
    }

    /**
     * Cuts s to its first l characters; null and shorter strings are returned unchanged.
     */
    private String leftStr(String s ,int l) {
        if(s==null) return null;
        if(l>s.length()) return s;
        return s.substring(0,l);
    }
    private void openBluetoothPrinter() throws IOException {
        try {
            //Standard uuid from string //
            UUID uuidSting = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            // Any socket still in Statis is closed before a new one replaces it, so a retry does
            // not leave the earlier connection open.
            if (Statis.PrinterBluetoothSocket != null) Statis.PrinterBluetoothSocket.close();
            // Uses the well-known Serial Port Profile UUID. connect blocks until the printer
            // accepts or the attempt fails, and the exception is rethrown to reconnect.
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
     * Sends the same header, item table and total as PrintingActivity, but through this class's
     * processLine. Each section catches its own exceptions.
     */
    private void printData2() {
        String line = "";
        String ValConcat = "UKUPNO:";
        String Valuta = "";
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
                // Head keys 1 to 30 in order. <empty> gives a blank line and an empty value gives
                // nothing. A value with $ in it, such as "$W$", goes to processLine, and other
                // text is printed with "\n".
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
                    // iznos is computed here, so quantity 1.5 at price 2.40 gives 3.60, and it is
                    // added to total even when the item is hidden below.
                    double iznos = kolicina * cijena;
                    total += iznos;

                    String strKolicina = String.format(Locale.getDefault(),"%.2f", kolicina)+"X";
                    String strCijena = String.format(Locale.getDefault(),"%(,.2f", cijena);
                    String strIznos = String.format(Locale.getDefault(),"%(,.2f", iznos);

                    // Item codes of 9000 and above are left off the printout but stay in the
                    // total.
                    if (ArtSifra < 9000) {
                        line += leftStr(FixLetters(naziv), 32) + "\n";

                        line += align(strKolicina, 14, 'r', ' ') + align(strCijena, 9, 'l', ' ') + align(strIznos, 9, 'l', ' ') + "\n";
                    }
                }

    //TOTAL

                String totalLine = ValConcat+" "+String.format(Locale.getDefault(),"%(,.2f", total) + " "+Valuta;

                line += "================================\n";

                try {
                    outputStream.write(line.getBytes("ASCII"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

    //TOTAL PARAM

                boolean doClr=false;
                // A non-empty TotalParam is sent before the total, and doClr makes a $CLR$ reset
                // follow the total; with no TotalParam, no reset is sent.
                if(jsonObjHead.has("TotalParam") && jsonObjHead.getString("TotalParam").length()>0) {
                    try {
                        processLine(jsonObjHead.getString("TotalParam"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    doClr=true;
                }

                // The total is right-aligned in 32 columns.
                outputStream.write((align(totalLine,32,'l',' ') + "\n").getBytes("ASCII"));
                if(doClr) processLine("$CLR$"); //Ako nije bilo parametara ne treba ni CLR
            } catch (Exception e) {
                e.printStackTrace();
            }

    //FOOT
        try {
            // Footer keys Foot1 to Foot30 in order. A <QR> value is not printed: it sets timeToQr,
            // and later values other than <empty> are skipped. For example, Foot1 "A", Foot2
            // "<QR>", Foot3 "abc", Foot4 "<empty>" and Foot5 "x" print A, a blank line and x.
            for (int i = 1; i <= 30; i++) {
                if (jsonObjHead.has("Foot" + i)) {
                    String s = jsonObjHead.getString("Foot" + i);
                    if(!s.equalsIgnoreCase("<empty>")) {
                        if(s.equalsIgnoreCase("<QR>")) {
                            timeToQr = true;
                            System.out.println("QR JADI TRUE");
                        } else {
                            if (timeToQr) {
                                System.out.println("QR TRUE NIH");
                            }
                            else {
                                timeToQr = false;
                                if (s.length() > 0) {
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
                            }
                        }

                    } else {
                        timeToQr = false;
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
     * Writes one mode command for a whole tag, ignoring case, and otherwise writes the value as
     * text. Each command is 0x1B '!' and a mode byte built from fs, which is 0: $B$ sends 8, $H$
     * 0x10, $W$ 0x20, $DW$ 0x30, $S$ 1 and $CLR$ 0.
     */
    private void processLine(String ESmetka) throws IOException {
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
        if (ESmetka.equalsIgnoreCase("$B$")) {
            System.out.println("INI $B$");
            this.outputStream.write(FontBold);
        } else if (ESmetka.equalsIgnoreCase("$S$")) {
            System.out.println("INI $S$");
            this.outputStream.write(FontSmall);
        } else if (ESmetka.equalsIgnoreCase("$H$")) {
            System.out.println("INI $H$");
            this.outputStream.write(FontHW);
        } else if (ESmetka.equalsIgnoreCase("$W$")) {
            System.out.println("INI $W$");
            this.outputStream.write(FontW);
        } else if (ESmetka.equalsIgnoreCase("$CLR$")) {
            System.out.println("INI $CLR$");
            this.outputStream.write(FontNormal);
        } else if (ESmetka.equalsIgnoreCase("$DW$")) {
            System.out.println("INI $DW$");
            this.outputStream.write(FontDW);
        } else {
            // The tag text itself is written with the letter mapping, with no CRLF after it.
            this.outputStream.write(FixLetters(ESmetka).getBytes("ASCII"));
        }
    }

    /**
     * Repeats the full connect sequence while reconnectCount is 5 or less, so at most six attempts
     * run over the object's life. A failed connect calls reconnect again at once, with no pause,
     * and each failure's stack trace prints only after the deeper attempts return.
     */
    private void reconnect() {
        if(reconnectCount<=5) {
            reconnectCount++;
            try {
                Statis.PrinterBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Uses the adapter from the step above; if that step left it null, this throws and
                // the device keeps its previous value.
                Statis.PrinterBluetoothDevice = Statis.PrinterBluetoothAdapter.getRemoteDevice(mac);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Statis.PrinterBluetoothAdapter.cancelDiscovery();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                openBluetoothPrinter();
            } catch (Exception e) {
                reconnect();
                e.printStackTrace();
            }
        }
    }

}
