/*
 * Simplifying queues the warning background for the views before the operand is simplified, so the
 * views change later on the handler's thread whatever the result. withOperand carries handler and
 * views into the new copy, so the styling is kept.
 */
package de.belnorio.android.calspred.currency;

import android.os.Handler;
import android.view.View;

import app.math.expr.ExprVisitor;
import app.math.expr.Expression;
import app.math.expr.UnaryExpression;

import de.belnorio.android.calspredlight.R;

/**
 * Wrapper whose simplify also sets the warning background on its views via the handler thread.
 */
public class WarningStyle extends UnaryExpression implements Runnable {

    private final View[] views;

    private final Handler handler;

    public WarningStyle(Expression operand, Handler handler, View... views) {
        super(operand);
        this.handler = handler;
        this.views = views;
    }

    @Override
    public Expression simplify(ExprVisitor visitor) {
        // A null array skips the post; a call with no views still posts, and run then changes no
        // view.
        if (views != null) {
            handler.post(this);
        }
        return super.simplify(visitor);
    }

    @Override
    public Expression withOperand(Expression operand) {
        return new WarningStyle(operand, handler, views);
    }

    @Override
    public String getFunctionName() {
        return "warning";
    }

    @Override
    public void run() {
        for (final View view : views) {
            view.setBackgroundResource(R.drawable.warning_rel);
        }
    }
}
