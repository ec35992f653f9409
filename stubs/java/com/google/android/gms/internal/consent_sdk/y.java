// Stand-in for the consent SDK's form loader state: the source page (b), the web view maker (c),
// the web view (d) and the pending load callbacks (e).
package com.google.android.gms.internal.consent_sdk;

import java.util.concurrent.atomic.AtomicReference;

public class y {

    public final ad b;
    public final Object c;
    public zzbg d;
    public final AtomicReference<x> e = new AtomicReference<>();

    public y(ad b, ag c) {
        this.b = b;
        this.c = c;
    }
}
