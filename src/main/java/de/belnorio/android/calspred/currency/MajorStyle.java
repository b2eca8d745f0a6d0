/*
 * Each simplify queues the major background for its views and then simplifies the operand, so the
 * view change lands on the handler's thread apart from the value. withOperand passes on handler
 * and views, so rebuilt copies keep the styling.
 */
package de.belnorio.android.calspred.currency;

import android.os.Handler;
import android.view.View;

import app.math.expr.ExprVisitor;
import app.math.expr.Expression;
import app.math.expr.UnaryExpression;

import de.belnorio.android.calspredlight.R;

/**
 * Wrapper whose simplify also sets the major background on its views via the handler thread.
 */
public class MajorStyle extends UnaryExpression implements Runnable {

    private final View[] views;

    private final Handler handler;

    public MajorStyle(Expression operand, Handler handler, View... views) {
        super(operand);
        this.views = views;
        this.handler = handler;
    }

    @Override
    public Expression simplify(ExprVisitor visitor) {
        // An explicit null array skips the post; a call with no views still posts, and run then
        // loops over nothing.
        if (views != null) {
            handler.post(this);
        }
        return super.simplify(visitor);
    }

    @Override
    public Expression withOperand(Expression operand) {
        return new MajorStyle(operand, handler, views);
    }

    @Override
    public String getFunctionName() {
        return "major";
    }

    @Override
    public void run() {
        for (final View view : views) {
            view.setBackgroundResource(R.drawable.major_rel);
        }
    }
}
