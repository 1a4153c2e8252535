/*
 * Logs in through the real keypad of MainActivity against the stub server. A known operator gets
 * its name and rights stored and the catalogue synced into the local db. An empty field gets an
 * inline error, an unknown operator gets a toast, and a refused connection gets its own toast.
 */
package com.pelrozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pelrozo.android.backend.DbOperation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;

public class LoginTest extends AppTestBase {

    /** Types the operator on the keypad and presses OK. */
    private MainActivity login(String operator) {
        // An empty operator string presses no keys, so only OK is clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = main.findViewById(android.R.id.content);
        for (char c : operator.toCharArray()) {
            ArrayList<View> keys = new ArrayList<>();
            // findViewsWithText matches case-insensitive substrings, so the exact-text Button
            // check keeps only the key for this one character.
            root.findViewsWithText(keys, String.valueOf(c), View.FIND_VIEWS_WITH_TEXT);
            for (View key : keys)
                if (key instanceof Button && ((Button) key).getText().toString().equals(String.valueOf(c)))
                    key.performClick();
        }
        main.findViewById(R.id.btnOK).performClick();
        return main;
    }

    @Test
    public void knownOperatorSyncsAndOpensTables() {
        MainActivity main = login("1");
        // The screen finishes first, and "companyOIB" is stored later by the sync, so each is
        // awaited on its own.
        await(main::isFinishing);
        await(() -> pref.contains("companyOIB"));
        assertEquals(TableActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1", pref.getString("operater", ""));
        assertEquals("Ana", pref.getString("operatorname", ""));
        assertTrue(pref.getBoolean("tableDelete", false) && pref.getBoolean("allowGotovina", false));
        assertEquals("47362581906", pref.getString("companyOIB", ""));
        DbOperation db = new DbOperation(context, "pelrozo.db");
        db.open();
        // These counts of groups and items come from the catalogue that the stub server loads from
        // stubs/data.json.
        assertEquals(4, db.getGroups().size());
        assertEquals(14, db.getItems().size());
        db.close();
    }

    @Test
    public void emptyFieldShowsItsError() {
        MainActivity main = login("");
        assertEquals("Ispunite ovo polje", ((EditText) main.findViewById(R.id.edOperator)).getError().toString());
    }

    @Test
    public void unknownOperatorIsRefused() {
        // "99" is typed as two presses of the 9 key.
        MainActivity main = login("99");
        await(() -> "Neispravna lozinka".equals(ShadowToast.getTextOfLatestToast()));
        // After a refusal the field is cleared and no operator is stored.
        assertEquals("", ((EditText) main.findViewById(R.id.edOperator)).getText().toString());
        assertTrue(pref.getString("operater", "").isEmpty());
    }

    @Test
    public void noServerIsShown() throws Exception {
        int port;
        // The port is bound and closed at once, so the later connection to it is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        pref.edit().putString("serverRoot", "http://127.0.0.1:" + port).commit();
        login("1");
        await(() -> "Server nije dostupan".equals(ShadowToast.getTextOfLatestToast()));
    }
}
