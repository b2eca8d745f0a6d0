// Stand-in for the ad SDK, which no registry serves: compile-level only.
package com.google.android.gms.ads.internal;

import android.content.Context;

import com.google.android.gms.internal.ads.eg;

public class c_2 {

    public c_2(Context context, eg dependency, Object extra) {
    }
}
