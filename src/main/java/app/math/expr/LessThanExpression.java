/*
 * Tests left < right; the Comparison base supplies the rest, and this class decides only two
 * numeric constants.
 */
package app.math.expr;

/**
 * Mathematisches kleiner.
 */
public class LessThanExpression extends Comparison {

    public LessThanExpression(final Expression left, final Expression right) {
        super(left, right);
    }

    @Override public LessThanExpression create(final Expression left, final Expression right) {
        return new LessThanExpression(left, right);
    }

    @Override protected TriState compareNumbers(final NumericConstant left, final NumericConstant right) {
        // Only a negative compareValue result gives Yes; zero gives No here, unlike
        // LessEqualExpression.
        return left.getNumber().compareValue(right.getNumber()) < 0 ? TriState.Yes : TriState.No;
    }

    @Override protected String getSymbol() {
        return " < ";
    }
}
