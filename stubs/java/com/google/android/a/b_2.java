// Stand-in for the consent SDK's loaded consent form. This stand-in never builds one.
package com.google.android.a;

import android.app.Activity;

public interface b_2 {

    interface DismissListener {
        void onDismissed(e_2 error);
    }

    void a(Activity activity, DismissListener onDismissed);
}
