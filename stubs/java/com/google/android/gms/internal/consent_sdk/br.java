// Stand-in for the consent SDK's internal error: a() turns the code and message into a form error.
package com.google.android.gms.internal.consent_sdk;

import com.google.android.a.e_2;

public class br {

    private final int code;
    private final String message;

    public br(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public e_2 a() {
        return new e_2(code, message);
    }
}
