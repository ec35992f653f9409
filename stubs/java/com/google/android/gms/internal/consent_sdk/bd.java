// Stand-in for the consent SDK's main-thread helper: a is a Handler on the main looper, a()
// checks that the caller is on the main thread.
package com.google.android.gms.internal.consent_sdk;

import android.os.Handler;
import android.os.Looper;

public class bd {

    public static final Handler a = new Handler(Looper.getMainLooper());

    public static void a() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called on the main thread.");
        }
    }
}
