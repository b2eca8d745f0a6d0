/*
 * Shows a yes/no dialog with a message resource when run. Both buttons go to one
 * ConfirmClickListener, which receives this object and so its two package-visible handler fields.
 */
package de.belnorio.android.calspred;

import android.app.AlertDialog;
import android.view.View;

import de.belnorio.android.calspredlight.R;

/**
 * This class shows a yes/no confirmation dialog
 */
public class ConfirmDialog implements Runnable {
    public ConfirmDialog (View argView, int argMsgId,
                          Runnable argPosHandler, Runnable argNegHandler) {
        view = argView;
        msgId = argMsgId;
        posHandler = argPosHandler;
        negHandler = argNegHandler;
    }
    /**
     * As a Runnable this can be posted to a handler. If the anchor view's window is GONE by the
     * time it runs, no dialog appears.
     */
    public void run() {
        ConfirmClickListener handler = new ConfirmClickListener(this);
        
        // Only show the dialog while the window is visible
        if (view.getWindowVisibility() != View.GONE)
            new AlertDialog.Builder(view.getContext())
                .setMessage(msgId)
                .setPositiveButton(R.string.yes, handler)
                .setNegativeButton(R.string.no, handler)
                .show();
    }
    
    final Runnable posHandler;
    final Runnable negHandler;
    private final View view;
    private final int msgId;
}
