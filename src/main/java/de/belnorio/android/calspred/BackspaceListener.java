package de.belnorio.android.calspred;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * This button handler either removes the single character directly left of the cursor,
 * or the current selection.
 */
class BackspaceListener implements View.OnClickListener {
    public BackspaceListener(TextView clearButton, EditText edit, Calculator calc) {
        calculator = calc;
        editText = edit;
        if (clearButton != null) {
            clearButton.setOnClickListener(this);
            new RepeatClickHandler(this, clearButton);
        }
    }
    
    /** Deletes the left character or the current selection, if any */
    @Override
    public void onClick(View v) {
           editText.requestFocus();
           int selBegin = editText.getSelectionStart();
           int selEnd = editText.getSelectionEnd();
           
           // A selection is deleted whichever way it runs. At position 0 with no selection nothing
           // is removed.
           if (selBegin != selEnd) {
               // There is a selection
               editText.getText().replace(Math.min(selBegin, selEnd), Math.max(
                   selBegin, selEnd), "", 0, 0);
           } else if (selBegin > 0) {
               // Just a character to the left of the cursor
               editText.getText().replace(selBegin - 1, selBegin, "", 0, 0);
           }
           // These calls run even when nothing was deleted.
           calculator.inputChanged();
           calculator.evaluate(false);
           calculator.refresh();
    }
    
    Calculator calculator;
    private final EditText editText;
}
