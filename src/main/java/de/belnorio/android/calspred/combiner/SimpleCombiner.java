/*
 * Joins two operands into a plain sum without simplifying them; the visitor is ignored and no
 * state is kept.
 */
package de.belnorio.android.calspred.combiner;

import app.math.expr.AddExpression;
import app.math.expr.ExprVisitor;
import app.math.expr.Expression;

public class SimpleCombiner implements Combiner {
    public SimpleCombiner() {
    }

    @Override
    public AddExpression combine(ExprVisitor visitor, Expression a, Expression b) {
        return new AddExpression(a, b);
    }
}
