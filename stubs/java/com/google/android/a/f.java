// Stand-in for the consent SDK's form-loading callbacks; it only declares the two listeners.
package com.google.android.a;

public final class f {

    public interface a_2 {
        void onConsentFormLoadFailure(e_2 error);
    }

    public interface b_2 {
        void onConsentFormLoadSuccess(com.google.android.a.b_2 form);
    }

    private f() {
    }
}
