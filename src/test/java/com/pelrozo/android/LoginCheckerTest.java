/*
 * Checks where LoginChecker sends the user, based on the shared preferences alone. A fresh install
 * goes to login. A logged-in user goes to one of two table screens, chosen by "default_stolovi".
 * With "stolovi" set to "NE", the user goes straight to an order for table 0.
 */
package com.pelrozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginCheckerTest extends AppTestBase {

    /**
     * LoginChecker must finish as soon as it is set up; the class name of the activity it started
     * is returned so each case can compare it.
     */
    private String nextScreen() {
        LoginChecker checker = Robolectric.buildActivity(LoginChecker.class).setup().get();
        assertTrue(checker.isFinishing());
        return shadowOf(checker).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void freshInstallOpensLogin() {
        assertEquals(MainActivity.class.getName(), nextScreen());
    }

    @Test
    public void loggedInOpensTheTableScreen() {
        pref.edit().putBoolean("logged_out", false).commit();
        assertEquals(TableActivity.class.getName(), nextScreen());
        // The same logged-in state, with this one flag added, switches the target to the custom
        // table screen.
        pref.edit().putBoolean("default_stolovi", true).commit();
        assertEquals(TableCustomActivity.class.getName(), nextScreen());
    }

    @Test
    public void withoutTablesOpensTheOrderForTableZero() throws Exception {
        pref.edit().putBoolean("logged_out", false).putString("stolovi", "NE").putString("operater", "1").commit();
        LoginChecker checker = Robolectric.buildActivity(LoginChecker.class).setup().get();
        // This route finishes only after background work posts back to the main looper, so the
        // test waits instead of asserting at once.
        await(checker::isFinishing);
        Intent order = shadowOf(checker).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        // The order screen gets its table as JSON in "tableData", and "Stol" is "0" here.
        assertEquals("0", new JSONObject(order.getStringExtra("tableData")).getString("Stol"));
    }
}
