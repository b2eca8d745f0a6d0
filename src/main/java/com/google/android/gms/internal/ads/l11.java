/*
 * Keeps one int, and a(target) casts target to kf and calls its i with that int.
 */
package com.google.android.gms.internal.ads;

final class l11 implements w11 {
    private final int a;

    l11(int value) {
        this.a = value;
    }

    @Override
    public final void a(Object target) {
        int value = this.a;
        ((kf) target).i(value);
    }
}
