package de.belnorio.android.calspred.combiner;

import app.math.expr.ExprVisitor;
import app.math.expr.Expression;
import app.math.expr.NumericConstant;
import app.math.expr.Sequence;

public class MinCombiner implements Combiner {
    @Override
    public Expression combine(ExprVisitor visitor, Expression a, Expression b) {
        // If both operands evaluate to numbers, pick one of them; otherwise keep both
        final Expression alpha = a.simplify(visitor);
        final Expression beta = b.simplify(visitor);
        // A tie (compare result 0) returns alpha. The pick is the evaluated form, while the
        // Sequence keeps the unevaluated operands.
        if (alpha instanceof NumericConstant && beta instanceof NumericConstant) {
            return keepsFirst(((NumericConstant) alpha).compareNumber((NumericConstant) beta)) ? alpha : beta;
        }
        return new Sequence(a, b);
    }

    /** Whether the first of two numbers that compare as given is kept: here the smaller. */
    protected boolean keepsFirst(int comparison) {
        return comparison <= 0;
    }
}
