// Stand-in for the ad SDK, which no registry serves: initialisation status.
package com.google.android.gms.ads.s;

public final class c_2 {

    private final boolean completed;

    public c_2(boolean completed) {
        this.completed = completed;
    }

    public boolean isCompleted() {
        return this.completed;
    }
}
