/*
 * Checks in the background whether rates newer than the shared end time exist, using a HEAD
 * request so no body is fetched. A 200 reply posts a confirmation dialog carrying an UpdateRunner
 * and moves the end time to the server's Last-Modified date; any other reply, or any exception,
 * posts the message instead.
 */
package de.belnorio.android.calspred.currency;

import android.os.Handler;
import android.util.Log;
import android.view.View;

import de.belnorio.android.calspred.ConfirmDialog;
import de.belnorio.android.calspred.MessageTask;
import de.belnorio.android.calspredlight.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class RatesDownloader extends Thread {

    private final View view;

    private final Handler handler;

    public RatesDownloader(View view, Handler handler) {
        this.view = view;
        this.handler = handler;
    }

    @Override
    public void run() {
        // The message is built before the request, so it names the date of the rates already held.
        String msg = view.getContext().getString(R.string.currenciesfrom, new Date(CurrencyFunctions.currencyData.endTime));
        final MessageTask messageTask = new MessageTask(view, msg, 2000);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("https://www.ecb.europa.eu/stats/eurofxref/eurofxref-daily.xml")
                    .openConnection();
            connection.setReadTimeout(30000);
            connection.setConnectTimeout(30000);
            connection.setRequestMethod("HEAD");
            connection.setIfModifiedSince(CurrencyFunctions.currencyData.endTime);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Newer rates are available, ask before loading them
                handler.post(new ConfirmDialog(view, R.string.loadCurrencies, new UpdateRunner(view, handler), messageTask));
                // A reply without a Last-Modified header stores 0 here.
                CurrencyFunctions.currencyData.endTime = connection.getHeaderFieldDate("Last-Modified", 0);
                return;
            }
        } catch (Exception e) {
            Log.e("SunCalc", "Exception", e);
        }
        handler.post(messageTask);
    }
}
