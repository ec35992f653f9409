// Stand-in for the consent SDK's form store. It holds no form source (b stays null) unless one
// is set; a hands out form builders.
package com.google.android.gms.internal.consent_sdk;

import java.util.concurrent.atomic.AtomicReference;

public class ab {

    public static class FormBuilders {
        public Object b() {
            return new t();
        }
    }

    public final FormBuilders a = new FormBuilders();
    public final AtomicReference<ad> b = new AtomicReference<>();
}
