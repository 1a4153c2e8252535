/*
 * Downloads an update APK on a worker thread, then launches the package installer for it. onCreate
 * builds the URL from the stored serverRoot and starts a thread that runs Download. That thread
 * posts back to the UI thread to either Install or show a toast, and the activity finishes in both
 * cases. Download reports progress through runOnUiThread, since tvProgress may only be touched on
 * the UI thread. Install exposes the cached file through the FileProvider authority, with read
 * access granted to the installer.
 */
package com.pelrozo.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.pelrozo.android.backend.Configs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the app's APK from serverRoot + Configs.apkURL into the cache folder (the one
 * res/xml/file_paths.xml shares) and hands it to the system installer. A failed download shows a
 * toast and closes.
 */
public class DownloadAndInstallActivity extends Activity {
    private TextView tvProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);

        tvProgress = findViewById(R.id.tvProgress);
        tvProgress.setText("Preuzimanje...");

        final String url = getSharedPreferences("pelrozo", MODE_PRIVATE).getString("serverRoot", "") + Configs.apkURL;
        // The file name is fixed, and FileOutputStream truncates, so each download overwrites the
        // previous APK.
        final File file = new File(getCacheDir(), "pelrozo.apk");

        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = Download(url, file);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            Install(file);
                        } else {
                            Toast.makeText(DownloadAndInstallActivity.this, "Preuzimanje nije uspjelo", Toast.LENGTH_LONG).show();
                        }
                        // Finishes right after starting the installer, so this screen does not
                        // stay beneath it.
                        finish();
                    }
                });
            }
        }).start();
    }

    /**
     * Runs off the UI thread. Returns false on any failure, including an error status or an empty
     * body; a partly written file is deleted.
     */
    private boolean Download(String url, File file) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(60000);
            // Any status other than 200, including a redirect, counts as failure before the file
            // is opened.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // This is -1 when the server sends no length; the text then stays without a
            // percentage.
            final int length = connection.getContentLength();
            long done = 0;
            int shown = -1;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Multiplying before dividing keeps precision: 4096 of 8192 bytes gives 409600
                    // / 8192 = 50. Because done is a long, the product cannot overflow int.
                    final int percent = length > 0 ? (int) (done * 100 / length) : -1;
                    // The text changes only when the percentage does.
                    if (percent >= 0 && percent != shown) {
                        shown = percent;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvProgress.setText("Preuzimanje... " + percent + "%");
                            }
                        });
                    }
                }
            } finally {
                // Closing in finally releases both streams when a read fails, before the outer
                // catch deletes the file.
                out.close();
                in.close();
            }
            // A 200 response with an empty body is treated as failure and leaves no file behind.
            if (done == 0) {
                file.delete();
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
            return false;
        } finally {
            // Runs on every return path, the early non-200 return included.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void Install(File file) {
        try {
            // The authority must match the provider declared in the manifest; otherwise
            // getUriForFile throws, and the catch below shows the toast.
            Uri uri = FileProvider.getUriForFile(this, "com.pelrozo.android.provider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Instalacija nije uspjela", Toast.LENGTH_LONG).show();
        }
    }
}
