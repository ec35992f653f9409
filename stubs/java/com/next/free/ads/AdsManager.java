package com.next.free.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mars.free.next.vpn.R;

/**
 * Stand-in for the app's disconnect ads over an ad network that is not rebuilt here: no ad ever
 * loads or shows, so what follows an ad happens at once.
 */
public class AdsManager {

    public AdsManager(Context context) {
    }

    // The disconnect dialog's ad slot settles with no ad: the wait ends and Confirm is enabled.
    public void loadInto(View dialogView, Context context) {
        dialogView.findViewById(R.id.progressBar3).setVisibility(View.GONE);
        dialogView.findViewById(R.id.disconnect_confirm).setEnabled(true);
    }

    // What follows the disconnect ad: the stop request for the session of disconnectArg.
    public static void showDisconnectAd(Activity activity, int disconnectArg) {
        Intent intent = new Intent("connectionState");
        intent.putExtra("type", -150);
        intent.putExtra("disconnect_arg", disconnectArg);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
    }
}
