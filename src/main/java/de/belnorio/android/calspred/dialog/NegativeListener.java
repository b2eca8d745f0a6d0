/*
 * Negative-button handler that does nothing, so the button only closes the dialog as alert dialogs
 * do by default.
 */
package de.belnorio.android.calspred.dialog;

import android.content.DialogInterface;

class NegativeListener implements DialogInterface.OnClickListener {
    NegativeListener(RateUpdateDialog owner) {
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // Do nothing
    }
}
