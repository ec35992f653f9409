package com.next.free.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.next.free.util.RemoteConfig;

/**
 * Stand-in for the app's ad placements over an ad network that is not rebuilt here: no ad ever
 * loads or shows, so each check answers that none was shown and the app goes on at once. Only
 * whether a placement is on is read, from the config's admob.<placement>.status.
 */
public class UpdateChecker {

    public UpdateChecker(RemoteConfig remoteConfig) {
    }

    public static boolean isPlacementEnabled(String key, Context context, RemoteConfig remoteConfig) {
        return RemoteConfig.getNestedBoolean("admob", key, "status");
    }

    public static void onDisconnectRequested(Activity activity) {
    }

    public void check(Activity activity) {
    }

    // Whether an ad was shown at this placement.
    public boolean check(Activity activity, String placement) {
        return false;
    }

    public boolean checkPlacement(Activity activity, String placement) {
        return false;
    }

    public void showAd(Activity activity) {
    }

    public void loadAd(Activity activity) {
    }

    public void onResumed(Activity activity) {
    }

    public void attach(Activity activity, View rootView) {
    }

    public void onConnecting(Activity activity) {
    }

    public void proceed(Activity activity) {
    }
}
