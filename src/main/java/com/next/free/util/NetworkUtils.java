/*
 * A static shortcut to ConnectivityHelper.isConnected with the same result.
 */
package com.next.free.util;

import android.content.Context;

public class NetworkUtils {

    public static boolean isConnected(Context context) {
        return new ConnectivityHelper().isConnected(context);
    }
}
