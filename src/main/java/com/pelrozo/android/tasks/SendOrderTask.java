package com.pelrozo.android.tasks;

import android.os.AsyncTask;

import com.pelrozo.android.backend.RCMLibs;

/**
 * POSTs the JSON in params[1] to the URL in params[0]. The result is the response body, or null
 * when the server can't be read; callers handle it in onPostExecute.
 */
public class SendOrderTask extends AsyncTask<String, String, String> {

    @Override
    protected String doInBackground(String... params) {
        try {
            return RCMLibs.postHttp(params[0], params[1]);
        } catch (Exception e) {
            return null;
        }
    }
}
