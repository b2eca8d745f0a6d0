/*
 * Creator that rebuilds a zzaxl by reading tagged fields until the parcel position reaches the end
 * value from b_2.b. It then passes them to the constructor in field-id order 2 to 6.
 */
package com.google.android.gms.internal.ads;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.b_2;

public final class ll implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = b_2.b(parcel);
        // A default stays in place for any id that never appears, and if an id repeats, the later
        // read wins.
        String stringField = null;
        boolean firstFlag = false;
        boolean secondFlag = false;
        int firstInt = 0;
        int secondInt = 0;
        while (parcel.dataPosition() < end) {
            int header = b_2.a(parcel);
            int fieldId = b_2.a(header);
            if (fieldId == 2) {
                stringField = b_2.d(parcel, header);
            } else if (fieldId == 3) {
                firstInt = b_2.n(parcel, header);
            } else if (fieldId == 4) {
                secondInt = b_2.n(parcel, header);
            } else if (fieldId == 5) {
                firstFlag = b_2.h(parcel, header);
            } else if (fieldId != 6) {
                b_2.r(parcel, header);
            } else {
                secondFlag = b_2.h(parcel, header);
            }
        }
        b_2.g(parcel, end);
        return new zzaxl(stringField, firstInt, secondInt, firstFlag, secondFlag);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzaxl[size];
    }
}
