/*
 * Function key that wraps the whole current input in a call to its function, then stores,
 * reformats and re-evaluates the current cell and saves state; the constructor attaches the
 * listener only to a non-null button.
 */
package de.belnorio.android.calspred;

import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

class FunctionClickListener implements View.OnClickListener {
	private final EditText editText;
	private final String functionName;
	Calculator calculator;

	public FunctionClickListener(TextView functionButton, EditText editText, String functionName, Calculator calculator) {
		this.calculator = calculator;
		this.editText = editText;
		this.functionName = functionName;
		if (functionButton != null)
			functionButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		editText.requestFocus();
		// The entire text is wrapped regardless of any selection: with functionName sin and input
		// 30 the field becomes sin(30).
		editText.setText(functionName + "(" + editText.getText() + ")");
		CellKey cellKey = new CellKey(calculator.currentColumn(), calculator.currentRow());
		// The raw wrapped text is recorded for the current cell before the field is reformatted.
		calculator.editedInputs.put(cellKey, editText.getText().toString());
		String exprS = Calculator.normalizeExpression(editText.getText().toString().trim());
		app.math.expr.Expression expr;
		expr = app.math.expr.Expression.parse(calculator.getParseContext(), exprS);
		// The field now shows the parsed expression rendered back as HTML, not the typed text.
		editText.setText(Html.fromHtml(expr.appendTo(new StringBuilder()).toString()));
		int pos = editText.getText().length();
		editText.setSelection(pos, pos);
		calculator.recalculate();
		calculator.evaluate(false);
		calculator.saveState();
	}
}
