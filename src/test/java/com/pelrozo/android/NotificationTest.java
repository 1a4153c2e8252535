/*
 * Feeds kitchen messages carrying a "stol" value into MessagingService and inspects what
 * Robolectric's notification manager holds. With "notif" on, each table gets a "STOL <n>"
 * notification. Tapping one opens MainActivity, which shows a ready dialog. A "New Orders"
 * notification has an action that clears them all. With "notif" unset, nothing is posted.
 */
package com.pelrozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.pelrozo.android.firebase.MessagingService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

public class NotificationTest extends AppTestBase {
    /**
     * Shadow of the notification manager. It is set in allowNotifications after the permission is
     * granted, so every test reads the same instance.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void allowNotifications() {
        // The posting permission is granted first so the service can post on API levels that
        // require it.
        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notifications = shadowOf(context.getSystemService(NotificationManager.class));
    }

    private void kitchenSays(String stol) {
        Bundle data = new Bundle();
        data.putString("stol", stol);
        // The message carries only a data bundle with "stol", delivered straight to the service's
        // handler.
        Robolectric.setupService(MessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    /**
     * Finds a posted notification by its title extra and fails the test if none matches.
     */
    private Notification posted(String title) {
        for (Notification n : notifications.getAllNotifications())
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        throw new AssertionError("no notification " + title);
    }

    @Test
    public void readyOrderNotifiesTapShowsItInMainAndDismissAllClears() throws Exception {
        pref.edit().putBoolean("notif", true).commit();
        kitchenSays("5");
        kitchenSays("8");

        // Sending the content intent of table 5 starts an activity through the application, where
        // the test picks it up.
        posted("STOL 5").contentIntent.send();
        Intent tap = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // MainActivity built with that intent shows the dialog whose title repeats the
        // notification's title.
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("STOL 5", dialog.getTitle());
        assertEquals("Narudžba je spremna!", dialog.getMessage());

        posted("New Orders").actions[0].actionIntent.send();
        // The action's intent is delivered through the main looper, so it is idled before checking
        // that every notification is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void nothingIsPostedWhenNotifIsOff() {
        kitchenSays("5");
        // "notif" is never set in this test, so nothing is posted.
        assertEquals(List.of(), notifications.getAllNotifications());
    }
}
