/*
 * Cancelling the dialog only interrupts the thread; it stops only if the code it runs checks for
 * or reacts to interruption.
 */
package de.belnorio.android.calspred.currency;

import android.content.DialogInterface;

class ThreadCancelListener implements DialogInterface.OnCancelListener {
    private final Thread thread;

    ThreadCancelListener(Thread thread) {
        this.thread = thread;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        thread.interrupt();
    }
}
