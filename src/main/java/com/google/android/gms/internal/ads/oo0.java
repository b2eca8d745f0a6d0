/*
 * Turns an ad response into native-ad futures. The public a runs the response JSON through the
 * engine method google.afma.nativeAds.preProcessJson, then maps the resulting array to one ad
 * future or, when several ads are requested, to a combined list. The private a waits on the engine
 * and on hc0's per-ad result, then assembles the ad through d90.
 */
package com.google.android.gms.internal.ads;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class oo0 implements po0 {
    private final d90 a;
    private final db1 b;
    private final hc0 c;

    public oo0(d90 a, db1 b, hc0 c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    @Override
    public final ab1 a(v21 request, n21 adResponse) {
        // The engine future is obtained and passed back to the same c() object before chaining on
        // it.
        ab1 engineFuture = this.a.c().a();
        this.a.c().a(engineFuture);
        ab1 preprocessed = na1.a(engineFuture, engine -> {
            JSONObject sdkParams = dk.a("isNonagon", true);
            JSONObject payload = new JSONObject();
            payload.put("response", adResponse.p_2.c);
            payload.put("sdk_params", sdkParams);
            return na1.a(((ee0) engine).a("google.afma.nativeAds.preProcessJson", payload), to0.a, this.b);
        }, this.b);
        return na1.a(preprocessed, result -> {
            JSONArray ads = (JSONArray) result;
            if (ads.length() == 0) {
                return na1.a(new wi0(3));
            }
            // A requested count of 1 or less, 0 included, takes only the first array element.
            int requested = request.a.a.k;
            int i = 0;
            if (requested > 1) {
                int length = ads.length();
                // Example: with k=3 and 2 ads, this records 2 and the list holds futures for ads 0
                // and 1 plus a wi0(3) future for slot 2.
                this.a.c().a(Math.min(length, request.a.a.k));
                List list = new ArrayList<>(request.a.a.k);
                for (; i < request.a.a.k; i++) {
                    list.add(i < length ? a(request, adResponse, ads.getJSONObject(i)) : na1.a(new wi0(3)));
                }
                return na1.a(list);
            }
            return na1.a(a(request, adResponse, ads.getJSONObject(0)), so0.a, this.b);
        }, this.b);
    }

    private final ab1 a(v21 request, n21 adResponse, JSONObject adJson) {
        ab1 engineFuture = this.a.c().a();
        ab1 responseFuture = this.c.a(request, adResponse, adJson);
        return na1.a(engineFuture, responseFuture).a(() -> {
            ka0 response = (ka0) responseFuture.get();
            ee0 engine = (ee0) engineFuture.get();
            ma0 ad = this.a.a(new qz(request, adResponse, null), new xa0(response), new p90(adJson, engine));
            ad.h().a();
            ad.i().a(engine);
            ad.j().a(response.t());
            return ad.g();
        }, this.b);
    }

    @Override
    public final boolean b(v21 request, n21 adResponse) {
        r21 payload = adResponse.p_2;
        // True only when both p_2 and its c are non-null, c being the value the public a sends as
        // "response".
        return (payload == null || payload.c == null) ? false : true;
    }
}
