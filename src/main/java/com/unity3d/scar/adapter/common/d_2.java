/*
 * Base ad adapter that forwards the three signal-collection calls unchanged to the collector in
 * field a. It shows full-screen ads kept in map b under their ad unit id. Subclasses must set a
 * before any signal call and must fill b, because the show path only reads from it. A
 * ConcurrentHashMap backs b, so lookups and insertions from different threads need no extra
 * locking.
 */
package com.unity3d.scar.adapter.common;

import android.app.Activity;
import android.content.Context;

import com.unity3d.scar.adapter.common.scarads.IScarFullScreenAd;
import com.unity3d.scar.adapter.common.signals.ISignalCollectionListener;
import com.unity3d.scar.adapter.common.signals.ISignalsCollector;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class d_2 implements IScarAdapter {
    protected IAdsErrorHandler d;
    protected ISignalsCollector a;
    protected IScarFullScreenAd c;

    protected Map b = new ConcurrentHashMap();

    public d_2(IAdsErrorHandler errorHandler) {
        this.d = errorHandler;
    }

    @Override
    public void a(Context context, boolean silent, ISignalCollectionListener signalCollectionListener) {
        a.a(context, silent, signalCollectionListener);
    }

    @Override
    public void b(Context context, String adSourceId, d3.b_2 signalRequest, ISignalCollectionListener signalCollectionListener) {
        a.b(context, adSourceId, signalRequest, signalCollectionListener);
    }

    @Override
    public void c(Context context, List signalRequests, ISignalCollectionListener signalCollectionListener) {
        a.c(context, signalRequests, signalCollectionListener);
    }

    @Override
    public void e(final Activity activity, String placementId, String adUnitId) {
        // A missing ad unit is reported as a no-ad error through the handler in d. The method then
        // returns without changing c.
        IScarFullScreenAd ad = (IScarFullScreenAd) b.get(adUnitId);
        if (ad == null) {
            d.handleError(b_2.f(adUnitId, placementId, "Could not find ad for placement '"+ adUnitId+"'."));
            return;
        }
        // c records the ad being shown, replacing any earlier one.
        c = ad;

        // The runnable shows the local ad, so a later show for another ad unit cannot replace it.
        e_2.a(new Runnable() {
            public void run() {
                ad.show(activity);
            }
        });
    }
}
