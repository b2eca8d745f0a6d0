/*
 * Binder stub base that turns incoming transactions into calls on a(z0) and wraps a raw IBinder as
 * an m1 for callers.
 */
package com.google.android.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public abstract class l1 extends iu1 implements m1 {
    public l1() {
        super("com.google.android.gms.ads.internal.formats.client.IOnContentAdLoadedListener");
    }

    @Override
    protected final boolean a(int code, Parcel data, Parcel reply, int flags) {
        // Only transaction code 1 is handled. Its single strong binder may be null, and then a
        // receives a null ad.
        if (code == 1) {
            IBinder binder = data.readStrongBinder();
            z0 ad;
            if (binder == null) {
                ad = null;
            } else {
                IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.formats.client.INativeContentAd");
                // A same-process object already implementing z0 is used directly; otherwise b1
                // wraps the remote binder.
                ad = queryLocalInterface instanceof z0 ? (z0) queryLocalInterface : new b1(binder);
            }
            a(ad);
            reply.writeNoException();
            return true;
        }
        return false;
    }

    public static m1 a(IBinder iBinder) {
        // Null in gives null out. A local m1 is returned as is, and anything else is wrapped in
        // o1.
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.formats.client.IOnContentAdLoadedListener");
        if (queryLocalInterface instanceof m1) {
            return (m1) queryLocalInterface;
        }
        return new o1(iBinder);
    }
}
