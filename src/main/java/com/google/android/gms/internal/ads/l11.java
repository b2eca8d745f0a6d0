package com.google.android.gms.internal.ads;

final class l11 implements w11 {
    private final int value;

    l11(int value) {
        this.value = value;
    }

    @Override
    public final void a(Object target) {
        ((kf) target).i(this.value);
    }
}
