package de.belnorio.android.calspred;

import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.belnorio.android.calspredlight.R;

/**
 * This class handles clicks and long clicks on a spreadsheet cell.
 * A click selects the cell, a long click inserts its name into the input.
 */
class CellListener implements View.OnClickListener, View.OnLongClickListener {
	public CellListener (TextView button, EditText edit, Calculator calc,
                         final int rowval, final int colval) {
		calculator = calc;
		cellView = button;
        editText = edit;
		if (button != null) {
			button.setOnClickListener(this);
			button.setOnLongClickListener(this);
			// The key is built column first, the same order used for CellKey throughout this
			// package.
			button.setTag(R.id.cell, new CellKey(colval, rowval));
		}
		col = colval;
		row = rowval;
    }
    
    public TextView getView() {
        return cellView;
    }
    public int getCol () { return col; }
    public int getRow () { return row; }
    
	@Override
    public void onClick (View v) {
		// Cells with both column and row below 2 respond without an access check. For example,
		// (1,1) always selects, while (2,0) needs isAllowed.
		if (col >= 2 || row >= 2)
		    if (!Calculator.isAllowed(calculator.accessState())) return;
		// A negative column or row leaves the current one unchanged.
		if (col >= 0) {
		    calculator.setCurrentColumn(col);
        }
		if (row >= 0) {
		    calculator.setCurrentRow(row);
        }
        // The sheet is recalculated before the current cell is shown and the view refreshed.
        calculator.recalculate();
        calculator.showCurrentCell();
        calculator.refresh();
	}
	
	@Override
    public boolean onLongClick (View v) {
	    // As for a click, cells beyond A1:B2 need isAllowed. A denied long click is still consumed.
	    if (col >= 2 || row >= 2)
		    if (!Calculator.isAllowed(calculator.accessState())) return true;
	    // Long-clicking the current cell inserts nothing but still consumes the click.
	    if (col == calculator.currentColumn() &&
	        row == calculator.currentRow()) return true;
	    
	        editText.requestFocus();
	        int selBegin = editText.getSelectionStart();
	        int selEnd = editText.getSelectionEnd();
	        CharSequence name = Calculator.cellName(col, row);
	        final int spos = Math.min(selBegin, selEnd);
	        // Put a space before the new name
            final Editable content = editText.getText();
            // A space is added only when the name does not start the text and no space precedes
            // it. For example, after "3*" the text becomes "3* " plus the name.
            if (spos > 0 && content.charAt(spos - 1) != ' ') {
                name = " " + name;
            }
	        content.replace(spos, Math.max(selBegin, selEnd), name, 0, name.length());
	    calculator.inputChanged();
	    // Also record this insertion
        CellKey cellKey = new CellKey (
                calculator.currentColumn(), calculator.currentRow());
	    // Recording the edited text lets RestoreListener return to the stored cell input later.
	    calculator.editedInputs.put(cellKey, editText.getText().toString());
        calculator.evaluate(false);
        calculator.refresh();
	    calculator.showCurrentCell();
	    return true;
	}
	
	Calculator calculator;
	private final TextView cellView;
    private final EditText editText;
	private final int col;
	private final int row;
}
