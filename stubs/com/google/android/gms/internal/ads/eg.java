// Stand-in for the ad SDK, which no registry serves: compile-level only.
package com.google.android.gms.internal.ads;

public interface eg {
}
