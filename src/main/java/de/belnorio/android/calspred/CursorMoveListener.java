package de.belnorio.android.calspred;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * This class provides cursor navigation to the various navigation buttons.
 */
class CursorMoveListener implements View.OnClickListener {
	public CursorMoveListener(TextView button, EditText edit, boolean fwd, Calculator calc) {
		editText = edit;
		forward = fwd;
		if (button != null) {
            new RepeatClickHandler(this, button);
            button.setOnClickListener(this);
        }
		calculator = calc;
    }
	@Override
	public void onClick(View v) {
	    // While selecting, only the selection start moves and the end stays anchored. The start
	    // may pass the end.
	    if (calculator.isSelecting()) {
	        // Shift selection in given direction;
	    	int selEnd = editText.getSelectionEnd();
	        int selBegin = editText.getSelectionStart();
	        if (!forward && selBegin > 0)
	            --selBegin;
	        if (forward && selBegin < editText.getText().length())
	            ++selBegin;
		    editText.setSelection(selBegin, selEnd);
	    	// Only a selection change triggers evaluation; plain cursor moves do not.
	    	calculator.evaluate(false);
	    } else {
	        // Move the cursor in the given direction
	        int pos = editText.getSelectionStart();
	        // Without a cursor, start at the beginning
	        if (pos < 0) pos = 0;
	        // The position stays within 0 and the text length.
	        if (!forward && pos > 0)
	            --pos;
	        if (forward && pos < editText.getText().length())
	            ++pos;
	        editText.setSelection(pos, pos);
    	}
	}
	private final EditText editText;
	private final boolean forward;
	private final Calculator calculator;
}
