// Stand-in for the ad SDK, which no registry serves: compile-level only.
package com.google.android.gms.internal.ads;

import android.os.IBinder;
import android.os.Parcel;

import java.util.concurrent.Callable;

import org.json.JSONObject;

abstract class iu1 {
    iu1(String descriptor) {
    }

    protected abstract boolean a(int code, Parcel data, Parcel reply, int flags);
}

interface m1 {
    void a(z0 ad);
}

interface z0 {
}

final class b1 implements z0 {
    b1(IBinder binder) {
    }
}

final class o1 implements m1 {
    o1(IBinder binder) {
    }

    @Override
    public void a(z0 ad) {
    }
}

interface w11 {
    void a(Object target);
}

interface kf {
    void i(int value);
}

final class zzaxl {
    zzaxl(String stringField, int firstInt, int secondInt, boolean firstFlag, boolean secondFlag) {
    }
}

interface ps1 {
    Object get();
}

interface ds1 {
    Object get();
}

class p00 {
}

final class js1 {
    static void a(Object value, String message) {
    }
}

interface po0 {
    ab1 a(v21 request, n21 adResponse);

    boolean b(v21 request, n21 adResponse);
}

interface ab1 {
    Object get();
}

interface y91 {
    ab1 a(Object value) throws Exception;
}

interface db1 {
}

final class na1 {
    static ab1 a(Object value) {
        return null;
    }

    static ab1 a(ab1 future, y91 function, db1 executor) {
        return null;
    }

    static Joined a(ab1 first, ab1 second) {
        return null;
    }

    static final class Joined {
        ab1 a(Callable task, db1 executor) {
            return null;
        }
    }
}

final class to0 implements y91 {
    static final to0 a = new to0();

    @Override
    public ab1 a(Object value) {
        return null;
    }
}

final class so0 implements y91 {
    static final so0 a = new so0();

    @Override
    public ab1 a(Object value) {
        return null;
    }
}

final class wi0 {
    wi0(int code) {
    }
}

final class dk {
    static JSONObject a(String key, Object value) {
        return null;
    }
}

interface ee0 {
    ab1 a(String name, JSONObject payload);
}

interface hc0 {
    ab1 a(v21 request, n21 adResponse, JSONObject adJson);
}

class d90 {
    Engines c() {
        return null;
    }

    ma0 a(qz first, xa0 second, p90 third) {
        return null;
    }

    static class Engines {
        ab1 a() {
            return null;
        }

        void a(ab1 future) {
        }

        void a(int count) {
        }
    }
}

class v21 {
    Config a;

    static class Config {
        Options a;
    }

    static class Options {
        int k;
    }
}

class n21 {
    r21 p_2;
}

class r21 {
    Object c;
}

final class qz {
    qz(v21 request, n21 adResponse, Object extra) {
    }
}

interface ka0 {
    Object t();
}

final class xa0 {
    xa0(ka0 response) {
    }
}

final class p90 {
    p90(JSONObject adJson, ee0 engine) {
    }
}

interface ma0 {
    Object g();

    Part h();

    Part i();

    Part j();

    interface Part {
        void a();

        void a(Object value);
    }
}
