/*
 * Opens MainActivity's options menu items. The settings item starts SettingActivity. The download
 * item's intent is fed into DownloadAndInstallActivity, which finishes after fetching the APK from
 * "serverRoot". It then starts the package installer on success, or shows a toast on failure.
 */
package com.pelrozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends AppTestBase {

    private Intent clickMenu(int id) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clearing first means only the activity started by the menu click is returned, not one
        // started during setup.
        shadowOf(main).clearNextStartedActivities();
        assertTrue(shadowOf(main).clickMenuItem(id));
        return shadowOf(main).getNextStartedActivity();
    }

    private DownloadAndInstallActivity update() {
        // The intent produced by the download menu item is what starts the update screen, which is
        // then awaited until it finishes.
        DownloadAndInstallActivity update = Robolectric.buildActivity(DownloadAndInstallActivity.class,
                clickMenu(R.id.menu_download_apk)).setup().get();
        await(update::isFinishing);
        return update;
    }

    @Test
    public void settingsOpens() {
        assertEquals(SettingActivity.class.getName(), clickMenu(R.id.menu_setting).getComponent().getClassName());
    }

    @Test
    public void updateDownloadsApkAndStartsInstaller() {
        Intent install = shadowOf(update()).getNextStartedActivity();
        // The stub server counts APK requests, and exactly one is expected.
        assertEquals(1, server.apkDownloads());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void failedDownloadShowsToastAndCloses() {
        // Appending "/missing" to the root makes the download URL one the stub does not serve.
        pref.edit().putString("serverRoot", server.url() + "/missing").commit();
        assertNull(shadowOf(update()).getNextStartedActivity());
        assertEquals("Preuzimanje nije uspjelo", ShadowToast.getTextOfLatestToast());
    }
}
