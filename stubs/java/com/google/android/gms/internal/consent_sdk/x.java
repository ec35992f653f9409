// Stand-in for the consent SDK's pair of form load callbacks (loaded, failed).
package com.google.android.gms.internal.consent_sdk;

import com.google.android.a.f;

public class x {

    public final f.b_2 loaded;
    public final f.a_2 failed;

    public x(f.b_2 loaded, f.a_2 failed) {
        this.loaded = loaded;
        this.failed = failed;
    }
}
