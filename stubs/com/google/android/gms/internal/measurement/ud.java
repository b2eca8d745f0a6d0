// Stand-in for the ad SDK, which no registry serves: compile-level only.
package com.google.android.gms.internal.measurement;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.measurement.a.a_2;

import java.util.List;
import java.util.Map;

/**
 * Every method has an empty body or returns null or zero, so both static factories yield null and
 * any call chained on their result throws NullPointerException.
 */
public class ud {

    public static ud a(Context context) {
        return null;
    }

    public static ud a(Context context, String first, String second, String third, Bundle bundle) {
        return null;
    }

    public a_2 f() {
        return null;
    }

    public long a() {
        return 0L;
    }

    public List a(String first, String second) {
        return null;
    }

    public Map a(String first, String second, boolean flag) {
        return null;
    }

    public void a(Activity activity, String first, String second) {
    }

    public Bundle a(Bundle bundle, boolean flag) {
        return null;
    }

    public void a(Bundle bundle) {
    }

    public void a(String value) {
    }

    public void a(String first, String second, Bundle bundle) {
    }

    public void a(String first, String second, Object value) {
    }

    public String b() {
        return null;
    }

    public void b(String value) {
    }

    public void b(String first, String second, Bundle bundle) {
    }

    public String c() {
        return null;
    }

    public int c(String value) {
        return 0;
    }

    public String d() {
        return null;
    }

    public String e() {
        return null;
    }

    public String g() {
        return null;
    }
}
