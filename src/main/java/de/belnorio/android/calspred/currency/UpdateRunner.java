/*
 * Runs the currency rate update away from the handler's thread: on that thread it starts a new
 * thread running itself, and any exception from the update is posted back as a message.
 */
package de.belnorio.android.calspred.currency;

import android.os.Handler;
import android.view.View;

import de.belnorio.android.calspred.MessageTask;

public class UpdateRunner implements Runnable {

    private final View view;

    private final Handler handler;

    public UpdateRunner(View view, Handler handler) {
        this.view = view;
        this.handler = handler;
    }

    @Override
    public void run() {
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            new Thread(this).start();
        } else {
            try {
                CurrencyFunctions.updateCurrencyRates(view, handler);
            } catch (Exception e) {
                handler.post(new MessageTask(view, e.getMessage(), 2000));
            }
        }
    }
}
