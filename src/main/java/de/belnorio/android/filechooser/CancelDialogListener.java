/*
 * Closes a dialog with a given id on its owner activity when the attached cancel button is
 * clicked.
 */
package de.belnorio.android.filechooser;

import android.view.View;
import android.widget.Button;

class CancelDialogListener implements View.OnClickListener {
	
	final FileChooser owner;
	private final int dialogId;

	public CancelDialogListener(FileChooser owner, Button cancelButton, int id) {
        this.owner = owner;
		this.dialogId = id;
		// A null button leaves the listener unregistered.
		if (cancelButton != null) {
			cancelButton.setOnClickListener(this);
		}
	}
	
	@Override
	public void onClick(View v) {
        owner.dismissDialog(dialogId);
	}
	
	
}
