/*
 * Checks the screen shown once the VPN is connected: the ping result, the bad-connection button
 * and its scheduled work, and the one-time review row. It also checks the connected banner's rules
 * and the automatic disconnect. Each test opens MainActivity, sets the server name to France and
 * records every connectionState broadcast. connect loads a config and waits until the checking
 * text is gone.
 */
package com.next.free.ui.vpn.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkManager;

import com.google.gson.JsonObject;
import com.mars.free.next.vpn.R;
import com.next.free.AppTestBase;
import com.next.free.ui.vpn.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ConnectedFragmentTest extends AppTestBase {

    private final List<Intent> states = new ArrayList<>();
    private MainActivity activity;

    @Test
    public void pingSuccessShowsResultSchedulesDisconnectAndMenuReturnsHome() throws Exception {
        // The served config's ping URLs answer, so the fragment shows a good connection and a ping
        // time in milliseconds.
        ConnectedFragment fragment = connect(config());
        View view = fragment.requireView();
        assertEquals("Connection is good", text(view, R.id.OK_CONNECTION_TEXT));
        // The pattern requires two spaces after the colon and a whole number of milliseconds.
        assertTrue(text(view, R.id.PING).matches("Ping :  \\d+ ms"));
        assertEquals("fr", ConnectedFragment.getCountryCode("France"));
        Button badConnection = view.findViewById(R.id.rwrd_btn);
        assertEquals(View.VISIBLE, badConnection.getVisibility());
        assertEquals("Bad connection?", badConnection.getText().toString());
        badConnection.performClick();
        assertEquals("Trying to improve your connection...", text(view, R.id.BAD_CONNECTION_TEXT));
        // The bad-connection click must enqueue exactly one work request tagged JB_MARS_VPN.
        assertEquals(1, WorkManager.getInstance(activity).getWorkInfosByTag("JB_MARS_VPN").get().size());

        view.findViewById(R.id.cmenuBtn).performClick();
        // Idling for 0 ms runs the pending fragment transaction without advancing the clock.
        idleFor(0);
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f == fragment));
        assertEquals(0, MainActivity.fragmentDepth);
    }

    @Test
    public void deadPingUrlsSendTheStopUnlessAlwaysConnect() throws Exception {
        JsonObject config = config();
        // Points the first ping URL at local port 9, where nothing is expected to listen. The ping
        // then fails, and the stop must carry the stored disconnect_arg 42.
        config.addProperty("ping_url_1", "http://127.0.0.1:9/");
        prefs("app_pref").edit().putInt("disconnect_arg", 42).commit();
        assertEquals("Connection failed", text(connect(config).requireView(), R.id.BAD_CONNECTION_TEXT));
        assertStopSent(42);

        // With always_connect set to "true", the same dead URL still leads to the good-connection
        // text.
        config.addProperty("always_connect", "true");
        assertEquals("Connection is good", text(connect(config).requireView(), R.id.OK_CONNECTION_TEXT));
    }

    @Test
    public void reviewRowShowsOnceAtReviewLunchCountAndOpensPlay() throws Exception {
        // A stored lunch_count of 3 is expected to show the review row. Opening the screen raises
        // the count to 4, and the next open no longer shows the row.
        prefs("timers").edit().putInt("lunch_count", 3).commit();
        View view = connect(config()).requireView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.ratingDx).getVisibility());
        assertEquals(4, prefs("timers").getInt("lunch_count", 0));
        ((RatingBar) view.findViewById(R.id.ratingBar)).setRating(4);
        // The rating set just above must open the app's market page pinned to the store app, which
        // is the path LinkOpener takes for market links.
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("market://details?id=com.mars.free.next.vpn", play.getDataString());
        assertEquals("com.android.vending", play.getPackage());

        assertEquals(View.INVISIBLE, connect(config()).requireView().findViewById(R.id.ratingDx).getVisibility());
    }

    @Test
    public void connectedBannerFollowsItsRulesAndStartsCooldownOnClick() throws Exception {
        JsonObject config = config();
        // The first case pairs even_odd "even" with an odd open_counts of 1, which hides the
        // banner. The second case removes the connected_banner entry entirely, which also hides
        // it.
        config.getAsJsonObject("admob").getAsJsonObject("connected_banner").addProperty("even_odd", "even");
        prefs("timers").edit().putInt("open_counts", 1).commit();
        assertEquals(View.GONE, banner(connect(config)).getVisibility());
        config.getAsJsonObject("admob").remove("connected_banner");
        assertEquals(View.GONE, banner(connect(config)).getVisibility());

        View banner = banner(connect(config()));
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Seconds since the epoch, taken before the click. The stored cooldown time must fall
        // between this value and the time after the click, and the next open must hide the banner
        // while the cooldown runs.
        long clicked = System.currentTimeMillis() / 1000L;
        banner.findViewById(R.id.button).performClick();
        Intent offer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, offer.getAction());
        assertEquals("https://example.com/offer", offer.getDataString());
        long saved = prefs("timers").getLong("connected_banner", 0);
        assertTrue(saved >= clicked && saved <= System.currentTimeMillis() / 1000L);
        assertEquals(View.GONE, banner(connect(config())).getVisibility());
    }

    @Test
    public void autoDisconnectWorkerEndsTheSession() throws Exception {
        JsonObject config = config();
        // With disconnect_after_time set to 1, no stop may have been sent when the ping result
        // shows. The worker's -150 broadcast with disconnect_arg 7 must arrive afterwards.
        config.addProperty("disconnect_after_time", 1);
        prefs("app_pref").edit().putInt("disconnect_arg", 7).commit();
        connect(config);
        assertTrue(states.isEmpty());
        assertStopSent(7);
    }

    // The home screen, after its launch prompt (which counts lunch_count) has run.
    @Before
    public void openHome() throws Exception {
        load(config());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(2500);
        prefs("kotlin-pref").edit().putString("servername", "France").commit();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("connectionState"));
    }

    // Opens the connected screen as HomeFragment does on CONNECTED and waits for the ping result.
    private ConnectedFragment connect(JsonObject config) {
        load(config);
        ConnectedFragment fragment = new ConnectedFragment();
        // The depth is raised by hand to match the pushed fragment, so returning home brings it
        // back to 0.
        MainActivity.fragmentDepth++;
        activity.replaceFragment(fragment, false);
        waitUntil(() -> fragment.getView() != null
                && fragment.getView().findViewById(R.id.CHECK_CONNECTION_TEXT).getVisibility() == View.GONE);
        return fragment;
    }

    private void assertStopSent(int disconnectArg) {
        waitUntil(() -> !states.isEmpty());
        // Only the first recorded broadcast is checked, so the stop must be the first
        // connectionState sent after openHome registered the receiver.
        assertEquals(-150, states.get(0).getIntExtra("type", 0));
        assertEquals(disconnectArg, states.get(0).getIntExtra("disconnect_arg", 0));
    }

    private static View banner(ConnectedFragment fragment) {
        return fragment.requireView().findViewById(R.id.connected_banner);
    }

    private static String text(View view, int id) {
        TextView textView = view.findViewById(id);
        // Visibility is asserted first, so a hidden view holding old text cannot pass.
        assertEquals(View.VISIBLE, textView.getVisibility());
        return textView.getText().toString();
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
