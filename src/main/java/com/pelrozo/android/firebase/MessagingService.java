/*
 * Receives Firebase Cloud Messaging pushes and turns them into system notifications.
 * onMessageReceived drops every message unless the "notif" preference in the "pelrozo" file is
 * true. It then picks a title and text and passes them to showGroupedNotification. That method
 * registers the channel, posts one notification per message and refreshes a single group summary
 * with a Dismiss All action. onNewToken subscribes the device to the Kitchen topic again whenever
 * the token changes.
 */
package com.pelrozo.android.firebase;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.pelrozo.android.MainActivity;
import com.pelrozo.android.NotificationDismissReceiver;
import com.pelrozo.android.R;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM_DEBUG";
    private static final String CHANNEL_ID = "Kitchen_Notifications";

    private static final String GROUP_KEY_NOTIFICATIONS = "com.pelrozo.android.NOTIFICATIONS";

    /**
     * Runs before every post. Channels exist only on API 26 and up, and registering an existing id
     * again leaves the user's importance setting unchanged.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a high-importance notification channel
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Order Notifications",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Notifications for new orders.");

            // Register the channel
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private void showGroupedNotification(String title, String message) {
        createNotificationChannel();

        Intent intent = new Intent(this, MainActivity.class).putExtra("title", title).putExtra("message", message);
        // Milliseconds narrowed to int, so ids can be negative. Two messages in the same
        // millisecond share an id, and the second replaces the first.
        int notificationId = (int) System.currentTimeMillis();
        // The id as request code gives each notification its own PendingIntent, so a tap shows
        // that notification's title and message.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Auto-cancel removes it once tapped; the group key matches the summary below, so Android
        // bundles these under it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setGroup(GROUP_KEY_NOTIFICATIONS); // Group notifications

        // Show the grouped notification
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Without POST_NOTIFICATIONS granted nothing is posted, neither the message nor the
        // summary.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            notificationManager.notify(notificationId, builder.build());
            // Request code 0 with FLAG_UPDATE_CURRENT makes every post reuse one broadcast
            // PendingIntent to NotificationDismissReceiver.
            PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(
                    this,
                    0,
                    new Intent(this, NotificationDismissReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // Create the summary notification with "Dismiss All" button
            NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("New Orders")
                    .setContentText("You have multiple notifications")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setGroup(GROUP_KEY_NOTIFICATIONS) // Group all notifications under the same key
                    .setGroupSummary(true) // Mark this as the summary notification
                    .setAutoCancel(true)
                    .addAction(
                            android.R.drawable.ic_menu_close_clear_cancel,
                            "Dismiss All",
                            dismissPendingIntent
                    );

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                // Fixed id 1000 keeps a single summary that each new message replaces rather than
                // adds to.
                notificationManager.notify(1000, summaryBuilder.build());
            }
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d(TAG, "Received FCM Message: " + remoteMessage.getData());

        // Retrieve SharedPreferences
        SharedPreferences preferences = getSharedPreferences("pelrozo", MODE_PRIVATE);
        // Until something stores true under "notif", every message is only logged and dropped.
        boolean isNotificationsEnabled = preferences.getBoolean("notif", false); // Default: false

        if (!isNotificationsEnabled) {
            Log.d(TAG, "Notifications are disabled in preferences.");
            return; // Do not show notification if disabled
        }

        // Extract notification details
        String title = "New Notification";
        String message = "You have a new message.";

        // A notification payload replaces both defaults, even when its title or body is null.
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            message = remoteMessage.getNotification().getBody();
        }

        // A data key stol takes priority over the notification payload: stol "5" gives the title
        // "STOL 5" and a fixed message.
        if(remoteMessage.getData().containsKey("stol")) {
            title = "STOL " + remoteMessage.getData().get("stol");
            message = "Narudžba je spremna!";
        }

        showGroupedNotification(title, message);
    }

    @Override
    public void onNewToken(@NonNull String token) {
        // Each refresh triggers a new subscribe call; the outcome is only logged, and a failure is
        // not retried here.
        super.onNewToken(token);
        Log.d(TAG, "New FCM Token: " + token);

        // Subscribe to "Kitchen" topic after token refresh
        FirebaseMessaging.getInstance().subscribeToTopic("Kitchen")
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Log.d(TAG, "Subscribed to Kitchen topic!");
                    } else {
                        Log.d(TAG, "FCM Subscription Failed!");
                    }
                });
    }

}
