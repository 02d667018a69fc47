/*
 * Prints the launcher activity's first screen under the Russian locale. It then taps the button
 * and keeps running main-thread work until an activity start or a toast is recorded, and prints
 * whichever it got.
 */
package com.prilabex.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The start: Robolectric hosts the app; this starts its launcher activity, taps its button and prints what follows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class Launcher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launch intent's component, so whatever activity the manifest
        // marks as launcher is built. setup() takes it through create, start and resume.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Button button = activity.findViewById(R.id.open_button);
        System.out.println("title: " + ((TextView) activity.findViewById(R.id.textTitle)).getText());
        System.out.println("progress: " + ((ProgressBar) activity.findViewById(R.id.seekProgress_p)).getProgress());
        System.out.println("description: " + ((TextView) activity.findViewById(R.id.textDescription)).getText());
        System.out.println("button: " + button.getText() + (button.getVisibility() == View.VISIBLE ? " (shown)" : " (hidden)"));

        // Clearing earlier recorded starts ensures only a start caused by the click is picked up
        // below.
        shadowOf(app).clearNextStartedActivities();
        button.performClick();
        Intent started = null;
        // This waits at most 300 rounds with a 100 ms sleep each, about 30 s. It stops at the
        // first started intent or toast.
        for (int i = 0; i < 300 && started == null && ShadowToast.getLatestToast() == null; i++) {
            // Idling runs work that background threads posted to the main thread, such as results
            // delivered through observeOn(mainThread).
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedActivity();
            Thread.sleep(100);
        }
        if (started != null) {
            System.out.println("started: " + started.getAction() + " " + started.getType() + " " + started.getData());
        } else {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
