// Stand-in for the ad SDK, which no registry serves: reports completion, fetches and shows nothing.
package com.google.android.gms.ads.s;

import android.content.Context;

public final class Initializer {

    private Initializer() {
    }

    public static void initialize(Context context, d_2 listener) {
        listener.a(new c_2());
    }
}
