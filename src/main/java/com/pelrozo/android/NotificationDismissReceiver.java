/*
 * Clears every notification this app has posted whenever the broadcast arrives, without reading
 * the intent.
 */
package com.pelrozo.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

public class NotificationDismissReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManagerCompat.from(context).cancelAll();
    }
}
