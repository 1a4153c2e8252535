/*
 * Launches the app's login check under Robolectric, follows the activity it starts to the first
 * real screen, prints the texts of that screen's visible views and renders its window to
 * target/start-screen.png. The login checker must be set up first, because the next screen's class
 * and extras come only from the intent it started.
 */
package com.pelrozo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (not a test: its name keeps it out of surefire's run). Starts the server's
 * stand-in and the launcher under Robolectric, follows the launch to the first screen, prints its
 * texts and writes target/start-screen.png:
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("Server stand-in at " + server.url());
        LoginChecker checker = Robolectric.buildActivity(LoginChecker.class).setup().get();
        // If the login check starts no activity this is null, and the next line fails with a
        // NullPointerException.
        Intent next = shadowOf(checker).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        // Runs the main looper's queued tasks so work posted during setup reaches the views before
        // they are printed and drawn.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        print(root);
        // The size comes from the laid-out decor view; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first; an invisible or gone view is skipped together with all of its
     * children.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
