/*
 * Prints a receipt on a Bluetooth ESC/POS printer over an RFCOMM serial socket, then closes the
 * host activity. The constructor starts a worker thread that runs doPrint. doPrint reuses the
 * socket held in Statis or rebuilds it through reconnect from mac, then printData2 turns the head
 * and json strings into one ESC/POS byte buffer and sends it through printWithRetry. The buffer
 * holds text styles, item rows, a total and an optional QR code. Socket, device, adapter and QR
 * settings live in static Statis fields, so they outlive this object and a later job can reuse the
 * socket. Dialog and toast work is posted to the UI thread, and the streams are closed from the
 * main looper 4 s after the send.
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

public class PrintStolActivity {

    /**
     * Created by showLoading and read by hideLoading, and both touch it only inside runnables on
     * the UI thread.
     */
    private ProgressDialog progressDialog;
    private AppCompatActivity activity;
    private OutputStream outputStream;
    private InputStream inputStream;
    /**
     * JSON text that printData2 reads for Currency, Total, TotalParam and the keys Head1 to Head30
     * and Foot1 to Foot30.
     */
    private String head;
    /**
     * JSON text whose "Stavke" array holds the receipt items.
     */
    private String json;
    /**
     * Address reconnect uses to look up the printer device again.
     */
    private String mac;
    /**
     * Counts attempts made by reconnect and reconnect2 together. Once it passes 5, both give up
     * with a toast, so at most six attempts run per instance.
     */
    private int reconnectCount=0;
    /**
     * Footer parsing flag: a "<QR>" line sets it so that the next footer line is taken as QR data
     * instead of printed.
     */
    private boolean timeToQr = false;

    /**
     * Bluetooth connect and write block, so the work runs off the UI thread. finish is posted only
     * after doPrint returns, so the activity closes right after the send, while the delayed
     * disconnect still fires 4 s later.
     */
    public PrintStolActivity(AppCompatActivity activity, String mac, String json, String head) {
        this.activity = activity;
        this.mac = mac;
        this.head = head;
        this.json = json;

        new Thread(new Runnable() {
            @Override
            public void run() {

                doPrint();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        activity.finish();

                    }
                });

            }

        }).start();

    }

    private String FixLetters(String unformattedString) {
        // Each replace maps one listed accented letter to its plain ASCII base letter, and other
        // characters pass through. Header, footer, item names and processLine text all go through
        // it before UTF-8 encoding, so these letters reach the printer as single ASCII bytes.
        String returnstring = unformattedString;
        returnstring = returnstring.replace('\u010C', 'C');
        returnstring = returnstring.replace('\u010D', 'c');
        returnstring = returnstring.replace('\u017D', 'Z');
        returnstring = returnstring.replace('\u017E', 'z');
        returnstring = returnstring.replace('\u00D0', 'D');
        returnstring = returnstring.replace('\u0111', 'd');
        returnstring = returnstring.replace('\u0106', 'C');
        returnstring = returnstring.replace('\u0107', 'c');
        returnstring = returnstring.replace('\u0160', 'S');
        returnstring = returnstring.replace('\u0161', 's');

        returnstring = returnstring.replace('\u010C', 'C');
        returnstring = returnstring.replace('\u010D', 'c');
        returnstring = returnstring.replace('\u017D', 'Z');
        returnstring = returnstring.replace('z', 'z');
        returnstring = returnstring.replace('\u0110', 'D');
        returnstring = returnstring.replace('\u0111', 'd');
        returnstring = returnstring.replace('\u0106', 'C');
        returnstring = returnstring.replace('\u0107', 'c');
        returnstring = returnstring.replace('\u0160', 'S');
        returnstring = returnstring.replace('\u0161', 's');
        return returnstring;
    }


    private String align(String in,int len,char dir,char forma){

        // Text is padded only when shorter than len. Longer text comes back unchanged, so a long
        // price pushes the row past 32 columns. 'l' pads on the left, which right-justifies, and
        // 'r' pads on the right. 'c' adds only numAddChars/2 on the left, so "ab" at width 6
        // becomes "  ab", 4 characters long.
        int numAddChars = len - in.length();

        if(numAddChars>0) {
            if(dir == 'l') {

                for(int s=1;s<=numAddChars;s++)
                    in = forma + in;

            }
            if(dir == 'c') {

                for(int s=1;s<=(numAddChars/2);s++)
                    in = forma + in;
            }
            if(dir == 'r') {

                for(int s=1;s<=numAddChars;s++)
                    in = in + forma;

            }
        }
        return in;
    }

    private byte[] convertBitmapToESCPOS(Bitmap originalBitmap) {
        // Output is ESC a 1, a GS v 0 raster header, the packed rows, two newlines, then ESC a 0
        // to restore left alignment.
        ByteArrayOutputStream escPosImage = new ByteArrayOutputStream();
        Bitmap resizedBitmap =  resizeBitmap(originalBitmap, 384);
        Bitmap blackAndWhiteBitmap = convertToBlackWhite(resizedBitmap);
        int width = blackAndWhiteBitmap.getWidth();
        int height = blackAndWhiteBitmap.getHeight();
        // Rows are padded to whole bytes: width 384 gives 48 bytes per line, and width 100 would
        // give 13, with the last 4 bits left 0 (white).
        int bytesPerLine = (width + 7) / 8;

        // Centriraj sliku (ESC a 1)
        escPosImage.write(0x1B);
        escPosImage.write(0x61);
        escPosImage.write(0x01);


        // Naredba za postavljanje bitmape (GS v 0)
        escPosImage.write(0x1D); // GS
        escPosImage.write(0x76); // v
        escPosImage.write(0x30); // 0


        escPosImage.write(0x00); // Mode 0: Normalno veličina

        // Širina slike u bajtovima
        escPosImage.write(bytesPerLine % 256); // xL
        escPosImage.write(bytesPerLine / 256); // xH

        // Visina slike
        escPosImage.write(height % 256); // yL
        escPosImage.write(height / 256); // yH


        // Pisanje podataka o pikselima
        for (int y = 0; y < height; y++) {
            for (int byteIndex = 0; byteIndex < bytesPerLine; byteIndex++) {
                byte b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = byteIndex * 8 + bit;
                    // Bits fill most significant first, so the pixel at x = byteIndex*8 sets 0x80.
                    // The equality test works because convertToBlackWhite writes only exact BLACK
                    // or WHITE. Positions past the width stay 0.
                    if (x < width && blackAndWhiteBitmap.getPixel(x, y) == Color.BLACK) {
                        b |= 1 << (7 - bit); // Postavi odgovarajući bit ako je crno
                    }
                }
                escPosImage.write(b);
            }
        }

        // Writing a byte[] and getBytes("UTF-8") both declare checked exceptions, hence the try
        // around these four writes.
        try {
            escPosImage.write("\n\n".getBytes("UTF-8")); // Novi red za odmak
            escPosImage.write(0x1B); // ESC
            escPosImage.write(0x61); // a
            escPosImage.write(0x00); // Poravnanje na lijevo
        } catch (IOException e) {
            e.printStackTrace();
        }


        return escPosImage.toByteArray();
    }

    private Bitmap convertToBlackWhite(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Bitmap blackWhiteBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = bitmap.getPixel(x, y);

                int red = Color.red(color);
                int green = Color.green(color);
                int blue = Color.blue(color);

                // Luminance is the plain average of red, green and blue, with alpha ignored. (200,
                // 100, 50) averages 116 and turns black, while (200, 150, 100) averages 150 and
                // turns white.
                int luminance = (red + green + blue) / 3;
                int newColor = luminance < 128 ? Color.BLACK : Color.WHITE;

                // Only these two exact colours are written, which the Color.BLACK comparison in
                // convertBitmapToESCPOS depends on.
                blackWhiteBitmap.setPixel(x, y, newColor);
            }
        }

        return blackWhiteBitmap;
    }

    private void disconnectPrinter(){

        // One try covers every step, so an IOException from flush or from closing the output
        // stream skips closing the input stream and the socket. The socket is closed only while
        // isConnected reports true.
        try {
            outputStream.flush();
            outputStream.close();
            inputStream.close();
            if(Statis.PrinterBluetoothSocket != null && Statis.PrinterBluetoothSocket.isConnected())
                Statis.PrinterBluetoothSocket.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void doPrint(){
        // Runs on the constructor's worker thread. showLoading and hideLoading both post to the UI
        // queue in order, so the dialog is shown before the dismiss at the end runs, even when
        // printing is quick.
        showLoading();

        try {

            // With no socket, or when getting its streams throws, this run reconnects first.
            // Nothing is printed when no attempt connected.
            if(Statis.PrinterBluetoothSocket == null) {
                reconnect();
            } else {
                outputStream = Statis.PrinterBluetoothSocket.getOutputStream();
                inputStream = Statis.PrinterBluetoothSocket.getInputStream();
            }

        }catch (Exception ex){

            ex.printStackTrace();
            reconnect();
        }

        // outputStream is null here only when no connect step ever handed out streams, and the job
        // then ends without printing.
        if(outputStream == null) {
            hideLoading();
            return;
        }


        // Builds and sends the whole receipt in one write, with one retry inside printWithRetry.
        printData2();


        // The streams and socket stay open for 4000 ms after the write. The close then runs on the
        // main thread, after the constructor has already posted finish.
        Handler handler = new Handler(Looper.getMainLooper());

        handler.postDelayed(() -> {
            disconnectPrinter();
            hideLoading();
        },4000);

        // Hides the dialog now; the delayed hide then finds nothing showing.
        hideLoading();

    }

    private String getQrData_old(String qrdata){

        try {
            return new String(getBytes2(qrdata));
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return "";
    }

    private byte[] getQrData(String qrData) {


        try {
            return getBytes2(qrData);
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0]; // Return an empty byte array in case of an error
        }

    }

    private void hideLoading(){

        // The null and isShowing checks let it run twice without effect the second time.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

            }
        });

    }

    private String leftStr(String text, int desired){
        // leftStr("abcdef", 3) gives "abc", and a desired value equal to the length gives the
        // whole text.
        if(text == null)return text;
        if(desired>text.length())return text;
        return text.substring(0,desired);
    }

    private void openBluetoothPrinter() throws IOException {
        // Connects to Statis.PrinterBluetoothDevice, which must already be set, and stores the new
        // socket in Statis for later jobs. Only an IOException becomes the fixed-message
        // exception. An interrupted sleep is logged, and the connection still counts as made.
        try {
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Standard SerialPortService ID
            Statis.PrinterBluetoothSocket = Statis.PrinterBluetoothDevice.createRfcommSocketToServiceRecord(uuid);
            Statis.PrinterBluetoothSocket.connect();
            outputStream = Statis.PrinterBluetoothSocket.getOutputStream();
            inputStream = Statis.PrinterBluetoothSocket.getInputStream();

            try {
                // The pause comes after the streams are taken and before anything is written.
                Thread.sleep(500); // Kratko čekanje nakon spajanja
            } catch (InterruptedException e) {

                Log.d("PRINTING","Thread interrupted during sleep");
                e.printStackTrace();
            }

        } catch (IOException e) {

            Log.d("PRINTING","nije se spojio");
            e.printStackTrace();
            throw new IOException("Failed to connect to the printer");
        }
    }

    private void openBluetoothPrinter3() {

        // Same connect without the pause. Any exception is printed and swallowed, leaving the
        // streams as they were.
        try {
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            Statis.PrinterBluetoothSocket = Statis.PrinterBluetoothDevice.createRfcommSocketToServiceRecord(uuid);
            Statis.PrinterBluetoothSocket.connect();
            outputStream = Statis.PrinterBluetoothSocket.getOutputStream();
            inputStream = Statis.PrinterBluetoothSocket.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void printData2() {

        // Everything goes into escPos first and is sent at the end, so nothing reaches the printer
        // until all three sections are built. Each section has its own catch, so a failure logs
        // and moves on with whatever is already buffered. The inner catches return only if
        // printing the stack trace throws.
        JSONObject jsonHead = null;

        // tot and Currency keep these defaults when head fails to parse.
        String tot = "UKUPNO:",line;
        String Currency = "";

        ByteArrayOutputStream escPos = new ByteArrayOutputStream();

        //header
        try {

            jsonHead = new JSONObject(head);
            Currency = jsonHead.optString("Currency","");
            tot = jsonHead.optString("Total","UKUPNO:");

            // Keys Head1 to Head30 are read in order, and missing numbers are skipped, so Head1
            // and Head3 print with no gap.
            for(int n=1;n<=30;n++){

                String key = "Head"+ n;

                if(jsonHead.has(key)){
                    line = jsonHead.getString(key);

                    if(line.equalsIgnoreCase("<empty>")){
                        line = "\n";
                        escPos.write(line.getBytes("UTF-8"));
                    }
                    else if(line.length()>0){
                        // A line containing "$" goes to processLine, which adds no newline unless
                        // the line is a style token, so text such as "Total $" runs on into the
                        // next line.
                        if(line.contains("$")){
                            processLine(line,escPos);
                        }
                        else {
                            escPos.write(FixLetters(line).getBytes("UTF-8"));
                            escPos.write("\n".getBytes("UTF-8"));
                        }
                    }
                }

            }

        }catch (Exception exxx){
            try {
                Log.d("PRINTING","problem 1");
                exxx.printStackTrace();
            }catch (Exception exxx1){
                Log.d("PRINTING","problem 4");
                exxx1.printStackTrace();
                return;
            }
        }

        //zaglavlje
        try {

            // Rows are 32 columns wide: the rules are 32 dashes and the columns are 14 + 9 + 9.
            escPos.write("--------------------------------\n".getBytes("UTF-8"));


            String zaglavlje = "";

            // "Naziv/Kolicina" has exactly 14 characters and gets no padding. "Cijena" gets 3
            // leading spaces and "Iznos" 4, which right-justifies both.
            zaglavlje += align("Naziv/Kolicina", 14, 'l', ' ');
            zaglavlje += align("Cijena", 9, 'l', ' ');
            zaglavlje += align("Iznos", 9, 'l', ' ');
            zaglavlje += "\n";

            escPos.write(zaglavlje.getBytes("UTF-8"));
            escPos.write("--------------------------------\n".getBytes("UTF-8"));

            // Get the "Stavke" array
            JSONObject jObject = new JSONObject(json);
            // getJSONArray, getString, getInt and getDouble throw when a key is missing or
            // mistyped. That ends this section at that item, with earlier items already buffered
            // and no total line.
            JSONArray jsonArray = jObject.getJSONArray("Stavke");

            double Iznos = 0;

            double kol,cij,iznos;

            for (int i = 0; i < jsonArray.length(); ++i) {

                JSONObject rec = jsonArray.getJSONObject(i);

                String Naziv = rec.getString("Naziv");
                int ArtSifra = rec.getInt("ArtSifra");
                kol = rec.getDouble("Kolicina");
                cij = rec.getDouble("Cijena");

                // Every item adds to the total, including those with ArtSifra 9000 or more that
                // are not printed. Kolicina 2 and Cijena 3.5 give iznos 7.0.
                iznos = kol * cij;
                Iznos += iznos;

                // Locale.getDefault sets the separators: 2 becomes "2.00X" in an English locale
                // and "2,00X" where a comma is the decimal mark. "%(,.2f" groups thousands and
                // wraps negatives in parentheses, so -1234.5 prints "(1,234.50)" in an English
                // locale.
                String kolicina = String.format(Locale.getDefault(),"%.2f",kol) + "X";
                String cijena = String.format(Locale.getDefault(),"%(,.2f",cij);
                String ukupno1 = String.format(Locale.getDefault(),"%(,.2f",iznos);

                String itemLine;

                if(ArtSifra< 9000) {

                    String printedName = FixLetters(Naziv);
                    // Cut to 32 characters after FixLetters so the name fits one row, always on
                    // its own line above the figures.
                    printedName = leftStr(printedName,32);

                    escPos.write(printedName.getBytes("UTF-8"));
                    escPos.write("\n".getBytes("UTF-8"));

                    // For "2.00X" the row is that text plus 9 spaces, then "3.50" behind 5 spaces,
                    // then "7.00" behind 5 spaces, 32 columns in all.
                    itemLine = align(kolicina, 14, 'r', ' ');
                    itemLine += align(cijena, 9, 'l', ' ');
                    itemLine += align(ukupno1, 9, 'l', ' ');
                    itemLine += "\n";

                    escPos.write(itemLine.getBytes("UTF-8"));
                }

            }

            String ukupnoiznos = tot;
            ukupnoiznos += " ";
            ukupnoiznos += String.format(Locale.getDefault(),"%(,.2f",Iznos);
            ukupnoiznos += " ";
            ukupnoiznos += Currency;

            escPos.write("================================\n".getBytes("UTF-8"));

            boolean has_parameter = false;
            // If head did not parse, jsonHead is null and this check throws after the items and
            // the "=" rule are buffered, so the total line is skipped. The footer section fails
            // the same way.
            if(jsonHead.has("TotalParam")){
                String totalParam = jsonHead.getString("TotalParam");
                if(totalParam.length()>0){
                    // TotalParam is applied before the total line, so "$DW$" prints the total at
                    // double size, and the $CLR$ below resets the mode afterwards.
                    processLine(totalParam,escPos);
                    has_parameter = true;
                }
            }

            // "UKUPNO: 7.00 EUR" has 16 characters, so 16 spaces go in front. An empty Currency
            // leaves a trailing space.
            ukupnoiznos = align(ukupnoiznos,32,'l',' ');
            escPos.write(ukupnoiznos.getBytes("UTF-8"));
            escPos.write("\n".getBytes("UTF-8"));

            if(has_parameter){
                processLine("$CLR$",escPos);
            }
        }
        catch (Exception exxx){
            try {
                Log.d("PRINTING","problem 2");
                exxx.printStackTrace();
            }catch (Exception exxx1){
                Log.d("PRINTING","problem 4");
                exxx1.printStackTrace();
                return;
            }
        }

        //footer
        try {
            String qrdata = "";

            for(int n=1;n<=30;n++){

                String key = "Foot"+ n;

                if(jsonHead.has(key)){
                    line = jsonHead.getString(key);
                    // "<empty>" also cancels a pending "<QR>".
                    if(line.equalsIgnoreCase("<empty>")){
                        timeToQr = false;
                        line = "\n";
                        escPos.write(line.getBytes("UTF-8"));
                    }
                    else if(line.equalsIgnoreCase("<QR>")){
                        // "<QR>" prints nothing. The next present footer key is taken as QR data
                        // whatever it holds, so an empty line there leaves no QR.
                        timeToQr = true;
                    }else if(timeToQr){
                        timeToQr = false;
                        // If several lines are marked, the last one wins. The code is printed
                        // after all footer lines, not where it appears: Foot3 "<QR>" and Foot4
                        // "ABC123" encode ABC123 below the last footer line.
                        qrdata = line;
                    }
                    else if(line.length()>0){
                        if(line.contains("$")){
                            processLine(line,escPos);
                        }
                        else {
                            escPos.write(FixLetters(line).getBytes("UTF-8"));
                            escPos.write("\n".getBytes("UTF-8"));
                        }
                    }
                }

            }
            if(!qrdata.isEmpty()) {

                byte[] qrBytes = getQrData(qrdata);

                escPos.write(qrBytes);
                escPos.write("\n".getBytes("UTF-8"));
                escPos.write("\n".getBytes("UTF-8"));
                // '0' is byte 0x30, the same character form as the 0x31 that getBytes2 used to
                // turn centering on.
                escPos.write(new byte[]{0x1B, 0x61, '0'}); // Reset poravnanja

            }
        }catch (Exception exxx){
            try {
                Log.d("PRINTING","problem 3");
                exxx.printStackTrace();
            }catch (Exception exxx1){

                Log.d("PRINTING","problem 4");
                exxx1.printStackTrace();
                return;
            }
        }

        //printanje

        try {
                // printWithRetry reconnects and sends once more if this first write fails.
                printWithRetry(escPos.toByteArray());
            }catch (Exception exxx){

                Log.d("PRINTING","problem 4");
                exxx.printStackTrace();
            }

    }

    private void printQr(String qrdata){

        try {

            // Writes the QR commands straight to the stream instead of a buffer, and errors are
            // printed and dropped.
            outputStream.write(getBytes2(qrdata));

        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    private void processLine(String s, ByteArrayOutputStream escPos) throws IOException {

        // ESC ! takes one mode byte. Each array below is a clone of cancel_format with its bits
        // set: 0x08 bold, 0x10 double height, 0x20 double width, 0x30 both, 0x01 small font.
        // Cloning leaves the 0 in cancel_format unchanged.
        byte[] cancel_format = new byte[]{0x1B, 0x21,   0 };

        byte[] parameter_bold = cancel_format.clone();
        parameter_bold[2] |= 0x08;

        byte[] parameter_large_high = cancel_format.clone();
        parameter_large_high[2] |= 0x10;

        byte[] parameter_large_width = cancel_format.clone();
        parameter_large_width[2] |= 0x20;

        byte[] parameter_large_double = cancel_format.clone();
        parameter_large_double[2] |= 0x30;

        byte[] parameter_small = cancel_format.clone();
        parameter_small[2] |= 0x01;


        // Uppercasing only serves the match; the default branch writes the original s.
        String token = s.toUpperCase();
        // A token must be the whole line, matched case-insensitively. Each token rewrites the
        // entire ESC ! mode byte, so modes do not stack: $B$ followed by $H$ leaves only 0x10 set.
        // Any other line is sent as UTF-8 after a FixLetters pass, with no trailing newline.
        switch (token) {
            case "$B$":
                escPos.write(parameter_bold);
                break;
            case "$H$":
                escPos.write(parameter_large_high);
                break;
            case "$S$":
                escPos.write(parameter_small);
                break;
            case "$W$":
                escPos.write(parameter_large_width);
                break;
            case "$DW$":
                escPos.write(parameter_large_double);
                break;
            case "$CLR$":
                escPos.write(cancel_format);
                break;
            default:
                escPos.write(FixLetters(s).getBytes("UTF-8"));
                break;
        }
    }


    private void processLine_old(String s) throws IOException {

        // Same tokens, but written straight to outputStream and echoed to standard output. Plain
        // text skips FixLetters.
        byte[] cancel_format = new byte[]{0x1B, 0x21,   0 };

        byte[] parameter_bold = new byte[]{0x1B, 0x21,   0 };
        parameter_bold[2] = (byte) (cancel_format[2] | 0x08);

        byte[] parameter_large_high = new byte[]{0x1B, 0x21,   0 };
        parameter_large_high[2] = (byte) (cancel_format[2] | 0x10);

        byte[] parameter_large_width = new byte[]{0x1B, 0x21,   0 };
        parameter_large_width[2] = (byte) (cancel_format[2] | 0x20);

        byte[] parameter_large_double = new byte[]{0x1B, 0x21,   0 };
        parameter_large_double[2] = (byte) (cancel_format[2] | 0x30);


        byte[] parameter_small = new byte[]{0x1B, 0x21,   0 };
        parameter_small[2] = (byte) (cancel_format[2] | 0x01);


        System.out.println(s);

        if (s.equalsIgnoreCase("$B$")){
            System.out.println("INI $B$");
            outputStream.write(parameter_bold);
        }
        else if(s.equalsIgnoreCase("$S$")){
            System.out.println("INI $S$");
            outputStream.write(parameter_small);
        }
        else if(s.equalsIgnoreCase("$H$")){
            System.out.println("INI $H$");
            outputStream.write(parameter_large_high);
        }
        else if(s.equalsIgnoreCase("$W$")){
            System.out.println("INI $W$");
            outputStream.write(parameter_large_width);
        }
        else if(s.equalsIgnoreCase("$CLR$")){
            System.out.println("INI $CLR$");
            outputStream.write(cancel_format);
        }
        else if(s.equalsIgnoreCase("$DW$")){
            System.out.println("INI $DW$");
            outputStream.write(parameter_large_double);
        }
        else {
            outputStream.write(s.getBytes("UTF-8"));
        }

    }

    private void reconnect(){

        // With reconnectCount starting at 0, calls at counts 0 through 5 proceed and the seventh
        // call, seeing 6, gives up. Recursion goes only through the catch below, and each level
        // raises the count, so depth stays bounded. The toast is posted because this runs on the
        // worker thread.
        if(reconnectCount>5){

            activity.runOnUiThread(() -> Toast.makeText(activity, "Printing Failed. Please check the printer.", Toast.LENGTH_LONG).show());

            return;
        }

        reconnectCount++;

        // A failure at this step still goes on to the fresh device and openBluetoothPrinter.
        try {
            // This attempt uses the current Statis.PrinterBluetoothDevice. If that is null, the
            // NullPointerException is caught below.
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

            Statis.PrinterBluetoothSocket = Statis.PrinterBluetoothDevice.createRfcommSocketToServiceRecord(uuid);
            Statis.PrinterBluetoothSocket.connect();
            Thread.sleep( 500 );
            outputStream = Statis.PrinterBluetoothSocket.getOutputStream();
            inputStream = Statis.PrinterBluetoothSocket.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Adapter and device are reloaded from mac. The socket from the step above is then closed
        // and replaced through openBluetoothPrinter, and a failure there recurses.
        try {
            Statis.PrinterBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }catch (Exception exc){
            Log.d("PRINTING","1");
            exc.printStackTrace();
        }

        try {
            // getRemoteDevice rejects a malformed address with IllegalArgumentException, which is
            // caught, and the previous device is kept. A null adapter makes this step and
            // cancelDiscovery throw, and both are caught.
            Statis.PrinterBluetoothDevice = Statis.PrinterBluetoothAdapter.getRemoteDevice(mac);
        }catch (Exception exc){
            Log.d("PRINTING","2");
            exc.printStackTrace();
        }

        try {
            Statis.PrinterBluetoothAdapter.cancelDiscovery();
        }catch (Exception exc){
            Log.d("PRINTING","3");
            exc.printStackTrace();
        }

        try
        {
            if (Statis.PrinterBluetoothSocket!=null)
            {
                Statis.PrinterBluetoothSocket.close();
                Statis.PrinterBluetoothSocket=null;

                Log.d("PRINTING","4");
            }

        }
        catch (IOException e)
        {
            Log.d("PRINTING","5");
            e.printStackTrace();
        }

        try {
            openBluetoothPrinter();
        }catch (Exception ex){
            Log.d("PRINTING","6");
            // The nested attempt runs before this level's stack trace is printed.
            reconnect();
            ex.printStackTrace();
        }

    }

    private void reconnect2(){

        // Waits 1000 ms, connects through openBluetoothPrinter and falls back to reconnect. It
        // shares reconnectCount, so its attempts count toward the same limit.
        if(reconnectCount>5){

            activity.runOnUiThread(() -> Toast.makeText(activity, "Printing Failed. Please check the printer.", Toast.LENGTH_LONG).show());

            return;
        }

        reconnectCount++;

        try {
            Thread.sleep( 1000 );
        } catch (InterruptedException ignored) {

        }

        try {
            openBluetoothPrinter();
        }catch (Exception ex){
            reconnect();
            ex.printStackTrace();
        }

    }

    // Resize the bitmap to a width suitable for printing
    private Bitmap resizeBitmap(Bitmap originalBitmap, int newWidth) {
        // Height keeps the aspect ratio and is truncated: 576 × 800 scaled to 384 gives ratio
        // 0.6667 and height 533. Narrower images are scaled up.
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();
        float ratio = (float) newWidth / width;
        int newHeight = (int) (height * ratio);

        return Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);
    }

    private void showLoading(){

        // Each call builds a new dialog and stores it in the field. setCancelable(false) keeps the
        // back button from closing it, so it stays until hideLoading.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage("Ispis u tijeku...");
                progressDialog.setCancelable(false);
                progressDialog.show();

            }
        });

    }

    // Method to connect to the printer based on the Bluetooth device information
    public boolean connectToPrinter() {
        // Looks the device up again by the address of Statis.PrinterBluetoothDevice, which must be
        // set, after cancelling any running discovery. On success the new socket replaces
        // Statis.PrinterBluetoothSocket and both streams. Only an IOException gives false; other
        // exceptions reach the caller.
        try {
            if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            }

            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter()
                    .getRemoteDevice(Statis.PrinterBluetoothDevice.getAddress());

            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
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

    public byte[] getBytes2(String qrdata) {

        // Returns ESC a 1 and then five GS ( k commands: model (fn 0x41), module size (0x43),
        // error correction (0x45), store data (0x50) and print (0x51). Centering stays on after
        // the symbol. The three settings come from Statis and are cast to byte, so only their low
        // 8 bits are sent.
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        out.write((byte) 0x1B); // ESC
        out.write((byte) 0x61); // a
        out.write((byte) 0x31); // 1

        // 11) Select the model: Model1, Model2, Micro QR
        // 1D 28  6B <Function 165> <m> n1[1]n2[0] 2? [49] 65? [65] or [50]
        // Model1=49, Model2=50, Micro QR=51
        out.write((byte) 0x1D); // GS
        out.write((byte) 0x28);
        out.write((byte) 0x6B);
        out.write((byte) 0x04);
        out.write((byte) 0x00); // m
        out.write((byte) 0x31);
        out.write((byte) 0x41);
        out.write((byte) Statis.Setting_QrModel); // n
        out.write((byte) 0x00);

        // 12) Set the size of module
        // 1D 28  6B <Function 167> <m> <size>
        out.write((byte) 0x1D); // GS
        out.write((byte) 0x28);
        out.write((byte) 0x6B);
        out.write((byte) 0x03);
        out.write((byte) 0x00); // m
        out.write((byte) 0x31);
        out.write((byte) 0x43);
        out.write((byte) Statis.Setting_QrSize); // size, n = 1 - 16 (default 3) (Model1: N/A; Model2: 1~16; Micro: 1~16)

        // 13) Select the error correction level
        // 1D 28  6B <Function 169> <m> <n>
        out.write((byte) 0x1D); // GS
        out.write((byte) 0x28);
        out.write((byte) 0x6B);
        out.write((byte) 0x03);
        out.write((byte) 0x00); // m
        out.write((byte) 0x31);
        out.write((byte) 0x45);
        out.write((byte) Statis.Setting_QrErrCorrection); // n: Error correction level (Model1, 2: L(48,7%)=48, M(49,15%)=49, Q(50,25%)=50, H(51,30%)=51; Micro: L(48,7%)=48, H(49,30%)=49)

        // 14-1) Store the data in the symbol storage area
        // 1D 28    6B <Function 180> <m> <fn> <data>
        int iqlen = qrdata.getBytes(StandardCharsets.UTF_8).length + 3;
        out.write((byte) 0x1D); // GS
        out.write((byte) 0x28);
        out.write((byte) 0x6B);
        out.write((byte) (iqlen & 0x00FF)); // pL - HEX format
        out.write((byte) ((iqlen & 0xFF00) >> 8)); // pH -            HEX format
        out.write((byte) 0x31);
        out.write((byte) 0x50);
        out.write((byte) 0x30);
        try {
            // Writes exactly iqlen - 3 bytes, the full UTF-8 encoding. QR text is not passed
            // through FixLetters.
            out.write(qrdata.getBytes("UTF-8"), 0, iqlen - 3);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        // 14-2) Print the symbol data in the symbol storage area
        // 1D 28 6B <Function 181> <m> <fn>
        out.write((byte) 0x1D); // GS
        out.write((byte) 0x28);
        out.write((byte) 0x6B);
        out.write((byte) 0x03);
        out.write((byte) 0x00); // m
        out.write((byte) 0x31);
        out.write((byte) 0x51);
        out.write((byte) 0x30);

        return out.toByteArray();

    }

    public void printWithRetry(byte[] data) {
        // Retries at most once. The second send's result is not checked, and a failed reconnect
        // only logs.
        boolean printed = sendToPrinter(data);
        if (!printed) {
            Log.w("Printer", "Initial print failed. Trying to reconnect...");
            if (connectToPrinter()) {
                Log.d("Printer", "Reconnected. Retrying print...");
                sendToPrinter(data);
            } else {
                Log.e("Printer", "Reconnection failed. Cannot print.");
            }
        }
    }

    public boolean sendToPrinter(byte[] data) {
        try {
            // Writes only when the static socket exists and reports connected, sending the whole
            // array in one write followed by flush. An IOException returns false so that
            // printWithRetry can reconnect.
            if (Statis.PrinterBluetoothSocket != null && Statis.PrinterBluetoothSocket.isConnected()) {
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

}
