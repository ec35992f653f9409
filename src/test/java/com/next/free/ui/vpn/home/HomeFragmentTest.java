/*
 * Robolectric tests that drive MainActivity's home screen end to end. Each test loads a remote
 * config, builds the activity, then acts through the ring, the server list and the dialogs, or
 * through "connectionState" local broadcasts. It then checks the connect-state drawable, the
 * shared preferences and V2RayServiceManager. openHome must run first, since it sets the activity
 * and home fields the other helpers read; pickServer, answerVpnPermission and connectTo build on
 * each other in that order. Waits use the inherited idleFor and waitUntil, because connecting,
 * navigation and broadcasts finish later on the main looper.
 */
package com.next.free.ui.vpn.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.android.gms.internal.consent_sdk.bl;
import com.mars.free.next.vpn.R;
import com.next.free.AppTestBase;
import com.next.free.ui.vpn.MainActivity;
import com.next.free.ui.vpn.servers.ServersFragment;
import com.v2ray.ang.service.V2RayServiceManager;
import com.v2ray.ang.service.V2RayVpnService;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

public class HomeFragmentTest extends AppTestBase {

    /**
     * Both fields are replaced by every openHome call, so after a second launch in one test they
     * refer to the newest activity and home screen.
     */
    private MainActivity activity;
    private HomeFragment home;

    @Before
    public void pauseFrames() {
        // the ring's endless animation would keep the looper busy at one instant
        ShadowChoreographer.setPaused(true);
    }

    private void openHome(JsonObject config) {
        load(config);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets navigation settle before the top fragment is read; if any fragment other than
        // HomeFragment were on top, the cast would throw ClassCastException.
        idleFor(100);
        home = (HomeFragment) top();
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    private void pickServer(int index) {
        home.getView().findViewById(R.id.circularProgressBar).performClick();
        waitUntil(() -> top() instanceof ServersFragment);
        ListView list = top().getView().findViewById(R.id.servers_list);
        // Clicks the row at index with position and id both set to index; getChildAt only finds
        // rows that are laid out, so index must be a visible row.
        list.performItemClick(list.getChildAt(index), index, index);
    }

    private void answerVpnPermission(boolean granted) {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (granted) {
            // A null prepare result makes VpnService.prepare report that no further consent is
            // needed once the app asks again after the grant.
            ShadowVpnService.setPrepareResult(null);
        }
        // The result is delivered for the same request intent the activity started, so its result
        // handler matches it to its own request.
        shadowOf(activity).receiveResult(request.intent, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    private void connectTo(int index) {
        pickServer(index);
        answerVpnPermission(true);
        waitUntil(() -> top() instanceof ConnectedFragment);
    }

    private int connectState() {
        ImageView state = home.getView().findViewById(R.id.connect_state);
        // Reads the resource id the shown drawable was created from, so tests compare it with
        // R.drawable.connected, connecting or disconnected.
        return shadowOf(state.getDrawable()).getCreatedFromResId();
    }

    /**
     * An Integer value is sent as an int extra and any other value is cast to String, so other
     * types would throw ClassCastException; the 100 ms idle lets the receiver run before the
     * caller asserts.
     */
    private void send(int type, String key, Object value) {
        Intent intent = new Intent("connectionState").putExtra("type", type);
        if (value instanceof Integer) {
            intent.putExtra(key, (Integer) value);
        } else {
            intent.putExtra(key, (String) value);
        }
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        idleFor(100);
    }

    @Test
    public void pickedServerConnectsAndTheTimerRuns() throws Exception {
        openHome(config());
        connectTo(1);
        // The picked index 1 is stored as current_server, and that server's name, France in the
        // test config, as servername.
        assertEquals(1, activity.getSharedPreferences("app_pref", Context.MODE_PRIVATE).getInt("current_server", -1));
        assertEquals("France", activity.getSharedPreferences("kotlin-pref", Context.MODE_PRIVATE).getString("servername", null));
        assertTrue(V2RayServiceManager.INSTANCE.isRunning(activity));
        assertEquals(R.drawable.connected, connectState());
        TextView timer = home.getView().findViewById(R.id.textView);
        // The prefix matches the timer's first ten seconds, from 00 : 00 : 00 to 00 : 00 : 09.
        waitUntil(() -> timer.getText().toString().startsWith("00 : 00 : 0"));
        assertTrue(timer.isShown());
        // the ticks while the service runs leave the reported traffic as it is
        vpnServiceRuns();
        send(0, "state", "CONNECTED");
        send(5, "byteIn", "12 B/s");
        // Clearing the text and waiting for it to refill proves at least one tick ran after the
        // byteIn broadcast, so the speed check below covers a tick.
        timer.setText("");
        waitUntil(() -> timer.length() > 0);
        assertEquals("12 B/s", ((TextView) home.getView().findViewById(R.id.download_speed)).getText().toString());
    }

    private void vpnServiceRuns() {
        ActivityManager.RunningServiceInfo vpn = new ActivityManager.RunningServiceInfo();
        vpn.service = new ComponentName(activity, V2RayVpnService.class);
        // ActivityManager's shadow now lists V2RayVpnService as running, for code that checks the
        // running services.
        shadowOf(activity.getSystemService(ActivityManager.class)).setServices(List.of(vpn));
    }

    @Test
    public void connectStopsWhenPermissionIsDeniedOrOffline() throws Exception {
        openHome(config());
        pickServer(1);
        answerVpnPermission(false);
        idleFor(100);
        assertEquals("Permission Deny !! ", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.disconnected, connectState());
        // With no active network the second pick must end in the Internet Error dialog, and the
        // service must not start.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        pickServer(1);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Internet Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(V2RayServiceManager.INSTANCE.isRunning(activity));
    }

    @Test
    public void serverThatIsNotUpInTimeGivesWayToTheNextWrappingToTheFirst() throws Exception {
        JsonObject config = config();
        JsonArray servers = config.getAsJsonArray("servers");
        // The inner set puts old server 2 at index 0 and returns old server 0, which the outer set
        // puts at index 2, swapping the two entries.
        servers.set(2, servers.set(0, servers.get(2)));
        config.addProperty("timeout", 3000);
        openHome(config);
        pickServer(2);
        answerVpnPermission(true);
        waitUntil(() -> "Failed,Going to next server,please wait...!".equals(ShadowToast.getTextOfLatestToast()));
        waitUntil(() -> top() instanceof ConnectedFragment);
        // After index 2 fails within the 3000 ms timeout, the next server wraps to index 0, which
        // now holds Netherlands.
        assertEquals(0, activity.getSharedPreferences("app_pref", Context.MODE_PRIVATE).getInt("current_server", -1));
        assertEquals("Netherlands", activity.getSharedPreferences("kotlin-pref", Context.MODE_PRIVATE).getString("servername", null));
    }

    @Test
    public void ringWhileConnectedOpensTheDisconnectDialog() throws Exception {
        openHome(config());
        connectTo(1);
        // Leaves ConnectedFragment for the home screen, where the ring opens the disconnect dialog
        // instead of the server list.
        activity.onBackPressed();
        idleFor(100);
        View ring = home.getView().findViewById(R.id.circularProgressBar);
        ring.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // back_to_main only closes the dialog; the asserts below show the connection stays up.
        dialog.findViewById(R.id.back_to_main).performClick();
        assertFalse(dialog.isShowing());
        idleFor(100);
        assertTrue(V2RayServiceManager.INSTANCE.isRunning(activity));
        assertEquals(R.drawable.connected, connectState());
        ring.performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // AdsManager.loadInto settles the ad slot at once with no ad, so the wait spinner is gone
        // and Confirm is enabled.
        assertEquals(View.GONE, dialog.findViewById(R.id.progressBar3).getVisibility());
        assertTrue(dialog.findViewById(R.id.disconnect_confirm).isEnabled());
        dialog.findViewById(R.id.disconnect_confirm).performClick();
        idleFor(100);
        assertFalse(V2RayServiceManager.INSTANCE.isRunning(activity));
        assertEquals(R.drawable.disconnected, connectState());
        assertFalse(home.getView().findViewById(R.id.textView).isShown());
    }

    @Test
    public void statusBroadcastsDriveTheHomeScreen() throws Exception {
        openHome(config());
        // A byteIn broadcast is shown even before any connection exists.
        send(5, "byteIn", "12 B/s");
        TextView download = home.getView().findViewById(R.id.download_speed);
        assertEquals("12 B/s", download.getText().toString());
        assertTrue(download.isShown());
        send(0, "state", "CONNECTED");
        waitUntil(() -> top() instanceof ConnectedFragment);
        assertEquals(R.drawable.connected, connectState());
        activity.getSharedPreferences("app_pref", Context.MODE_PRIVATE).edit().putInt("disconnect_arg", 7).commit();
        // A -150 broadcast disconnects only when its disconnect_arg equals the stored one: 8
        // against the stored 7 is ignored, and 7 disconnects.
        send(-150, "disconnect_arg", 8);
        assertEquals(R.drawable.connected, connectState());
        send(-150, "disconnect_arg", 7);
        assertEquals(R.drawable.disconnected, connectState());
        vpnServiceRuns();
        // With the VPN service listed as running, a type 10 retry broadcast switches the state to
        // connecting.
        send(10, "retry", 0);
        assertEquals(R.drawable.connecting, connectState());
    }

    @Test
    public void launchPromptsFollowTheConfig() throws Exception {
        JsonObject config = config();
        config.addProperty("version", 3);
        openHome(config);
        // The consent stub leaves status 1, consent not required, after its update succeeds.
        assertEquals(1, bl.a(activity).a().a());
        // The 2100 ms idle lets the delayed launch prompt appear; with config version 3 it is the
        // rating dialog, whose neutral button opens the store page.
        idleFor(2100);
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate us", shadowOf(rating).getTitle());
        rating.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idleFor(100);
        assertEquals("market://details?id=com.mars.free.next.vpn", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(1, activity.getSharedPreferences("timers", Context.MODE_PRIVATE).getInt("lunch_count", 0));

        // A second launch with the default config reuses the stored prefs and shows the news
        // snackbar, recording its time under snack.
        openHome(config());
        idleFor(2100);
        TextView snack = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Try our new servers", snack.getText().toString());
        assertTrue(activity.getSharedPreferences("timers", Context.MODE_PRIVATE).getLong("snack", 0) > 0);
        ((View) snack.getParent().getParent()).performClick();
        // Clicking the snackbar layout opens the news link; a third launch with the same stored
        // timers shows no snackbar.
        assertEquals("https://example.com/news", shadowOf(activity).getNextStartedActivity().getDataString());
        openHome(config());
        idleFor(2100);
        assertEquals(null, activity.findViewById(com.google.android.material.R.id.snackbar_text));
    }
}
