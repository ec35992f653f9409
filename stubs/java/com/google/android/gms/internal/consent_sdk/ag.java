// Stand-in for the consent SDK's web view maker: a() creates the form's web view.
package com.google.android.gms.internal.consent_sdk;

import android.content.Context;

public class ag {

    private final Context context;

    public ag(Context context) {
        this.context = context;
    }

    public zzbg a() {
        return new zzbg(context);
    }
}
