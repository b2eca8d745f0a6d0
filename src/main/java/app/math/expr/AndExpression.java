package app.math.expr;

/**
 * Logisches Und.
 */
public class AndExpression extends StrictBinaryExpression {
    public AndExpression(final Expression left, final Expression right) {
        super(left, right);
    }

    @Override public AndExpression create(final Expression left, final Expression right) {
        return new AndExpression(left, right);
    }

    @Override public TriState evaluate(final ExprVisitor n) {
        // The right side is evaluated only when the left is Yes. A left No gives No; a left
        // Undefined or a non-Evaluable side gives Undefined.
        if (left instanceof Evaluable) {
            final TriState leftResult = ((Evaluable) left).evaluate(n);
            if (TriState.No == leftResult)
                return TriState.No;
            if (TriState.Yes == leftResult)
                if (right instanceof Evaluable)
                    return ((Evaluable) right).evaluate(n);
        }
        return TriState.Undefined;
    }

    @Override protected String getSymbol() {
        return " && ";
    }
}
