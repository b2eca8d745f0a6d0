/*
 * Factory holding two providers. Each get() pulls a Context and an eg from them and builds a new
 * c_2 with null as its third argument, so nothing is cached.
 */
package com.google.android.gms.internal.ads;

import android.content.Context;

public final class o00 implements ds1 {
    private final ps1 a;
    private final ps1 b;

    private o00(p00 module, ps1 contextProvider, ps1 dependencyProvider) {
        this.a = contextProvider;
        this.b = dependencyProvider;
    }

    public static o00 a(p00 module, ps1 contextProvider, ps1 dependencyProvider) {
        return new o00(module, contextProvider, dependencyProvider);
    }

    @Override
    public final Object get() {
        com.google.android.gms.ads.internal.c_2 instance = new com.google.android.gms.ads.internal.c_2((Context) this.a.get(), (eg) this.b.get(), null);
        js1.a(instance, "Cannot return null from a non-@Nullable @Provides method");
        return instance;
    }
}
