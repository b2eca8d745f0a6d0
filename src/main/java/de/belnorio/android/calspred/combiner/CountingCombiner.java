/*
 * Joins two operands into a sum and keeps a running tally, never reset here, of the operands that
 * were already numeric constants.
 */
package de.belnorio.android.calspred.combiner;

import app.math.expr.AddExpression;
import app.math.expr.ExprVisitor;
import app.math.expr.Expression;
import app.math.expr.NumericConstant;

public class CountingCombiner implements Combiner {
    int count;

    public int getCount() {
        return count;
    }

    @Override
    public AddExpression combine(ExprVisitor visitor, Expression a, Expression b) {
        // Count the operands that are numeric constants
        if (a instanceof NumericConstant) ++count;
        if (b instanceof NumericConstant) ++count;
        // Operands are not simplified first, so an unsimplified sum such as 1+2 adds nothing to
        // the count.
        return new AddExpression(a, b);
    }
}
