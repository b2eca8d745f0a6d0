/*
 * Declares one callback, a, which receives a c_2 value and returns nothing.
 */
package com.google.android.gms.ads.s;

public interface d_2 {

    void a(c_2 result);
}
