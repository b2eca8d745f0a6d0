/*
 * Loads the previous or next history entry into the input field with the cursor at its end, then
 * re-evaluates. Clicks do nothing when access is not allowed or the history runs out.
 */
package de.belnorio.android.calspred;

import android.view.View;
import android.widget.TextView;

/**
 * This component handles navigation commands for the input history
 *
 */
class HistoryNavListener implements View.OnClickListener {
	public HistoryNavListener(TextView button, Calculator calc, boolean back) {
	    calculator = calc;
	    if (button != null) {
            new RepeatClickHandler(this, button);
            button.setOnClickListener(this);
        }
        backward = back;
    }
	@Override
	public void onClick(View v) {
	    if (!Calculator.isAllowed(calculator.accessState())) return;
        String text;
        if (backward) {
            // historyIndex is one past the shown entry. With entries [a, b, c] and index 3, back
            // moves the index to 2 and shows b. At index 1 back stops, so a is the earliest entry
            // reached.
            if (calculator.historyIndex <= 1) return;
            --calculator.historyIndex;
            text = calculator.history.get(calculator.historyIndex - 1);
        } else {
            if (calculator.historyIndex >= calculator.history.size()) return;
            text = calculator.history.get(calculator.historyIndex);
            ++calculator.historyIndex;
        }
        calculator.inputField.setText(text);
        calculator.inputField.setSelection(text.length(), text.length());
        calculator.evaluate(false);
        calculator.refresh();
   }
   final Calculator calculator;
   private final boolean backward;
}
