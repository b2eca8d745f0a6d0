/*
 * Power key that raises the whole input to this key's exponent suffix, then stores, reformats and
 * re-evaluates the current cell and saves state.
 */
package de.belnorio.android.calspred;

import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

class PowerClickListener implements View.OnClickListener {
	private final EditText editText;
	private final String suffix;
	Calculator calculator;

	public PowerClickListener(TextView powerButton, final EditText editText, String suffix, Calculator calculator) {
		this.calculator = calculator;
		this.editText = editText;
		this.suffix = suffix;
		if (powerButton != null)
			powerButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		editText.requestFocus();
		// Wraps only when nothing is selected: input 3 with suffix 2 becomes (3)↑2; with a
		// selection the text is kept but still re-parsed.
		if (editText.getSelectionStart() == editText.getSelectionEnd()) {
			String s = editText.getText().toString();
			editText.setText("(" + s + ")↑" + suffix);
		}
		int pos = editText.getText().length();
		editText.requestFocus();
		editText.setSelection(pos, pos);
		CellKey cellKey = new CellKey(calculator.currentColumn(), calculator.currentRow());
		// The raw text is recorded for the cell before the field is replaced by the parsed
		// expression rendered as HTML.
		calculator.editedInputs.put(cellKey, editText.getText().toString());
		String exprS = Calculator.normalizeExpression(editText.getText().toString().trim());
		app.math.expr.Expression expr;
		expr = app.math.expr.Expression.parse(calculator.getParseContext(), exprS);
		editText.setText(Html.fromHtml(expr.appendTo(new StringBuilder()).toString()));
		pos = editText.getText().length();
		editText.setSelection(pos, pos);
		calculator.recalculate();
		calculator.evaluate(false);
		calculator.saveState();
	}
}
