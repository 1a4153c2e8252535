package com.pelrozo.android.tasks;

import android.os.AsyncTask;

import com.pelrozo.android.backend.RCMLibs;

/**
 * Asks the server for the operator: GETs the URL given to execute. The result is the
 * response body, or null when the server can't be read; callers handle it in onPostExecute.
 */
public class LoginTask extends AsyncTask<String, String, String> {

    @Override
    protected String doInBackground(String... params) {
        try {
            return RCMLibs.getHttp(params[0]);
        } catch (Exception e) {
            return null;
        }
    }
}
