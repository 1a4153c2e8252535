package com.pelrozo.android.tasks;

import android.os.AsyncTask;

import com.pelrozo.android.backend.DbOperation;
import com.pelrozo.android.backend.RCMLibs;
import com.pelrozo.android.model.Group;
import com.pelrozo.android.model.Item;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Catalogue sync. execute(groupURL, artikliURL, maxGroupID, maxArtikliID) fetches both lists,
 * each a JSON array of objects keyed by the table's column names, and adds to the database set
 * with setDB the groups whose grupa and the articles whose artsifra is above the given highest id.
 * The result is "OK", or null when either list can't be read or parsed; a row without its
 * grupa or artsifra also gives null, the rows before it staying added.
 */
public class GetItemTask extends AsyncTask<String, String, String> {

    private DbOperation db;

    public void setDB(DbOperation db) {
        this.db = db;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            String groupData = RCMLibs.getHttp(params[0]);
            String itemData = RCMLibs.getHttp(params[1]);
            if (groupData == null || itemData == null)
                return null;

            JSONArray groups = new JSONArray(groupData);
            JSONArray items = new JSONArray(itemData);
            int maxGroupID = Integer.parseInt(params[2]);
            int maxArtikliID = Integer.parseInt(params[3]);

            db.open();
            try {
                for (int i = 0; i < groups.length(); i++) {
                    JSONObject o = groups.getJSONObject(i);
                    if (o.getInt("grupa") > maxGroupID)
                        db.addGroup(new Group(o.getInt("grupa"), str(o, "prvi"), str(o, "drugi"),
                                str(o, "treci"), str(o, "color")));
                }
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    if (o.getInt("artsifra") > maxArtikliID)
                        db.addItem(new Item(o.getInt("grupa"), o.getInt("artsifra"), str(o, "prvi"),
                                str(o, "drugi"), str(o, "treci"), str(o, "naziv"),
                                o.optDouble("cijena", 0), str(o, "color")));
                }
            } finally {
                db.close();
            }
            return "OK";
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A missing or null column reads as "", which the adapters expect (e.g. an empty color).
     */
    private static String str(JSONObject o, String key) {
        return o.isNull(key) ? "" : o.optString(key);
    }
}
