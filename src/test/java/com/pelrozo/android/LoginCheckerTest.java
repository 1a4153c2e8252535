package com.pelrozo.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginCheckerTest extends AppTestBase {

    @Test
    public void freshInstallOpensLogin() {
        LoginChecker checker = Robolectric.buildActivity(LoginChecker.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(checker).getNextStartedActivity().getComponent().getClassName());
    }
}
