// Stand-in for the consent SDK's form load timeout: if the load callbacks are still pending, it
// takes them and reports a failure.
package com.google.android.gms.internal.consent_sdk;

public class v implements Runnable {

    private final y loader;

    public v(y loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        x callbacks = loader.e.getAndSet(null);
        if (callbacks != null) {
            callbacks.failed.onConsentFormLoadFailure(new br(4, "Loading the form timed out.").a());
        }
    }
}
