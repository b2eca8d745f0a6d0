package de.belnorio.android.calspred.combiner;

import app.math.expr.ExprVisitor;
import app.math.expr.Expression;
import app.math.expr.NumericConstant;
import app.math.expr.Sequence;

/**
 * The counterpart of MinCombiner for max(): of two numbers the larger is kept.
 */
public class MaxCombiner implements Combiner {
    @Override
    public Expression combine(ExprVisitor visitor, Expression a, Expression b) {
        final Expression alpha = a.derivativeIn(visitor);
        final Expression beta = b.derivativeIn(visitor);
        if (alpha instanceof NumericConstant && beta instanceof NumericConstant) {
            return ((NumericConstant) alpha).compareNumber((NumericConstant) beta) >= 0 ? alpha : beta;
        }
        return new Sequence(a, b);
    }
}
