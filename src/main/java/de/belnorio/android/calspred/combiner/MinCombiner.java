package de.belnorio.android.calspred.combiner;

import app.math.expr.ExprVisitor;
import app.math.expr.Expression;
import app.math.expr.NumericConstant;
import app.math.expr.Sequence;

public class MinCombiner implements Combiner {
    @Override
    public Expression combine(ExprVisitor visitor, Expression a, Expression b) {
        // If both operands evaluate to numbers, pick one of them; otherwise keep both
        final Expression evaluatedA = a.simplify(visitor);
        final Expression evaluatedB = b.simplify(visitor);
        // A tie (compare result 0) returns evaluatedA. The pick is the evaluated form, while the
        // Sequence keeps the unevaluated operands.
        if (evaluatedA instanceof NumericConstant && evaluatedB instanceof NumericConstant) {
            return keepsFirst(((NumericConstant) evaluatedA).compareNumber((NumericConstant) evaluatedB)) ? evaluatedA : evaluatedB;
        }
        return new Sequence(a, b);
    }

    /** Whether the first of two numbers that compare as given is kept: here the smaller. */
    protected boolean keepsFirst(int comparison) {
        return comparison <= 0;
    }
}
