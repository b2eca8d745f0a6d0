package com.google.android.gms.measurement.a;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.ud;

import java.util.List;
import java.util.Map;

public class a_2 {

    private final ud delegate;

    public a_2(ud delegate) {
        this.delegate = delegate;
    }

    public static a_2 a(Context context) {
        return ud.a(context).f();
    }

    public static a_2 a(Context context, String first, String second, String third, Bundle bundle) {
        return ud.a(context, first, second, third, bundle).f();
    }

    public long a() {
        return this.delegate.a();
    }

    public List a(String first, String second) {
        return this.delegate.a(first, second);
    }

    public Map a(String first, String second, boolean flag) {
        return this.delegate.a(first, second, flag);
    }

    public void a(Activity activity, String first, String second) {
        this.delegate.a(activity, first, second);
    }

    public void a(Bundle bundle) {
        this.delegate.a(bundle, false);
    }

    public void a(String value) {
        this.delegate.a(value);
    }

    public void a(String first, String second, Bundle bundle) {
        this.delegate.a(first, second, bundle);
    }

    public void a(String first, String second, Object value) {
        this.delegate.a(first, second, value);
    }

    public Bundle b(Bundle bundle) {
        return this.delegate.a(bundle, true);
    }

    public String b() {
        return this.delegate.b();
    }

    public void b(String value) {
        this.delegate.b(value);
    }

    public void b(String first, String second, Bundle bundle) {
        this.delegate.b(first, second, bundle);
    }

    public String c() {
        return this.delegate.g();
    }

    public void c(Bundle bundle) {
        this.delegate.a(bundle);
    }

    public int c(String value) {
        return this.delegate.c(value);
    }

    public String d() {
        return this.delegate.c();
    }

    public String e() {
        return this.delegate.d();
    }

    public String f() {
        return this.delegate.e();
    }
}
