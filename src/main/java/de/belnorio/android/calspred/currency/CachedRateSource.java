package de.belnorio.android.calspred.currency;

import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;

import app.math.core.Quantity2;
import app.math.core.Unit;

import de.belnorio.android.calspred.Calculator;

/**
 * Unit whose measure is read from the shared rate cache under this unit's key.
 */
class CachedRateSource extends Unit {
    private final View view;
    private final Handler handler;

    public CachedRateSource(String name, Quantity2 quantity, View view, Handler handler) {
        super(name, quantity);
        this.view = view;
        this.handler = handler;
    }

    @Override
    public Quantity2 getMeasure() {
        // Checks at most once an hour, and only when updates are enabled. startTime is stamped
        // before starting, so lookups within the hour start no second download.
        if (CurrencyFunctions.currencyData.startTime + DateUtils.HOUR_IN_MILLIS < System.currentTimeMillis() && Calculator.updateEnabled) {
            // Cache is too old, fetch new exchange rates
            CurrencyFunctions.currencyData.startTime = System.currentTimeMillis();
            new RatesDownloader(view, handler).start();
        }
        // Returns what is cached now, without waiting for the download.
        return (Quantity2) CurrencyFunctions.currencyData.entries.get(getKey());
    }
}
