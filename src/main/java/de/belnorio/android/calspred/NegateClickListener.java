/*
 * Negate key that toggles a -( ) wrapper around the whole input, then stores, reformats and
 * re-evaluates the current cell and saves state.
 */
package de.belnorio.android.calspred;

import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

class NegateClickListener implements View.OnClickListener {
	private final EditText editText;
	Calculator calculator;

	public NegateClickListener(TextView negateButton, EditText editText, Calculator calculator) {
		this.calculator = calculator;
		this.editText = editText;
		if (negateButton != null)
			negateButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		editText.requestFocus();
		// Only toggles when nothing is selected; with a selection the text is kept but still
		// re-parsed and saved.
		if (editText.getSelectionStart() == editText.getSelectionEnd()) {
			String s = editText.getText().toString();
			// Unwraps only when the leading bracket closes at the very end: -(a)+(b) is wrapped
			// again to -(-(a)+(b)).
			if (s.startsWith("-(") && s.endsWith(")") && closesAtEnd(s)) {
				editText.setText(s.substring(2, s.length() - 1));
			} else {
				editText.setText("-(" + s + ")");
			}
		}
		int pos = editText.getText().length();
		editText.requestFocus();
		editText.setSelection(pos, pos);
		CellKey cellKey = new CellKey(calculator.currentColumn(), calculator.currentRow());
		// The raw text is recorded for the current cell before the field is reformatted.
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

	/** Whether the bracket opened at index 1 is the one that the last character closes. */
	private static boolean closesAtEnd(String s) {
		int depth = 0;
		// Scanning starts at the opening bracket; the first return to depth zero decides, and a
		// string that never returns to zero gives false.
		for (int i = 1; i < s.length(); i++) {
			depth += s.charAt(i) == '(' ? 1 : s.charAt(i) == ')' ? -1 : 0;
			if (depth == 0)
				return i == s.length() - 1;
		}
		return false;
	}
}
