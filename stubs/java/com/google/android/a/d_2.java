// Stand-in for the consent SDK's request parameters and their builder. It only keeps the flag.
package com.google.android.a;

public class d_2 {

    public static class a_2 {
        public boolean a;
    }

    private final boolean flag;

    public d_2(a_2 builder) {
        this.flag = builder.a;
    }
}
