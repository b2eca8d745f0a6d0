/*
 * Evaluates one cell's expression on a worker thread and posts the rendered text to the UI
 * handler. The task tag is checked again because a newer CellUpdateTask may have replaced this one
 * while the job waited in the executor. The result is printed with the owner's number format into
 * an HTML string, which Html.fromHtml turns into styled text.
 */
package de.belnorio.android.calspred.currency;

import android.text.Html;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;

import app.math.expr.Expression;

import de.belnorio.android.calspred.Calculator;
import de.belnorio.android.calspred.TextUpdater;
import de.belnorio.android.calspredlight.R;

public class ResultRenderer implements Runnable {
    final View[] views;
    final CurrencyFunctions owner;
    final String expression;
    private final CurrencyFunctions functions;
    private final CellUpdateTask task;

    public ResultRenderer(CurrencyFunctions owner, CurrencyFunctions functions, CellUpdateTask task, String expression,
                          View... views) {
        this.owner = owner;
        this.functions = functions;
        this.task = task;
        this.expression = expression;
        this.views = views;
    }

    @Override
    public void run() {
        if (views[0].getTag(R.id.update) != task) {
            return;
        }
        try {
            // functions is the per-run instance bound to these views. owner supplies the cell
            // contents.
            Expression expr = Calculator.evaluate(functions, expression, owner.cells);
            owner.uiHandler.post(
                    new TextUpdater(
                            Html.fromHtml((expr.appendTo(new StringBuilder(), owner.getNumberFormat()).toString())),
                            null, null, views));
        } catch (Exception e) {
            // Any Exception from evaluation or rendering ends here and still posts an update, so
            // the old text is replaced rather than left in place.
            Log.e("SunCALC", e.getMessage(), e);
            // On failure the cell text is cleared; TextUpdater does not show the message.
            owner.uiHandler.post(new TextUpdater(new SpannableString(""), e.getMessage(), null, views));
        }
    }
}
