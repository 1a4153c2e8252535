package unnamed;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/**
 * Gives the app's notification manager, the same one MessagingService posts through.
 */
public class NotificationHelper {

    public final NotificationManagerCompat notificationManager;

    public NotificationHelper(Context context) {
        notificationManager = NotificationManagerCompat.from(context);
    }
}
