/*
 * Dispatches dialog button clicks to the Runnable handlers held by the owning ConfirmDialog.
 */
package de.belnorio.android.calspred;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
	final ConfirmDialog owner;

	ConfirmClickListener(ConfirmDialog owner) {
		this.owner = owner;
	}

	/**
	 * Handlers are read from the owner at click time; a null handler, or any other button, does
	 * nothing.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			if (owner.negHandler != null)
				owner.negHandler.run();
		} else if (which == DialogInterface.BUTTON_POSITIVE) {
			if (owner.posHandler != null)
				owner.posHandler.run();
		}
	}
}
