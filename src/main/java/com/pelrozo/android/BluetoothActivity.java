/*
 * Shows a picker of bonded Bluetooth devices and hands the chosen one's address back to the
 * caller. onCreate wires the list and the cancel button, then either asks for BLUETOOTH_CONNECT or
 * loads the devices at once. The permission callback loads them whatever the answer, and
 * LoadDevices catches the SecurityException that a denial causes. Two parallel lists hold the
 * display text and the addresses, so one list position indexes both.
 */
package com.pelrozo.android;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;

/**
 * Lists the paired Bluetooth devices. A tap returns the device's address as the "mac" extra with
 * RESULT_OK; Odustani returns RESULT_CANCELED.
 */
public class BluetoothActivity extends Activity {
    private static final int RC_BT_CONNECT = 557;

    /**
     * Display rows backing the ArrayAdapter, one per bonded device, kept index-aligned with
     * addresses.
     */
    private ArrayList<String> names = new ArrayList<>();
    /**
     * Addresses in the same order as names, so the tapped position picks the matching address.
     */
    private ArrayList<String> addresses = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);

        ListView lvDevices = findViewById(R.id.lvDevices);
        // The adapter wraps the names list itself, so LoadDevices refills that list and only has
        // to notify.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        lvDevices.setAdapter(adapter);

        lvDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                result.putExtra("mac", addresses.get(position));
                setResult(RESULT_OK, result);
                finish();
            }
        });

        Button btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // From Android 12 the paired list needs BLUETOOTH_CONNECT; it is loaded once granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, RC_BT_CONNECT);
        } else {
            LoadDevices();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RC_BT_CONNECT) {
            // Loads whether or not the permission was granted; a denial surfaces as the
            // SecurityException LoadDevices catches, which leaves the list empty.
            LoadDevices();
        }
    }

    private void LoadDevices() {
        // Both lists are cleared together so that a reload never leaves stale or misaligned rows.
        names.clear();
        addresses.clear();

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth nije dostupan", Toast.LENGTH_LONG).show();
            // Notifies even on this early return so that the cleared list is redrawn.
            adapter.notifyDataSetChanged();
            return;
        }

        try {
            Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
            if (devices != null) {
                for (BluetoothDevice device : devices) {
                    // Name and address go on two lines; a device with no name shows "null" on the
                    // first line, from string concatenation.
                    names.add(device.getName() + "\n" + device.getAddress());
                    addresses.add(device.getAddress());
                }
            }
        } catch (SecurityException e) {
            Toast.makeText(this, "Nema dozvole za Bluetooth", Toast.LENGTH_LONG).show();
        }

        // Also reached after the SecurityException, so a denial shows both toasts.
        if (addresses.isEmpty()) {
            Toast.makeText(this, "Nema uparenih uređaja", Toast.LENGTH_LONG).show();
        }
        adapter.notifyDataSetChanged();
    }
}
