/*
 * On dialog cancel, interrupts the thread and stamps the shared end time with now, which
 * RatesDownloader later sends as its if-modified-since date.
 */
package de.belnorio.android.calspred.currency;

import android.content.DialogInterface;

class CancelStampListener implements DialogInterface.OnCancelListener {
    private final Thread thread;

    CancelStampListener(Thread thread) {
        this.thread = thread;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        thread.interrupt();
        CurrencyFunctions.currencyData.endTime = System.currentTimeMillis();
    }
}
