// Stand-in for the consent SDK's form error: an error code and a message, nothing more.
package com.google.android.a;

public class e_2 {

    public final int code;
    public final String message;

    public e_2(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
