package com.pelrozo.android.tasks;

import android.os.AsyncTask;

import com.pelrozo.android.backend.RCMLibs;

/**
 * Calls the server's delete-table URL (the fixed-table screen also reads its table lists with
 * it): GETs the URL given to execute. The result is the response body, or null when the
 * server can't be read; callers handle it in onPostExecute.
 */
public class DeleteTableTask extends AsyncTask<String, String, String> {

    @Override
    protected String doInBackground(String... params) {
        try {
            return RCMLibs.getHttp(params[0]);
        } catch (Exception e) {
            return null;
        }
    }
}
