/*
 * When nothing is selected, wraps the whole input as 10↑(input). The resulting text is recorded as
 * the current cell's edited input, then reparsed and written back in its formatted form before
 * evaluating. With a selection the text is not wrapped, but it is still recorded, reparsed and
 * rewritten.
 */
package de.belnorio.android.calspred;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.math.expr.Expression;

/**
 * A button that raises 10 to the power of the input.
 */
class PowerListener implements View.OnClickListener {
	public PowerListener(TextView button, EditText edit, Calculator calc) {
		calculator = calc;
		editText = edit;
		if (button != null) button.setOnClickListener(this);
    }
	@Override
	public void onClick(View v) {
	    editText.requestFocus();
	    if (editText.getSelectionStart() == editText.getSelectionEnd()) {
	        // There is no selection, wrap the entire expression
	        String old = editText.getText().toString();
	        // For input "2.5", the text becomes "10↑(2.5)" before parsing.
	        editText.setText("10\u2191(" + old + ")");
        }
        int cp = editText.getText().length();
        editText.requestFocus();
        editText.setSelection(cp, cp);
        // Record the change
        CellKey cellKey = new CellKey (
                calculator.currentColumn(), calculator.currentRow());
   	     calculator.editedInputs.put(cellKey,
    	        editText.getText().toString());

   	    // The record above is made before this parse, so it holds the wrapped text as typed, not
   	    // the reformatted one.
   	    String exp = Calculator.normalizeExpression(editText.getText().toString().trim());
        Expression expr = Expression.parse(calculator.getParseContext(),
                exp);
   	    editText.setText(android.text.Html.fromHtml(
                expr.appendTo(new StringBuilder()).toString()));
        int cp2 = editText.getText().length();
        editText.setSelection(cp2, cp2);
        calculator.evaluate(false);
        calculator.refresh();
	}
	Calculator calculator;
	private final EditText editText;
}
