/*
 * Process-wide static state: QR print settings, the Bluetooth printer's adapter, device and
 * socket, a fixed UUID, and random number helpers.
 */
package com.pelrozo.android.backend;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.Random;
import java.util.UUID;

public class Statis {
    /**
     * These hold the code of the character '0' (48), not the number zero.
     */
    public static int Setting_QrModel    = (int)'0';
    public static int Setting_QrErrCorrection = (int)'0';
    public static int Setting_QrSize     = 8;
    public static int UNIQ;

    public static BluetoothAdapter PrinterBluetoothAdapter;
    public static BluetoothDevice PrinterBluetoothDevice;
    public static BluetoothSocket PrinterBluetoothSocket;
    public static UUID applicationUUID        = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");


    public static int getRandomSixDigitNumber() {
        return getRandomNumberInRange(0, 999999); // Generates a random number between 0 and 999999
    }

    public static int getRandomNumberInRange(int min, int max) {
        if (min >= max) {
            throw new IllegalArgumentException("max must be greater than min");
        }

        // The bound is the range size, so 0..999999 calls nextInt(1000000). A min equal to max is
        // rejected, and results like 42 mean the six-digit helper can return fewer digits.
        return new Random().nextInt((max - min) + 1) + min; // Generates a random number between min and max (inclusive)
    }


}
