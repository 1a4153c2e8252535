package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Bluetooth permission check and request for the printer.
 */
public class PermissionHelper {

    /**
     * Request code of request(); MainActivity handles only 101 (notifications) in its result.
     */
    private static final int REQUEST_CODE = 102;

    /**
     * BLUETOOTH_CONNECT exists from Android 12 (API 31); below that it counts as granted.
     */
    public static int checkBluetoothConnect(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
        return PackageManager.PERMISSION_GRANTED;
    }

    public static void request(Activity activity, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
    }
}
