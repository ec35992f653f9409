// Stand-in for the consent SDK's consent information. An update always succeeds and leaves
// consent not required (status 1); a form is available only if the form store holds a source.
package com.google.android.a;

import android.app.Activity;
import com.google.android.gms.internal.consent_sdk.ab;

public class c_2 {

    public interface UpdateSuccessListener {
        void onUpdateSuccess();
    }

    public interface UpdateFailureListener {
        void onUpdateFailure(e_2 error);
    }

    private final ab forms;
    // 0: unknown, 1: not required, 2: required
    private volatile int status;

    public c_2(ab forms) {
        this.forms = forms;
    }

    public void a(Activity activity, d_2 params, UpdateSuccessListener onSuccess, UpdateFailureListener onFailure) {
        status = 1;
        onSuccess.onUpdateSuccess();
    }

    public boolean b() {
        return forms.b.get() != null;
    }

    public int a() {
        return status;
    }
}
