/*
 * Thin facade: every instance method forwards to the ud given to the constructor. Both static
 * factories obtain a ud through ud.a and return its f().
 */
package com.google.android.gms.measurement.a;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.ud;

import java.util.List;
import java.util.Map;

public class a_2 {

    private final ud a;

    public a_2(ud a) {
        this.a = a;
    }

    public static a_2 a(Context context) {
        return ud.a(context).f();
    }

    public static a_2 a(Context context, String first, String second, String third, Bundle bundle) {
        return ud.a(context, first, second, third, bundle).f();
    }

    public long a() {
        return this.a.a();
    }

    public List a(String first, String second) {
        return this.a.a(first, second);
    }

    public Map a(String first, String second, boolean flag) {
        return this.a.a(first, second, flag);
    }

    public void a(Activity activity, String first, String second) {
        this.a.a(activity, first, second);
    }

    /**
     * a(Bundle) and b(Bundle) call the same ud method, with false here and true in b, and only b
     * returns the Bundle result.
     */
    public void a(Bundle bundle) {
        this.a.a(bundle, false);
    }

    public void a(String value) {
        this.a.a(value);
    }

    public void a(String first, String second, Bundle bundle) {
        this.a.a(first, second, bundle);
    }

    public void a(String first, String second, Object value) {
        this.a.a(first, second, value);
    }

    public Bundle b(Bundle bundle) {
        return this.a.a(bundle, true);
    }

    public String b() {
        return this.a.b();
    }

    public void b(String value) {
        this.a.b(value);
    }

    public void b(String first, String second, Bundle bundle) {
        this.a.b(first, second, bundle);
    }

    /**
     * The no-argument getters do not match by name: c uses g, d uses c, e uses d and f uses e.
     */
    public String c() {
        return this.a.g();
    }

    /**
     * Unlike a(Bundle) and b(Bundle), this passes the bundle to the single-argument ud.a.
     */
    public void c(Bundle bundle) {
        this.a.a(bundle);
    }

    public int c(String value) {
        return this.a.c(value);
    }

    public String d() {
        return this.a.c();
    }

    public String e() {
        return this.a.d();
    }

    public String f() {
        return this.a.e();
    }
}
