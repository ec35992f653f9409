package com.next.free.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class LinkOpener {

    /**
     * Opens url in the app it belongs to: the Play Store for market links, Chrome for web links,
     * any app when that one is missing. A bare app id, such as the config's google_play, opens
     * that app's Play page.
     */
    public static void open(String url, Activity activity) {
        if (!url.contains(":")) {
            url = "market://details?id=" + url;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (url.startsWith("market")) {
            intent.setPackage("com.android.vending");
        } else if (url.startsWith("http") || url.startsWith("googlechrome")) {
            intent.setPackage("com.android.chrome");
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setPackage(null);
            activity.startActivity(intent);
        }
    }

    public void openLink(String url, Activity activity) {
        open(url, activity);
    }
}
