/*
 * Static helpers: a Wi-Fi check, three blocking HttpURLConnection calls that read the whole
 * response through convertStreamToString, AlertDialog builders whose buttons run caller Runnables,
 * and number formatters. In every HTTP helper a malformed URL throws MalformedURLException to the
 * caller. Any later failure returns null instead of a body, including a timeout or an error status
 * that makes getInputStream throw.
 */
package com.pelrozo.android.backend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.WindowManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

public class RCMLibs {

    /**
     * True only if some network typed WIFI reports connected; a null ConnectivityManager or
     * mobile-only connectivity gives false. The loop checks every network, so a later disconnected
     * Wi-Fi entry cannot undo an earlier true.
     */
    public static boolean HaveNetworkConnection(Context activity) {
        ConnectivityManager cm = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean haveConnectedWifi = false;

        if (cm != null) {

            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            for (NetworkInfo ni : netInfo) {
                if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
                    if (ni.isConnected()) {
                        haveConnectedWifi = true;
                    }
                }

                // Only a connected Wi-Fi network counts; the mobile state is read but not used
                if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
                    ni.isConnected();
                }
            }

            return haveConnectedWifi;
        }

        return false;
    }



    public static Context con;

    static String convertStreamToString(InputStream is) {
        Scanner scanner = new Scanner(is);

        // \A matches only the start of input, so next() returns the whole stream as one token; an
        // empty stream has no token and yields "".
        scanner.useDelimiter("\\A");
        if (scanner.hasNext()) return scanner.next();
        return "";
    }

    /**
     * Plain GET with a 10 second connect timeout and no read timeout, so a server that accepts but
     * never answers can block the caller.
     */
    public static String getHttp(String url) throws MalformedURLException {
        URL u = new URL(url);
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(10000);
            return convertStreamToString(c.getInputStream());
        } catch (Exception ex) {
            if (c != null) {
                c.disconnect();
            }
            return null;
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /**
     * POSTs json encoded as UTF-8 with a JSON content type; when json is null the POST still goes
     * out with no body written.
     */
    public static String postHttp(String url, String json) throws MalformedURLException {
        URL u = new URL(url);
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(10000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            if (json != null) {
                OutputStream os = c.getOutputStream();
                os.write(json.getBytes("UTF8"));
            }

            return convertStreamToString(c.getInputStream());
        } catch (Exception ignored) {
            if (c != null) {
                c.disconnect();
            }
            return null;
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /**
     * GET carrying one header, sk with value srz. An sk of "-" returns null before any request is
     * made; a null sk throws inside the try, prints its stack trace and also returns null.
     */
    public static String sendHttp(String url, List<ContentValues> params, String sk, String srz) throws MalformedURLException {
        URL u = new URL(url);
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) u.openConnection();
            if (sk.equals("-")) {
                return null;
            } else {
                c.setRequestProperty(sk, srz);
                return convertStreamToString(c.getInputStream());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /**
     * The positive button always appears and runs act without a null check, so act must be
     * non-null. A snmessage of "-" omits the negative button, and show3 adds the neutral one
     * labelled s3message. Each click runs its Runnable, then dismisses.
     */
    public static void showDialog(Context context, String title, String message, String smessage, String snmessage, boolean cancel, final Runnable act, final Runnable ndact, boolean show3, String s3message, final Runnable n3act) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title).setMessage(message);

        builder.setPositiveButton(smessage, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int id) {
                act.run();
                d.dismiss();
            }
        });

        if (!snmessage.equals("-")) {
            builder.setNegativeButton(snmessage, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int id) {
                    if (ndact != null) ndact.run();
                    d.dismiss();
                }
            });
        }

        if (show3) {
            builder.setNeutralButton(s3message, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int id) {
                    if (n3act != null) n3act.run();
                    d.dismiss();
                }
            });
        }

        builder.setCancelable(cancel);

        Dialog dialog = builder.create();

        // When cancel is false, also stops a touch outside the dialog from closing it.
        if (!cancel) dialog.setCanceledOnTouchOutside(false);

        dialog.show();
    }

    /**
     * One-button dialog that the back key cannot close; a null runnable makes the button only
     * dismiss.
     */
    public static void simpleDialog(Context context, String title, String message, String smessage, final Runnable runnable) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title).setMessage(message);

        builder.setPositiveButton(smessage, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int id) {
                if (runnable != null) runnable.run();
                d.dismiss();
            }
        });

        builder.setCancelable(false);

        Dialog dialog = builder.create();

        // Lets touches outside the dialog reach the windows behind it instead of being held by the
        // dialog.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        dialog.show();
    }

    public static String formatss(Double in){
        // Uses the device locale's decimal separator, so 3.5 gives "3.50" or "3,50".
        return String.format(Locale.getDefault(), "%.2f", in);
    }
    /**
     * Converts to hundredths rounded half up: 0.125 becomes 12.5, which rounds to 13.
     */
    public static int formatToIntWithoutDecimal(double inputDouble) {
        inputDouble = inputDouble*100;
        return (int) Math.round(inputDouble);
    }
}
