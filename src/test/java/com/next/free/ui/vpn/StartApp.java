/*
 * Runs as a manual start rather than a check: it has no assertions and passes unless a step throws
 * or waitUntil times out. The next screen is whatever the splash picks, and print walks the view
 * tree depth first.
 */
package com.next.free.ui.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.next.free.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start (README): launches FirstClass as the launcher does, with the config server stand-in
 * up, runs the main looper until the splash opens the next screen, then prints that screen and
 * its visible texts.
 */
public class StartApp extends AppTestBase {

    private Intent nextStarted;

    @Test
    public void start() throws Exception {
        // The launcher category makes the intent match the one that starts the app from the home
        // screen.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(FirstClass.class, launch).setup();
        System.out.println("Splash: FirstClass");
        Application app = RuntimeEnvironment.getApplication();
        waitUntil(() -> (nextStarted = shadowOf(app).getNextStartedActivity()) != null);
        // Turns the started intent's class name back into an Activity class, so Robolectric can
        // build and set it up with that same intent.
        Class<? extends Activity> screen = Class.forName(nextStarted.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, nextStarted).setup().get();
        idleFor(3000);
        System.out.println("Screen: " + screen.getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is not visible hides its whole subtree, so returning here skips all its
        // children. Empty texts are not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
