/*
 * Tests the settings screen: what OK and Cancel store, which input blocks saving, and how a paired
 * printer's address comes back from the picker. edit() opens SettingActivity and changes four
 * settings, and each test then presses a button and compares the preferences. Checks against an
 * unchanged snapshot of every preference show that nothing at all was written.
 */
package com.pelrozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class SettingsTest extends AppTestBase {

    private SettingActivity settings;

    /** Opens Settings and edits the server, the client id and the "stolovi" and sequence toggles. */
    private void edit(String server) {
        // A new screen per call, so each edit starts from the stored values.
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.edServer)).setText(server);
        ((EditText) settings.findViewById(R.id.edClientID)).setText("007");
        // NE for "stolovi" and DA for sequence, which OK must store as "NE" and true.
        settings.findViewById(R.id.btnStolNE).performClick();
        settings.findViewById(R.id.btnSeqDA).performClick();
    }

    @Test
    public void firstRunOpensSettings() {
        // Without a server address MainActivity sends the user to Settings first.
        pref.edit().remove("serverRoot").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void okStoresTheChanges() {
        edit("http://10.0.0.2:5055");
        settings.findViewById(R.id.btnOkSetting).performClick();
        assertTrue(settings.isFinishing());
        assertEquals("http://10.0.0.2:5055", pref.getString("serverRoot", ""));
        assertEquals("007", pref.getString("client_id", ""));
        assertEquals("NE", pref.getString("stolovi", ""));
        assertTrue(pref.getBoolean("sequence", false));
    }

    @Test
    public void cancelAndAnEmptyServerStoreNothing() {
        // Snapshot taken before any edit, so any write, even an unchanged value, shows as a
        // difference.
        Map<String, ?> before = pref.getAll();
        edit("http://10.0.0.2:5055");
        settings.findViewById(R.id.btnCancelSetting).performClick();
        assertTrue(settings.isFinishing());
        assertEquals(before, pref.getAll());

        // An empty server keeps the screen open and writes nothing.
        edit("");
        settings.findViewById(R.id.btnOkSetting).performClick();
        assertFalse(settings.isFinishing());
        assertEquals(before, pref.getAll());
    }

    @Test
    public void anEmptyQrFieldStoresNothing() {
        Map<String, ?> before = pref.getAll();
        edit("http://10.0.0.2:5055");
        ((EditText) settings.findViewById(R.id.edQrSize)).setText("");
        // An empty QR size is not a number, so saving is refused with a toast and nothing is
        // written.
        settings.findViewById(R.id.btnOkSetting).performClick();
        assertFalse(settings.isFinishing());
        assertEquals(before, pref.getAll());
        assertEquals("QR postavke moraju biti brojevi", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pairedPrinterPickedComesBackToTheMacField() {
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Printer");
        // One bonded device, with connect permission granted, is what the picker has to list.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        shadowOf((Application) context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        edit("http://10.0.0.2:5055");

        ArrayList<View> discover = new ArrayList<>();
        // The search button is found by its "Traži" text.
        settings.findViewById(android.R.id.content).findViewsWithText(discover, "Traži", View.FIND_VIEWS_WITH_TEXT);
        discover.get(0).performClick();
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        BluetoothActivity picker = Robolectric.buildActivity(BluetoothActivity.class, request.intent).setup().get();
        ListView list = picker.findViewById(R.id.lvDevices);
        // Picking the first device closes the picker, and its result, fed back to Settings, fills
        // the MAC field.
        shadowOf(list).performItemClick(0);
        assertTrue(picker.isFinishing());
        shadowOf(settings).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("00:11:22:33:44:55", ((EditText) settings.findViewById(R.id.edMac)).getText().toString());
    }
}
