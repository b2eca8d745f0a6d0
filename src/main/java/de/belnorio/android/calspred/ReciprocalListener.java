/*
 * When nothing is selected, toggles a 1/(…) wrapper around the whole input. The resulting text is
 * recorded as the current cell's edited input, then reparsed and put back in its formatted form
 * before evaluating. With a selection nothing is wrapped, but the record, reparse and evaluation
 * still run.
 */
package de.belnorio.android.calspred;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.math.expr.Expression;

/**
 * A button for reciprocal
 */
class ReciprocalListener implements View.OnClickListener {
	public ReciprocalListener(TextView button, EditText edit, Calculator calc) {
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
	        // A second click undoes the first: "x+1" becomes "1/(x+1)" and then "x+1" again. Only
	        // the first three characters and the last character are tested.
	        if (old.startsWith("1/(") && old.endsWith(")")) {
                editText.setText(old.substring(3, old.length() - 1));
            } else
                editText.setText("1/(" + old + ")");
        }
        int cp = editText.getText().length();
        editText.requestFocus();
        editText.setSelection(cp, cp);
        // Record the change
        CellKey cellKey = new CellKey (
                calculator.currentColumn(), calculator.currentRow());
   	     calculator.editedInputs.put(cellKey,
    	        editText.getText().toString());

   	    String exp = Calculator.normalizeExpression(editText.getText().toString().trim());
        Expression expr = Expression.parse(calculator.getParseContext(),
                exp);
   	    editText.setText(android.text.Html.fromHtml(
                expr.appendTo(new StringBuilder()).toString()));
        int cp2 = editText.getText().length();
        editText.setSelection(cp2, cp2);
        // Unlike the power button, this handler also calls inputChanged before evaluating.
        calculator.inputChanged();
        calculator.evaluate(false);
        calculator.refresh();
	}
	Calculator calculator;
	private final EditText editText;
}
