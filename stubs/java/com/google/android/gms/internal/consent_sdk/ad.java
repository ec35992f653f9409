// Stand-in for the consent SDK's form source: where a form page comes from (base url and html).
// a() makes a loader for it. Nothing in this stand-in creates one.
package com.google.android.gms.internal.consent_sdk;

import android.content.Context;

public class ad {

    public final Context context;
    public final String a;
    public final String b;

    public ad(Context context, String baseUrl, String html) {
        this.context = context;
        this.a = baseUrl;
        this.b = html;
    }

    public y a() {
        return new y(this, new ag(context));
    }
}
