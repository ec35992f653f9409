// Stand-in for the consent SDK's entry point: one consent information object and one form store
// per process. It does no network work.
package com.google.android.gms.internal.consent_sdk;

import android.content.Context;
import com.google.android.a.c_2;

public class bl {

    private static bl instance;

    private final ab forms = new ab();
    private final c_2 info = new c_2(forms);

    public static synchronized bl a(Context context) {
        if (instance == null) {
            instance = new bl();
        }
        return instance;
    }

    public c_2 a() {
        return info;
    }

    public ab b() {
        return forms;
    }
}
