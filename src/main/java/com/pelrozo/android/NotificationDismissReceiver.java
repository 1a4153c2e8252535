package com.pelrozo.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.NotificationHelper;

public class NotificationDismissReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is never read; every notification is cancelled at once.
        new NotificationHelper(context).notificationManager.cancelAll();
    }
}
