/*
 * Parses and evaluates one expression string as a Runnable, and posts every view update to the
 * calculator's handler as a TextUpdater instead of setting views directly. With intermediate
 * display on, the parsed form is first echoed into the input field. The formatted result then goes
 * to the result view, and also into that cell's view when the current column and row map to a cell
 * listener. Any failure posts an empty result.
 */
package de.belnorio.android.calspred;

import android.text.SpannableString;
import android.util.Log;
import android.widget.TextView;

import app.math.expr.Expression;
import app.math.expr.Implies;
import app.math.expr.NumericConstant;
import de.belnorio.android.calspredlight.R;

/**
 * This class implements the actual calculation and notification of the
 * result.
 */
public class EvalTask implements Runnable {
    
    public EvalTask (Calculator calc, String argExpression, boolean inter) {
        calculator = calc;
        expression = argExpression;
        displayIntermediate = inter;
    }

    @Override
    public void run() {
        try {
            if (displayIntermediate) calculator.resultView.setTag(R.id.update, null);
            Expression inputExpression = Calculator.parseExpression(
                    expression, calculator.evaluationContext(displayIntermediate));
            Expression displayExpression;
            // Display the parsed input first
            if (displayIntermediate) {
                // The echoed text is the parsed expression rendered as HTML in the output format,
                // so the input field shows the parsed form of what was typed.
                calculator.intermediateShown = true;
                String stext = inputExpression.appendTo(
                        new StringBuilder(), calculator.outputFormat()).toString();
                calculator.handler.post(new TextUpdater(
                        android.text.Html.fromHtml(stext),
                        null, null,
                        calculator.inputField));
            }
            Expression result = Calculator.evaluateExpression(inputExpression,
                    calculator.evaluationContext(displayIntermediate));
            // Express simple numbers as such
            if (inputExpression instanceof NumericConstant) {
                // A bare numeric input is wrapped in Implies with Expression.neutral and simplified
                // before display; every other input is shown as evaluated.
                displayExpression = new Implies(result, Expression.neutral).simplify();
            } else
                displayExpression = result;
            // The key is built as (column, row), so the cell listener map must use the same order.
            // A key built row first finds no cell, and then only the result view is updated.
            CellListener cell = calculator.cellListeners.get(new CellKey (
                    calculator.currentColumn(), calculator.currentRow()));
            // Always display the formatted result
            if (cell == null) {
                calculator.handler.post(new TextUpdater(android.text.Html.fromHtml(
                        displayExpression.appendTo(new StringBuilder(), calculator.outputFormat()).toString()),
                        null,
                        Calculator.resultStyle,
                        calculator.resultView));
            } else {
                calculator.handler.post(new TextUpdater(android.text.Html.fromHtml(
                        displayExpression.appendTo(new StringBuilder(), calculator.outputFormat()).toString()),
                        null,
                        Calculator.resultStyle,
                        calculator.resultView));
                // The cell gets the raw result, not displayExpression. For a bare number, the cell
                // keeps the evaluated form while the result view shows the simplified one.
                TextView view = cell.getView();
                calculator.handler.post(new TextUpdater(android.text.Html.fromHtml(
                        result.appendTo(new StringBuilder(), calculator.outputFormat()).toString()),
                        null,
                        Calculator.resultStyle,
                        view));
            }
        } catch (Exception ex) {
            // Any failure is logged; the result view is emptied and the message is not shown.
            Log.e("SunCALC", ex.getMessage(), ex);
            calculator.handler.post(new TextUpdater(
                    new SpannableString(""), ex.getMessage(), Calculator.resultStyle,
                    calculator.resultView));
        }
    }
    
    /**
     * The raw input text is kept as given and parsed anew on each run.
     */
    final Calculator calculator;
    final String expression;
    private final boolean displayIntermediate;
}
