// Stand-in for the consent SDK's form web view client: a plain WebViewClient for that view.
package com.google.android.gms.internal.consent_sdk;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class af extends WebViewClient {

    private final WebView view;

    public af(WebView view) {
        this.view = view;
    }
}
