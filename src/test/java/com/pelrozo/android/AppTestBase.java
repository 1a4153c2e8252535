package com.pelrozo.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;


import com.google.firebase.FirebaseApp;
import com.pelrozo.android.backend.Configs;
import com.pelrozo.android.backend.DbOperation;
import com.pelrozo.android.tasks.GetItemTask;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubs.RestaurantServer;

/**
 * What every job's test shares: the restaurant server's stand-in on a free loopback port, the
 * "serverRoot" setting pointed at it, and the Firebase provider that the host would start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected RestaurantServer server;
    protected Context context;
    protected SharedPreferences pref;

    @Before
    public void startServer() throws Exception {
        server = new RestaurantServer("stubs/data.json").start(0);
        context = RuntimeEnvironment.getApplication();
        pref = context.getSharedPreferences("pelrozo", Context.MODE_PRIVATE);
        pref.edit().putString("serverRoot", server.url()).commit();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.pelrozo.android.firebaseinitprovider");
    }

    @After
    public void stopServer() {
        server.stop();
        FirebaseApp.clearInstancesForTest();
    }

    /** What the login leaves for the later screens: the operator and the catalogue in the local db. */
    static String loggedIn(String operater, String name) throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        SharedPreferences p = c.getSharedPreferences("pelrozo", Context.MODE_PRIVATE);
        p.edit().putString("operater", operater).putString("operatorname", name).putBoolean("logged_out", false).commit();
        String root = p.getString("serverRoot", "");
        DbOperation db = new DbOperation(c, "pelrozo.db");
        db.forceCopy();
        GetItemTask sync = new GetItemTask();
        sync.setDB(db);
        assertNotNull(sync.execute(root + Configs.groupURL, root + Configs.artikiURL, "0", "0").get());
        return root;
    }

    /** Runs the main looper until the condition holds (background tasks post back to it). */
    protected static void await(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached in 10 s");
    }
}
