/*
 * Declares eight void callbacks: a taking an int or a b_2, and six taking nothing.
 */
package com.google.android.gms.ads.t;

public interface d_2 {
    void a(int code);


    void a(b_2 result);


    void b0();


    void c0();


    void d0();


    void h0();


    void i();


    void j();
}
