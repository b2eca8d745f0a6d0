package de.belnorio.android.calspred;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * This button handler restores an recent input to the actual
 * cell if it has been overwritten, or removes
 * the current input entirely otherwise
 */
class RestoreListener implements View.OnClickListener, View.OnLongClickListener {
	public RestoreListener(TextView clearButton, EditText edit, Calculator calc) {
		calculator = calc;
	    editText = edit;
		if (clearButton != null) {
			clearButton.setOnClickListener(this);
			clearButton.setOnLongClickListener(this);
		}
    }
    
    /** Restores an accidentally changed cell */
	@Override
	public void onClick(View v) {
	       CellKey cellKey = new CellKey (
               calculator.currentColumn(), calculator.currentRow());
	       // The pending edit is removed in every case. A second click therefore always takes the
	       // clearing branch.
	       String oldVersion = calculator.editedInputs.remove(cellKey);
	       String current = calculator.cellInputs.get(cellKey);
           // With no pending edit, or one equal to the stored input, the cell input is dropped and
           // the field emptied. Otherwise the stored input, or "" if none, is put back. For
           // example, stored "2+3" and edited "2+4": first click shows "2+3", second click clears.
           if (oldVersion == null || oldVersion.equals(current)) {
               calculator.cellInputs.remove(cellKey);
               editText.requestFocus();
               editText.setText("");
           } else {
               if (current == null) current = "";
               editText.setText(current);
               editText.setSelection(current.length(), current.length());
           }
           calculator.inputChanged();
           calculator.evaluate(false);
           calculator.refresh();
	}
	
    /** A long click brings up
    * the settings.
    */
    public boolean onLongClick (View v) {
        // The long click is consumed, so no click follows it.
        calculator.showSettings();
        return true;
    }
    
	Calculator calculator;
    private final EditText editText;
}
