package app.math.expr;

import app.math.core.Quantity2;

/**
 * Addition.
 */
public class AddExpression extends BinaryExpression {
    public AddExpression(final Expression left, final Expression right) {
        super(left, right);
    }

    @Override public AddExpression create(final Expression left, final Expression right) {
        return new AddExpression(left, right);
    }

    /**
     * Fasst count gleiche Summanden zu count · term zusammen.
     * @param context Kontext der Auswertung
     * @param count Anzahl gleicher Summanden
     * @return Ausgewerteter Ausdruck
     */
    @Override public Expression repeat(
        final ExprVisitor context, final Expression term, final int count
    ) {
        // Three equal summands x + x + x arrive with count 3 and become 3 · x. Count 1 evaluates
        // the term alone.
        if (count != 1)
            return new Multiplication(
                new NumericConstant(new Quantity2(count)),
                term
            ).simplify(context);
        return term.simplify(context);
    }

    @Override public boolean matches(final Expression o) {
        // A Subtraction also counts as matching here.
        return o instanceof AddExpression
            || o instanceof Subtraction;
    }

    @Override protected Expression combine(final ExprVisitor n, final Expression left, final Expression right) {
        if (left instanceof NumericConstant && right instanceof NumericConstant) {
            final Quantity2 leftNumber = ((NumericConstant) left).getNumber();
            final Quantity2 rightNumber = ((NumericConstant) right).getNumber();
            // Numbers are summed only when their dimensions agree. So 2 m + 3 s stays an
            // expression.
            if (Quantity2.sameDimensions(leftNumber, rightNumber))
                return new NumericConstant(leftNumber.plus(rightNumber));
        }
        // A side equal to zero is dropped and the other side is returned.
        if (left.equals(zero))
            return right;
        if (right.equals(zero))
            return left;
        // Every remaining pair is handed to factor.
        return factor(n, left, right);
    }

    @Override public boolean isCommutative() {
        return true;
    }

    @Override protected String getSymbol() {
        return " + ";
    }
}
