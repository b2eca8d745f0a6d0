// Stand-in for the ad SDK, which no registry serves: compile-level only.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;

public final class b_2 {

    private b_2() {
    }

    public static int a(Parcel parcel) {
        return 0;
    }

    public static int a(int header) {
        return 0;
    }

    public static int b(Parcel parcel) {
        return 0;
    }

    public static String d(Parcel parcel, int header) {
        return null;
    }

    public static void g(Parcel parcel, int end) {
    }

    public static boolean h(Parcel parcel, int header) {
        return false;
    }

    public static int n(Parcel parcel, int header) {
        return 0;
    }

    public static void r(Parcel parcel, int header) {
    }
}
