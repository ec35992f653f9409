// Stand-in for the consent SDK's form builder: it keeps the source it is given and returns it.
package com.google.android.gms.internal.consent_sdk;

public class t {

    private ad source;

    public void a(ad source) {
        this.source = source;
    }

    public ad a() {
        return source;
    }
}
