package com.next.free.ads;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the app's ad loader over an ad network that is not rebuilt here: no ad ever loads
 * or shows, so loadedAd stays null and nothing is loading or pending.
 */
public class AdLoader {
    public static Object loadedAd = null;

    public AdLoader(Context context) {
    }

    public void load(Context context) {
    }

    public void show(Activity activity) {
    }

    public boolean isLoading(Context context) {
        return false;
    }

    public boolean isPending(Context context) {
        return false;
    }

    public void destroy() {
    }
}
