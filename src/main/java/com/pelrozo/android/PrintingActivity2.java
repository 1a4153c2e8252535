/*
 * Prints a receipt on a Bluetooth printer. It builds ESC/POS bytes for the header lines, the item
 * table, the total, the footer and an optional QR code. The constructor starts a worker thread
 * that runs doPrint and then finishes the activity on the UI thread. doPrint reuses the socket
 * held in Statis or opens a new one, falling back to reconnect; printData2 then assembles the
 * whole receipt in one buffer and printWithRetry sends it, reconnecting once if the send fails.
 * The device and socket in Statis are shared by every instance, so lastPrint decides which print
 * may close the socket after its delay.
 */
package com.pelrozo.android;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrozo.android.backend.Statis;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Not an activity itself: it borrows the given activity for the dialog, toasts and finish, keeps
 * per-print state in its fields, and leaves the connection in Statis.
 */
public class PrintingActivity2 {
    private AppCompatActivity activity;
    /**
     * Address used by connectToPrinter_NEW and reconnect; connectToPrinter instead takes the
     * address of the device already stored in Statis.
     */
    private String mac;
    /**
     * Streams of the socket this instance connected or found last. doPrint takes a null
     * outputStream after connecting as failure, and sendToPrinter and disconnectPrinter write
     * through these.
     */
    private OutputStream outputStream;
    private InputStream inputStream;
    /**
     * JSON object giving Currency, Total, TotalParam and the lines Head1..Head30 and
     * Foot1..Foot30.
     */
    private String head;
    /**
     * JSON object whose Stavke array holds the items.
     */
    private String json;
    /**
     * Shared by reconnect and reconnect2, so the limit of six attempts covers both together;
     * nothing resets it.
     */
    private int reconnectCount = 0;
    /**
     * Created, shown and dismissed only inside runnables run on the UI thread.
     */
    private ProgressDialog progressDialog;
    /**
     * Set by a <QR> footer line and cleared by an <empty> line or by the next content line, which
     * becomes the QR payload instead of printed text.
     */
    private boolean timeToQr = false;
    /** The print that started last; only its delayed disconnect closes the shared socket. */
    private static volatile PrintingActivity2 lastPrint;

    /**
     * Returns at once. The activity is finished as soon as doPrint returns, while the delayed
     * disconnect that doPrint scheduled still runs on the main looper about four seconds later.
     */
    public PrintingActivity2(AppCompatActivity activity, String macAddress, String json, String invoiceHead) {
        this.activity = activity;
        this.mac = macAddress;
        this.head = invoiceHead;
        this.json = json;

        new Thread(new Runnable() {
            @Override
            public void run() {
                doPrint();
                activity.runOnUiThread(() -> {
                    activity.finish();
                });
            }
        }).start();
    }
    private void showLoading() {
        // Called from the worker thread, so this posts the runnable; hideLoading posts later to
        // the same queue, which is why its dismissal always runs after the show.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog = new ProgressDialog(PrintingActivity2.this.activity);
                progressDialog.setMessage("Ispis u tijeku...");
                // The user cannot close the dialog; only hideLoading dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        });
    }
    private void hideLoading() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The check makes repeated calls harmless, since doPrint dismisses once right away
                // and again from the delayed runnable.
                if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Runs on the constructor's worker thread, because connect and write block. When the socket is
     * missing, connectToPrinter_NEW connects to mac and printing goes on. When that connect fails
     * or the streams cannot be obtained, this call goes into reconnect, and printing goes on once
     * it has connected; when no attempt connected, the dialog is closed and printData2 is not
     * reached.
     */
    private void doPrint() {
        showLoading();
        // Set before connecting, so a print started later takes over the socket even while this
        // one is still connecting, and this print's delayed disconnect is then skipped.
        lastPrint = this;

        try
        {
            // A socket left by an earlier print is reused without checking that it is connected;
            // sendToPrinter checks that, and printWithRetry reconnects when it finds the socket
            // down.
            if(Statis.PrinterBluetoothSocket == null)
            {
                // connectToPrinter_NEW only catches IOException, so a missing adapter or a
                // malformed mac lands in the catch below, which also calls reconnect.
                if (!connectToPrinter_NEW()) {
                    reconnect();
                }
            }
            else
            {
                outputStream = Statis.PrinterBluetoothSocket.getOutputStream();
                inputStream = Statis.PrinterBluetoothSocket.getInputStream();
            }
        } catch (final Exception e)
        {
            e.printStackTrace();
            reconnect();
        }
        if (outputStream == null)
        {
            hideLoading();
            return;
        }
        // Blocks until sendToPrinter has written and flushed the receipt, or until both sends have
        // failed.
        printData2();


        // A handler on the main looper keeps the delayed close alive after this worker thread and
        // the activity have finished.
        Handler handler = new Handler(Looper.getMainLooper());
        // The socket is closed 4 s later on the main thread, leaving the printer time to receive
        // the data, unless a later print has started on it meanwhile. The dialog is dismissed
        // right away below, and the later hideLoading finds it already gone.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Code to be executed after 4 seconds
                if (lastPrint == PrintingActivity2.this) disconnectPrinter();
                hideLoading();
            }
        }, 4000); // Delay of 4000 milliseconds (4 seconds)




        hideLoading();
    }

    /**
     * Closes this instance's streams, then the shared socket if it is still connected. All steps
     * share one try, so when flush or a stream close throws, the closes after it are skipped.
     */
    private void disconnectPrinter() {
        try {
            outputStream.flush();
            outputStream.close();
            inputStream.close();
            if (Statis.PrinterBluetoothSocket != null && Statis.PrinterBluetoothSocket.isConnected()) {
                Statis.PrinterBluetoothSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each replace swaps one char for one char, so the output keeps the input's length and a later
     * leftStr cut counts the same characters; a null input throws NullPointerException.
     */
    private String FixLetters(String InputText)
    {
        String OutputText = InputText;

        // Croatian letters are mapped to their plain base letters, and both U+00D0 and U+0110
        // become D. Head, foot and item-name text passes through here, and so does processLine's
        // raw output.
        OutputText = OutputText.replace('Č', 'C');
        OutputText = OutputText.replace('č', 'c');
        OutputText = OutputText.replace('Ž', 'Z');
        OutputText = OutputText.replace('ž', 'z');
        OutputText = OutputText.replace('\u00d0', 'D');
        OutputText = OutputText.replace('đ', 'd');
        OutputText = OutputText.replace('Ć', 'C');
        OutputText = OutputText.replace('ć', 'c');
        OutputText = OutputText.replace('Š', 'S');
        OutputText = OutputText.replace('š', 's');

        OutputText = OutputText.replace('Č', 'C');
        OutputText = OutputText.replace('č', 'c');
        OutputText = OutputText.replace('Ž', 'Z');
        OutputText = OutputText.replace('ž', 'z');
        OutputText = OutputText.replace('\u0110', 'D');
        OutputText = OutputText.replace('đ', 'd');
        OutputText = OutputText.replace('Ć', 'C');
        OutputText = OutputText.replace('ć', 'c');
        OutputText = OutputText.replace('Š', 'S');
        OutputText = OutputText.replace('š', 's');

        return OutputText;
    }

    /**
     * Returns at most MaxLeght leading characters, and returns null for null. A string shorter
     * than or equal to the limit comes back whole; a 40-character name with limit 32 keeps its
     * first 32 characters. A negative limit makes substring throw.
     */
    private String leftStr(String InputStr, int MaxLeght)
    {
        String OutputStr = InputStr;
        if(InputStr != null)
        {
            if(MaxLeght > InputStr.length())
            {
                OutputStr = InputStr;
            }
            else
            {
                OutputStr = InputStr.substring(0, MaxLeght);
            }
        }
        return OutputStr;
    }

    /**
     * Pads with filler up to lenght characters, and the letter says where the padding goes: 'l'
     * prepends and so right-justifies, as align("Cijena", 9, 'l', ' ') gives three spaces then
     * Cijena, while 'r' appends. 'c' prepends half the padding, rounded down, and appends none, so
     * "AB" at width 7 becomes two spaces plus AB, four characters. Input at or beyond lenght is
     * returned uncut, and so is input with an unknown letter.
     */
    private String align(String input, int lenght, char align, char filler)
    {
        String aligned="";
        int numAddChars = lenght - input.length();

        if(numAddChars > 0)
        {
            switch (align) {
                case 'c':
                    //Center
                    for (int i = 1; i <= (numAddChars / 2); i++) {
                        input = filler + input;
                    }
                    aligned = input;
                    break;
                case 'l':
                    //Left
                    for (int i = 1; i <= (numAddChars); i++) {
                        input = filler + input;
                    }
                    aligned = input;
                    break;
                case 'r':
                    //Right
                    for (int i = 1; i <= (numAddChars); i++) {
                        input = input + filler;
                    }
                    aligned = input;
                    break;
                default:
                    aligned = input;
                    break;
            }
        }
        else
        {
            return input;
        }
        return aligned;
    }

    /**
     * Returns the QR command bytes, or an empty array when building them throws, so the caller's
     * write then adds nothing.
     */
    private byte[] getQrData(String qrData) {
        try {
            return getBytes2(qrData);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return new byte[0];
        }
    }
    /**
     * Decodes the command bytes with the platform default charset, and returns an empty string
     * when building them throws.
     */
    private String getQrData_old(String qrData) {
        try {
            return new String(getBytes2(qrData));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Writes straight to the socket stream rather than to a receipt buffer; any failure, a null
     * stream included, is only logged.
     */
    private void printQr(String qrData) {
        try {
            outputStream.write(getBytes2(qrData));
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }
    /**
     * Builds one QR sequence: center alignment, then GS ( k functions that set model, module size
     * and error correction, store the payload and print it. The two bytes after each 107 count the
     * bytes that follow, low byte first; the model function has 4, 0 because four bytes follow.
     * Center alignment stays on afterwards, and printData2 restores left alignment.
     */
    public byte[] getBytes2(String qrData){

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        /*  Align  */
        bos.write(27);
        bos.write(97);
        bos.write(49);

        //start
        bos.write(29);
        bos.write(40);
        bos.write(107);

        bos.write(4);
        bos.write(0);

        bos.write(49);
        bos.write(65);
        // write(int) keeps only the low eight bits, so each Statis setting is sent as a single
        // byte.
        bos.write(Statis.Setting_QrModel);
        bos.write(0);

        //module
        bos.write(29);
        bos.write(40);
        bos.write(107);

        bos.write(3);
        bos.write(0);

        bos.write(49);
        bos.write(67);
        bos.write(Statis.Setting_QrSize);

        //errorlevel
        bos.write(29);
        bos.write(40);
        bos.write(107);
        bos.write(3);
        bos.write(0);

        bos.write(49);
        bos.write(69);
        bos.write(Statis.Setting_QrErrCorrection);

        // The store-data length field counts the three bytes 49, 80, 48 plus the payload's UTF-8
        // bytes, split into a low byte and a high byte. For example, a 300-byte payload gives 303,
        // so pL = 47 and pH = 1; "ABC" gives pL = 6 and pH = 0.
        int storeLen = qrData.getBytes(StandardCharsets.UTF_8).length + 3;
        int storePL = storeLen & 0xff;
        // The two-byte field holds at most 65535, which fits payloads of up to 65532 UTF-8 bytes.
        int storePH = (storeLen & 0xff00) >> 8;

        //storedata
        bos.write(29);
        bos.write(40);
        bos.write(107);

        bos.write(storePL);
        bos.write(storePH);

        bos.write(49);
        bos.write(80);
        bos.write(48);

        try
        {
            // Writes exactly the byte count announced in pL and pH, since both come from the same
            // UTF-8 encoding.
            bos.write(qrData.getBytes("UTF-8"), 0, storeLen - 3);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        //print
        bos.write(29);
        bos.write(40);
        bos.write(107);
        bos.write(3);
        bos.write(0);
        bos.write(49);
        bos.write(81);
        bos.write(48);

        return bos.toByteArray();
    }

    /**
     * Attempts run while reconnectCount is 0 to 5, six in all; after that a toast is shown on the
     * UI thread. Each attempt first connects with the device already in Statis, whether or not
     * that works. Then the adapter and device are refreshed from mac, the socket just opened is
     * closed, and openBluetoothPrinter connects afresh, recursing back here on failure.
     */
    private void reconnect()
    {
        if (reconnectCount > 5)
        {
            activity.runOnUiThread(() -> {
                Toast.makeText(activity, "Printing Failed. Please check the printer.", Toast.LENGTH_LONG).show();
            });
            return;
        }
        // The count rises before each attempt, so the recursion from the final catch stops after
        // six attempts and the seventh call shows the toast.
        reconnectCount++;

        try
        {

            final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

            // When connectToPrinter_NEW failed on a first print, no device has been stored yet, so
            // this throws and the catch moves on to the refresh steps.
            Statis.PrinterBluetoothSocket = Statis.PrinterBluetoothDevice.createRfcommSocketToServiceRecord(uuid);
            Statis.PrinterBluetoothSocket.connect();

            try {
                Thread.sleep(500); // Sleep for 500 milliseconds
            } catch (InterruptedException e) {
                Log.d("PRINTING","Thread interrupted during sleep");
                e.printStackTrace();
            }


            // These streams are replaced when openBluetoothPrinter succeeds below.
            outputStream = Statis.PrinterBluetoothSocket.getOutputStream();
            inputStream = Statis.PrinterBluetoothSocket.getInputStream();
        } catch (final Exception e2)
        {
            e2.printStackTrace();
        }

        try
        {
            // The log markers 1 to 6 identify which step failed. getDefaultAdapter returns null on
            // a device without Bluetooth, and the next step then throws and is caught.
            Statis.PrinterBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        catch(Exception e)
        {
            Log.d("PRINTING","1");
            e.printStackTrace();
        }

        try
        {
            Statis.PrinterBluetoothDevice = Statis.PrinterBluetoothAdapter.getRemoteDevice(mac);
        }
        catch(Exception e)
        {
            Log.d("PRINTING","2");
            e.printStackTrace();
        }

        // Discovery is turned off before connecting to the socket
        try
        {
            Statis.PrinterBluetoothAdapter.cancelDiscovery();
        }
        catch(Exception e)
        {
            Log.d("PRINTING","3");
            e.printStackTrace();
        }


        try
        {
            // If close throws, the field keeps the old socket, but openBluetoothPrinter overwrites
            // it anyway.
            if (Statis.PrinterBluetoothSocket != null) {
                Statis.PrinterBluetoothSocket.close();
                Statis.PrinterBluetoothSocket = null;
                Log.d("PRINTING","4");
            }
        }
        catch (IOException e)
        {
            Log.d("PRINTING","5");
            e.printStackTrace();
        }

        try
        {
            // Both IOException on a failed connect and NullPointerException for a missing device
            // reach this catch, which starts the next attempt before printing the stack trace.
            openBluetoothPrinter();
        }
        catch (Exception e)
        {
            Log.d("PRINTING","6");
            reconnect();
            e.printStackTrace();
        }


    }

    /**
     * Waits one second, ignoring an interrupt, then makes a single openBluetoothPrinter attempt.
     * On failure it continues in reconnect, not reconnect2, and draws on the same reconnectCount.
     */
    private void reconnect2()
    {
        if (reconnectCount > 5)
        {
            activity.runOnUiThread(() -> {
                Toast.makeText(activity, "Printing Failed. Please check the printer.", Toast.LENGTH_LONG).show();
            });
            return;
        }
        reconnectCount++;

        try
        {
            Thread.sleep(1000);
        }
        catch(InterruptedException e)
        {

        }

        try
        {
            openBluetoothPrinter();
        } catch (Exception e)
        {
            reconnect();
            e.printStackTrace();
            return;
        }

    }

    /**
     * Closes and forgets the shared socket; if close throws, the field keeps the old socket.
     */
    private void resetPrinterConnection()
    {
        try
        {
            if (Statis.PrinterBluetoothSocket != null) {
                Statis.PrinterBluetoothSocket.close();
                Statis.PrinterBluetoothSocket = null;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }
    /**
     * Stores a new socket in Statis before connecting it, so after a failed connect Statis holds
     * an unconnected socket. The streams are taken before the half-second wait. Only IOException
     * becomes the fixed-message exception, without its cause; a null device throws
     * NullPointerException straight to the caller.
     */
    private void openBluetoothPrinter() throws IOException {
        try
        {

            final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

            Statis.PrinterBluetoothSocket = Statis.PrinterBluetoothDevice.createRfcommSocketToServiceRecord(uuid);
            Statis.PrinterBluetoothSocket.connect();

            outputStream = Statis.PrinterBluetoothSocket.getOutputStream();
            inputStream = Statis.PrinterBluetoothSocket.getInputStream();

            try {
                Thread.sleep(500); // Sleep for 500 milliseconds
            } catch (InterruptedException e) {
                Log.d("PRINTING","Thread interrupted during sleep");
                e.printStackTrace();
            }
        } catch (IOException e)
        {

            Log.d("PRINTING","nije se spojio");
            e.printStackTrace();
            throw new IOException("Failed to connect to the printer");
        }
    }

    /**
     * Makes the same connection as openBluetoothPrinter without the wait. Each failure is only
     * logged and the method returns normally, leaving the streams with their earlier values.
     */
    private void openBluetoothPrinter3() {

        try
        {

            final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

            Statis.PrinterBluetoothSocket = Statis.PrinterBluetoothDevice.createRfcommSocketToServiceRecord(uuid);
            Statis.PrinterBluetoothSocket.connect();
            outputStream = Statis.PrinterBluetoothSocket.getOutputStream();
            inputStream = Statis.PrinterBluetoothSocket.getInputStream();
        } catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Buffers the receipt in three sections, each in its own try, so a failure keeps what was
     * already buffered and the next section still runs; the buffer is sent once at the end. If
     * head is not valid JSON, jsonObject stays null: the table stops at TotalParam after the
     * double rule, skipping the total line, and the footer section ends at its first lookup.
     */
    private void printData2() {
        String total = "UKUPNO:";
        String curr = "";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        JSONObject jsonObject = null;

        //-----Header------------//
        // Add header lines to the printable content
        try {
            jsonObject = new JSONObject(head);
            curr = jsonObject.optString("Currency", "");
            total = jsonObject.optString("Total", "UKUPNO:");

            // Head1..Head30 are checked in order and absent keys skipped, so the numbering may
            // have gaps; keys above 30 are ignored.
            for (int i = 1; i <= 30; i++) {
                String headn = "Head" + i;
                if (jsonObject.has(headn)) {
                    String v = jsonObject.getString(headn);
                    // <empty> in any letter case prints a blank line.
                    if(v.equalsIgnoreCase("<empty>"))
                    {
                        bos.write("\n".getBytes("UTF-8") );
                    }
                    else
                    {
                        if (v.length() > 0)
                        {
                            // processLine recognises only a whole-line style token; any other line
                            // with $ is written without a newline and so runs into the following
                            // line.
                            if(v.contains("$"))
                            {
                                processLine(v, bos);
                            }
                            else {
                                String fixed=FixLetters(v);
                                bos.write(fixed.getBytes("UTF-8") );
                                bos.write("\n".getBytes("UTF-8") );
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Handle JSON parsing error
            Log.d("PRINTING","problem 1");
            e.printStackTrace();
        }

        //-----Table---------------//
        try {
            // The columns are 14, 9 and 9 wide, 32 in all, matching the rule lines; the 'l'
            // padding right-justifies the two number headings.
            String header = align("Naziv/Kolicina",14,'l',' ')+
                    align("Cijena",9,'l',' ')+
                    align("Iznos",9,'l',' ')+"\n";



            bos.write("--------------------------------\n".getBytes("UTF-8"));
            bos.write(header.getBytes("UTF-8"));
            bos.write("--------------------------------\n".getBytes("UTF-8"));

            JSONObject itemsObject = new JSONObject(json);
            // getJSONArray, getString, getInt and getDouble throw on a missing or mistyped key,
            // which ends the whole table section, total line included.
            JSONArray stavkeArray = itemsObject.getJSONArray("Stavke");
            double ukupno = 0.0;

            for (int i = 0; i < stavkeArray.length(); i++) {
                JSONObject stavka = stavkeArray.getJSONObject(i);
                String naziv = stavka.getString("Naziv");
                int artiklsifra = stavka.getInt("ArtSifra");
                double kolicina = stavka.getDouble("Kolicina");
                double cijena = stavka.getDouble("Cijena");
                double iznos= kolicina * cijena;

                // Every item counts toward the total, even one with ArtSifra 9000 or above that
                // the check below leaves off the receipt.
                ukupno=ukupno+iznos;

                // Under an English default locale, kolicina 2 and cijena 1234.5 give 2.00X,
                // 1,234.50 and 2,469.00; the ( flag shows a negative amount as (3.50). Other
                // locales use their own separators.
                String s_kol=String.format(Locale.getDefault(), "%.2f", kolicina)+"X";
                String s_cijena=String.format(Locale.getDefault(), "%(,.2f", cijena);
                String s_iznos=String.format(Locale.getDefault(), "%(,.2f", iznos);

                if(artiklsifra<9000)
                {
                    bos.write(leftStr(FixLetters(naziv),32).getBytes("UTF-8"));
                    bos.write("\n".getBytes("UTF-8") );

                    // With those values the line is 2.00X plus nine spaces, then a space and
                    // 1,234.50, then a space and 2,469.00, 32 characters in all. A price or amount
                    // wider than 9 characters is not cut, so the line grows past 32.
                    String line = align(s_kol,14,'r',' ')+
                            align(s_cijena,9,'l',' ')+
                            align(s_iznos,9,'l',' ')+"\n";
                    bos.write(line.getBytes("UTF-8") );
                }

            }


            // With no Total key the label is UKUPNO:, and an empty Currency leaves a trailing
            // space; the 'l' alignment below then right-justifies the line to 32 characters.
            String sukupno=total+" "+String.format(Locale.getDefault(), "%(,.2f", ukupno)+" "+curr;

            bos.write("================================\n".getBytes("UTF-8"));
            boolean colorChanged=false;
            // TotalParam goes before the total line so a style token such as $DW$ applies to it,
            // and colorChanged then resets the mode with $CLR$ after it.
            if(jsonObject.has("TotalParam") && jsonObject.getString("TotalParam").length() > 0)
            {
                processLine(jsonObject.getString("TotalParam"), bos);
                colorChanged=true;
            }
            bos.write(align(sukupno,32,'l',' ').getBytes("UTF-8") );
            bos.write("\n".getBytes("UTF-8") );

            if(colorChanged==true)
                processLine("$CLR$", bos);
        } catch (Exception e) {
            // Handle JSON parsing error
            Log.d("PRINTING","problem 2");
            e.printStackTrace();
        }



        //-----Footer---------------//
        String qrcode = "";
        try {
            // Foot1..Foot30 follow the head rules, and the <QR> marker is added.
            for (int i = 1; i <= 30; i++)
            {
                String valn = "Foot" + i;
                if(jsonObject.has(valn))
                {
                    String v = jsonObject.getString(valn);
                    if(v.equalsIgnoreCase("<empty>"))
                    {
                        timeToQr=false;
                        bos.write("\n".getBytes("UTF-8") );
                    }
                    else if(v.equalsIgnoreCase("<QR>"))
                    {
                        // The next footer line holds the QR content
                        timeToQr = true;
                    }
                    else
                    {
                        if(timeToQr)
                        {
                            timeToQr=false;
                            // A later marked line overwrites an earlier one. The code prints after
                            // all footer lines, not where the marker stood, and an empty line
                            // after <QR> gives an empty payload and so no QR.
                            qrcode = v;
                        }
                        else
                        {
                            if (v.length() > 0)
                            {
                                if(v.contains("$"))
                                {
                                    processLine(v, bos);
                                }
                                else
                                {
                                    String fixed=FixLetters(v);
                                    bos.write(fixed.getBytes("UTF-8") );
                                    bos.write("\n".getBytes("UTF-8") );
                                }
                            }
                        }
                    }
                }
            }
            if(!qrcode.isEmpty())
            {
                byte[] mqrdata = getQrData(qrcode);
                bos.write(mqrdata);
                bos.write("\n".getBytes("UTF-8") );
                bos.write("\n".getBytes("UTF-8") );

                // getBytes2 left centered alignment on; this restores left alignment for anything
                // printed afterwards.
                byte[] ALIGN_LEFT = { 0x1B, 0x61, 0x30 };
                bos.write(ALIGN_LEFT);
            }


        } catch (Exception e) {
            // Handle JSON parsing error
            Log.d("PRINTING","problem 3");
            e.printStackTrace();
        }

        //---Print it-----//

        byte[] printableContent = bos.toByteArray();

        try {
            // printWithRetry reports failures only in the log, so this catch sees only unchecked
            // exceptions.
            printWithRetry(printableContent);
        } catch (Exception e2)
        {
            Log.d("PRINTING","problem 4");
            e2.printStackTrace();
            return;
        }
    }

    /**
     * Writes a style command or the raw line straight to the socket stream and echoes each line to
     * standard output; unlike processLine, other text bypasses FixLetters.
     */
    private void processLine_old(String v) throws IOException {
        byte[] clrAll = { 0x1B, 0x21, 0x00 };
        byte[] clrNorm = { 0x1B, 0x21, 0x00 };
        byte[] setBoldOn = { 0x1B, 0x21, 0x00 };
        setBoldOn[2] = (byte) (clrAll[2] | 0x08);
        byte[] setHOn = { 0x1B, 0x21, 0x00 };
        setHOn[2] = (byte) (clrAll[2] | 0x10);
        byte[] setWOn = { 0x1B, 0x21, 0x00 };
        setWOn[2] = (byte) (clrAll[2] | 0x20);
        byte[] setDWOn = { 0x1B, 0x21, 0x00 };
        setDWOn[2] = (byte) (clrAll[2] | 0x30);
        byte[] setSOn = { 0x1B, 0x21, 0x00 };
        setSOn[2] = (byte) (clrAll[2] | 0x01);

        System.out.println(v);

        if(v.equalsIgnoreCase("$B$")) {
            System.out.println("INI $B$");
            outputStream.write(setBoldOn);
        }
        else if(v.equalsIgnoreCase("$S$")) {
            System.out.println("INI $S$");
            outputStream.write(setSOn);
        }
        else if(v.equalsIgnoreCase("$H$")) {
            System.out.println("INI $H$");
            outputStream.write(setHOn);
        }
        else if(v.equalsIgnoreCase("$W$")) {
            System.out.println("INI $W$");
            outputStream.write(setWOn);
        }
        else if(v.equalsIgnoreCase("$CLR$")) {
            System.out.println("INI $CLR$");
            outputStream.write(clrNorm);
        }
        else if(v.equalsIgnoreCase("$DW$")) {
            System.out.println("INI $DW$");
            outputStream.write(setDWOn);
        }
        else
        {
            outputStream.write(v.getBytes("UTF-8"));
        }

    }
    /**
     * Maps a whole-line style token to a mode-select command. Tokens match case-insensitively, and
     * only when the line equals the token exactly. Any other line is written through FixLetters,
     * with no trailing newline.
     */
    private void processLine(String v, ByteArrayOutputStream bos) throws IOException {
        // Each command is ESC ! n, with n made by OR-ing one flag into zero: 0x08, 0x10, 0x20,
        // 0x30 or 0x01. Because each command sets the whole mode byte, styles replace rather than
        // combine, so $B$ followed by $DW$ leaves only the 0x30 flags set.
        byte[] clrAll = { 0x1B, 0x21, 0x00 };
        byte[] clrNorm = { 0x1B, 0x21, 0x00 };
        byte[] setBoldOn = { 0x1B, 0x21, 0x00 };
        setBoldOn[2] = (byte) (clrAll[2] | 0x08);
        byte[] setHOn = { 0x1B, 0x21, 0x00 };
        setHOn[2] = (byte) (clrAll[2] | 0x10);
        byte[] setWOn = { 0x1B, 0x21, 0x00 };
        setWOn[2] = (byte) (clrAll[2] | 0x20);
        byte[] setDWOn = { 0x1B, 0x21, 0x00 };
        setDWOn[2] = (byte) (clrAll[2] | 0x30);
        byte[] setSOn = { 0x1B, 0x21, 0x00 };
        setSOn[2] = (byte) (clrAll[2] | 0x01);

        switch (v.toUpperCase()) {
            case "$B$":
                bos.write(setBoldOn);
                break;
            case "$S$":
                bos.write(setSOn);
                break;
            case "$H$":
                bos.write(setHOn);
                break;
            case "$W$":
                bos.write(setWOn);
                break;
            case "$CLR$":
                bos.write(clrNorm);
                break;
            case "$DW$":
                bos.write(setDWOn);
                break;
            default:
                bos.write(FixLetters(v).getBytes("UTF-8"));
                break;
        }

    }
    /**
     * Every bitmap is scaled to 384 dots, so widthBytes is always 48 and each row is 48 bytes,
     * with the leftmost pixel in the top bit. A 500 by 250 image becomes 384 by 192 and gives the
     * size bytes 48, 0, 192, 0. The image is printed centered.
     */
    private byte[] convertBitmapToESCPOS(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Bitmap resizedBitmap = resizeBitmap(bitmap, 384); // Printer width in dots
        Bitmap grayscaleBitmap = convertToBlackWhite(resizedBitmap);
        int imageWidth = grayscaleBitmap.getWidth();
        int imageHeight = grayscaleBitmap.getHeight();
        int widthBytes = (imageWidth + 7) / 8;

        // Set alignment to center
        bos.write(0x1B);
        bos.write(0x61);
        bos.write(0x01);

        // Raster bit-image header
        bos.write(0x1D);
        bos.write(0x76);
        bos.write(0x30);
        bos.write(0x00);
        // Width in bytes, then height in dots, each as low byte then high byte.
        bos.write(widthBytes % 256);
        bos.write(widthBytes / 256);
        bos.write(imageHeight % 256);
        bos.write(imageHeight / 256);

        for (int y = 0; y < imageHeight; y++) {
            for (int x = 0; x < widthBytes; x++) {
                byte b = 0;
                for (int i = 0; i < 8; i++) {
                    int pixelX = x * 8 + i;
                    if (pixelX < imageWidth) {
                        int pixelColor = grayscaleBitmap.getPixel(pixelX, y);
                        // Only exact opaque black sets a bit, as convertToBlackWhite writes it.
                        if (pixelColor == Color.BLACK) { // Black pixel
                            b |= 1 << (7 - i); // Set the bit for black pixel
                        }
                    }
                }
                bos.write(b); // Write the byte representing the pixels to the output stream
            }
        }

        // Add a few blank lines after the image
        try {
            bos.write("\n\n".getBytes("UTF-8"));
        // Restores left alignment, which the image command switched to centered.
        bos.write(new byte[]{0x1B, 0x61, 0x00}); // Set alignment to left
        } catch (IOException e) {
            e.printStackTrace();
        }


        return bos.toByteArray();
    }

    /**
     * Scales to exactly maxWidth, enlarging narrow images too, and truncates the scaled height. An
     * image of 1000 by 2 comes out 0 high, and createScaledBitmap rejects that with
     * IllegalArgumentException.
     */
    private Bitmap resizeBitmap(Bitmap bitmap, int maxWidth) {
        final float scale = (float) maxWidth / bitmap.getWidth();
        int newHeight = (int) (bitmap.getHeight() * scale);
        return Bitmap.createScaledBitmap(bitmap, maxWidth, newHeight, true);
    }

    /**
     * A pixel whose red, green and blue average below 128 turns black, and any other turns white:
     * 90, 100, 110 averages 100 and turns black, while 100, 120, 200 averages 140 and turns white.
     * Alpha is ignored, so a fully transparent pixel with zero color channels prints black.
     */
    private Bitmap convertToBlackWhite(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap grayscaleBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                int red = Color.red(pixel);
                int green = Color.green(pixel);
                int blue = Color.blue(pixel);
                int gray = (red + green + blue) / 3; // Simple grayscale conversion (average of RGB)
                int newPixel = gray < 128 ? Color.BLACK : Color.WHITE; // Thresholding
                grayscaleBitmap.setPixel(x, y, newPixel);
            }
        }

        return grayscaleBitmap;
    }

    /**
     * Checks the shared socket but writes through this instance's streams. Before writing, it
     * skips whatever the input stream already holds. Returns false when the socket is missing or
     * disconnected, or when the write or the final flush throws; a failed pre-flush or skip is
     * only logged.
     */
    public boolean sendToPrinter(byte[] data) {
        try {
            if (Statis.PrinterBluetoothSocket != null && Statis.PrinterBluetoothSocket.isConnected()) {
                // Flush and clear input buffer
                try {
                    outputStream.flush();
                    inputStream.skip(inputStream.available());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Send data to the printer
                outputStream.write(data);
                outputStream.flush();

                Log.d("Printer", "Data sent to printer.");
                return true;
            } else {
                Log.e("Printer", "Socket not connected.");
                return false;
            }
        } catch (IOException e) {
            Log.e("Printer", "Error sending data: " + e.getMessage());
            return false;
        }
    }

    /**
     * Sends at most twice: after a failed first send, connectToPrinter opens a new socket and the
     * data goes once more, and that second result is not checked.
     */
    public void printWithRetry(byte[] data) {
        boolean printed = sendToPrinter(data);
        if (!printed) {
            Log.w("Printer", "Initial print failed. Trying to reconnect...");
            boolean reconnected = connectToPrinter();
            if (reconnected) {
                Log.d("Printer", "Reconnected. Retrying print...");
                sendToPrinter(data);
            } else {
                Log.e("Printer", "Reconnection failed. Cannot print.");
            }
        }
    }

    /**
     * Connects to the address of the device already in Statis, not to mac, so an earlier connect
     * must have stored one. Only IOException is caught, so a null adapter or device throws
     * NullPointerException to the caller. The new socket replaces the shared one without closing
     * it.
     */
    public boolean connectToPrinter() {
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }

            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(Statis.PrinterBluetoothDevice.getAddress());
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(uuid);
            socket.connect();

            Statis.PrinterBluetoothSocket = socket;
            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();

            Log.d("Printer", "Connected to printer successfully.");
            return true;

        } catch (IOException e) {
            Log.e("Printer", "Failed to connect: " + e.getMessage());
            return false;
        }
    }

    /**
     * Stores device and socket in Statis only after connect succeeds and the half-second wait is
     * over, so a failed connect leaves Statis as it was. Only IOException returns false; a missing
     * adapter or a malformed mac throws to the caller, and doPrint's catch turns that into
     * reconnect.
     */
    public boolean connectToPrinter_NEW() {
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            bluetoothAdapter.cancelDiscovery();

            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(uuid);
            socket.connect();

            try {
                Thread.sleep(500); // Sleep for 500 milliseconds
            } catch (InterruptedException e) {
                Log.d("PRINTING","Thread interrupted during sleep");
                e.printStackTrace();
            }

            Statis.PrinterBluetoothDevice = device;
            Statis.PrinterBluetoothSocket = socket;
            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();

            return true;

        } catch (IOException e) {
            Log.e("Printer", "Failed to connect: " + e.getMessage());
            return false;
        }
    }

}
