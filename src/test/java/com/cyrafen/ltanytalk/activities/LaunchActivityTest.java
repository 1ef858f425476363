/*
 * Drives the consent screen under Robolectric. Agreeing records that consent was given and hands
 * off to the screen the stored settings choose. Refusing closes the screen without storing
 * anything or starting another one.
 */
package com.cyrafen.ltanytalk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrafen.ltanytalk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The consent screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    private final SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE);

    /**
     * Requires the launch screen to finish itself when it hands off, then returns the class name
     * of the screen it started.
     */
    private static String started(LaunchActivity a) {
        assertTrue(a.isFinishing());
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void agreeIsRememberedAndOpensTheScreenChosenBySettings() {
        LaunchActivity a = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Before a choice is made, the consent screen starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
        a.findViewById(R.id.btn_agree).performClick();
        // Agreeing sets first_install to false, and later launches then skip consent.
        assertFalse(sp.getBoolean("first_install", true));
        assertEquals(MainActivity.class.getName(), started(a));

        // later starts skip consent
        sp.edit().putString("pref_app_mode", "1").commit();
        assertEquals(TallyActivity.class.getName(), started(Robolectric.buildActivity(LaunchActivity.class).setup().get()));
        sp.edit().putBoolean("pref_usb_camera", true).commit();
        // With the USB camera switch on and app mode still "1", the USB camera screen wins over
        // the tally screen.
        assertEquals(UsbCameraActivity.class.getName(), started(Robolectric.buildActivity(LaunchActivity.class).setup().get()));
    }

    @Test
    public void refuseCloses() {
        LaunchActivity a = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        a.findViewById(R.id.btn_RefuseQuit).performClick();
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
        // The getBoolean default of true also passes when the flag was never written.
        assertTrue(sp.getBoolean("first_install", true));
    }
}
