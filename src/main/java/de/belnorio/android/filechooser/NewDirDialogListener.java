/*
 * Handles the new-folder dialog's set button: it closes the dialog, creates the typed directory
 * inside the chooser's current directory, and reloads the listing.
 */
package de.belnorio.android.filechooser;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;

class NewDirDialogListener implements View.OnClickListener {

	final FileChooser owner;
	private final EditText nameInput;
	private final int dialogId;

	public NewDirDialogListener(FileChooser owner, Button setButton, EditText nameView, int id) {
        this.owner = owner;
		this.nameInput = nameView;
		// The set button is registered without a null check, so the dialog layout must contain it.
		setButton.setOnClickListener(this);
		this.dialogId = id;
	}

	@Override
	public void onClick(View v) {
		// The dialog closes before the name is checked, so an empty name closes it without
		// creating anything.
		owner.dismissDialog(dialogId);
		String name = nameInput.getText().toString();
		if (name.length() > 0) {
			File newDirectory = new File(owner.currentDir, name);
			// The listing reloads whether or not mkdir succeeded.
			newDirectory.mkdir();
			owner.showDirectory(owner.currentDir);
		}
	}


}
