/*
 * Drives the splash screen FirstClass through its paths. A first open goes through the privacy
 * notice, and a later open goes to main after a delay. Offline shows an error dialog, and a
 * notification link opens in a pinned app or in any app. Each test launches with ACTION_MAIN and
 * waits on the next started activity.
 */
package com.next.free.ui.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.mars.free.next.vpn.R;
import com.next.free.AppTestBase;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class FirstClassTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private Intent started;

    private void launch(Intent intent) {
        Robolectric.buildActivity(FirstClass.class, intent.setAction(Intent.ACTION_MAIN)).setup();
    }

    private Intent waitForNextStarted() {
        // Polls and keeps the started intent in a field, since the lambda cannot assign a local
        // variable.
        waitUntil(() -> (started = shadowOf(app).getNextStartedActivity()) != null);
        return started;
    }

    private SharedPreferences timers() {
        return app.getSharedPreferences("timers", Context.MODE_PRIVATE);
    }

    @Test
    public void firstOpenStoresConfigAndOpensPrivacyWhoseAcceptOpensMain() throws Exception {
        launch(new Intent());
        // With no open_counts stored, the test expects Privacy to be started. The bytecode pref
        // must then hold the config file exactly as VpnApp fetched it from the local server.
        assertEquals(Privacy.class.getName(), waitForNextStarted().getComponent().getClassName());
        assertEquals(Files.readString(Path.of("stubs/config/config.json")),
                app.getSharedPreferences("bytecode", Context.MODE_PRIVATE).getString("bytecode", null));

        Privacy privacy = Robolectric.buildActivity(Privacy.class, started).setup().get();
        privacy.findViewById(R.id.privacy_accept).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(privacy).getNextStartedActivity().getComponent().getClassName());
        assertTrue(privacy.isFinishing());
    }

    @Test
    public void laterOpenOpensMainThreeSecondsAfterTheSplash() {
        // A stored count of 1 marks a later open. The splash raising it to 2 is the sign that the
        // launch was handled, and the delay is timed from that point.
        timers().edit().putInt("open_counts", 1).commit();
        launch(new Intent());
        waitUntil(() -> timers().getInt("open_counts", 0) == 2);
        // Bounds the delay from both sides: nothing is started at 2800 ms, and main is started by
        // 3100 ms.
        idleFor(2800);
        assertNull(shadowOf(app).getNextStartedActivity());
        idleFor(300);
        assertEquals(MainActivity.class.getName(), waitForNextStarted().getComponent().getClassName());
    }

    @Test
    public void offlineShowsInternetErrorWithRetryAndExit() {
        // A null active network makes ConnectivityHelper report offline. VpnApp then sends type
        // network, and the splash shows the dialog instead of moving on.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        launch(new Intent());
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Internet Error", shadowOf(dialog).getTitle().toString());
        assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void notificationLinkOpensInPinnedApp() {
        launch(new Intent().putExtra("notf", "link").putExtra("link", "https://instagram.com/x"));
        // There is no wait here because the link intent is expected to start during setup itself.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://instagram.com/x"), view.getData());
        assertEquals("com.instagram.android", view.getPackage());
    }

    @Test
    public void notificationLinkOpensInAnyAppWherePinnedAppIsMissing() {
        Uri link = Uri.parse("https://instagram.com/x");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Main";
        // Only a generic browser is registered for the link, and activity checks are turned on.
        // Starting the intent pinned to a package therefore fails, and the retry without a package
        // goes through.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, link), browser);
        shadowOf(app).checkActivities(true);
        launch(new Intent().putExtra("notf", "link").putExtra("link", link.toString()));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(link, view.getData());
        assertNull(view.getPackage());
    }
}
