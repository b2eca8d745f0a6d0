/*
 * On each allowed click, replaces a fixed range of the input with a fixed text, puts the cursor
 * after it and re-evaluates.
 */
package de.belnorio.android.calspred;

import android.text.Editable;
import android.text.SpannedString;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * A button to insert some small piece of text.
 */
class TextInsertListener implements View.OnClickListener {
	public TextInsertListener(Button button, EditText edit, String txt, Calculator calc,
                              int start, int end) {
		calculator = calc;
		editText = edit;
		text = new SpannedString(txt);
		button.setOnClickListener(this);
        this.start = start;
        this.end = end;
    }
	@Override
	public void onClick(View v) {
	    if (!Calculator.isAllowed(calculator.accessState())) return;
	    editText.requestFocus();
	    // The range is set at construction, not read from the live selection, and it may be
	    // reversed. For start 5 and end 2, characters 2 to 4 are replaced and the cursor goes to 2
	    // plus the text length.
	    final int spos = Math.min(start, end);
        final Editable content = editText.getText();
	    content.replace(spos, Math.max(start, end), text, 0, text.length());
	    editText.setSelection(spos + text.length());
	    calculator.inputChanged();
	    calculator.evaluate(false);
	    calculator.refresh();
    }
	Calculator calculator;
	private final EditText editText;
	private final SpannedString text;
    private final int start;
    private final int end;
}
