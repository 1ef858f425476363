package com.cyrafen.ltanytalk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a launcher would, with Robolectric as its host: resolves the manifest's launcher entry,
 * starts it, follows the activities it starts, and prints the screen in front. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // This takes the first launcher entry and throws if the manifest declares none.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
        Activity front = null;
        // The loop follows the chain until an activity starts nothing. Each activity is built with
        // the intent that started it.
        for (Class<?> cls = Class.forName(info.activityInfo.name); cls != null; ) {
            // setup drives the activity through create, start and resume to visible.
            front = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
            intent = shadowOf(front).getNextStartedActivity();
            // An intent without a component would throw here.
            cls = intent == null ? null : Class.forName(intent.getComponent().getClassName());
        }
        System.out.println("In front: " + front.getClass().getSimpleName());
    }
}
