package de.belnorio.android.calspred;

import android.text.Editable;
import android.text.SpannedString;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * This button handler inserts the button's text at the actual cursor position.
 */
class PasteListener implements View.OnClickListener, View.OnLongClickListener {
	public PasteListener(TextView button, EditText edit, Calculator calc) {
		calculator = calc;
	    editText = edit;
		// button must be non-null. Its text is copied once here and pasted on every click.
		savedText = new SpannedString(button.getText());
		if (button != null) {
			button.setOnClickListener(this);
			button.setOnLongClickListener(this);
		}
    }
    
    /** Inserts the saved text
     * into the current input */
	@Override
	public void onClick(View v) {
	    editText.requestFocus();
	    int selBegin = editText.getSelectionStart();
	    int selEnd = editText.getSelectionEnd();
        // The selection may run backwards, so it is ordered before replacing. An empty selection
        // just inserts at the cursor. The cursor ends after the text.
        final int spos = Math.min(selBegin, selEnd);
        final Editable content = editText.getText();
	    content.replace(spos, Math.max(selBegin, selEnd), savedText, 0, savedText.length());
	    editText.setSelection(spos + savedText.length());
	    calculator.inputChanged();
	    // Also record this insertion
	    CellKey cellKey = new CellKey (
	            calculator.currentColumn(), calculator.currentRow());
	    // The text is recorded after insertion, so RestoreListener can revert to the stored cell
	    // input.
	    calculator.editedInputs.put(cellKey,
                editText.getText().toString());
        calculator.evaluate(false);
        calculator.refresh();
	}
	
	/** Long clicks are consumed without further action.
	 */
	public boolean onLongClick (View v) {
	    // Consuming the long press keeps it from also triggering onClick.
	    return true;
    }
    
	Calculator calculator;
    private final EditText editText;
	private final SpannedString savedText;
}
