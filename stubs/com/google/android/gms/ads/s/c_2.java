// Stand-in for the ad SDK, which no registry serves: the initialisation status.
package com.google.android.gms.ads.s;

public final class c_2 {
}
