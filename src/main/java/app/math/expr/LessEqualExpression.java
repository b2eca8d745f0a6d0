/*
 * Tests left <= right; the Comparison base supplies the rest, and this class decides only the case
 * of two numeric constants.
 */
package app.math.expr;

/**
 * Mathematisches kleiner oder gleich.
 */
public class LessEqualExpression extends Comparison {

    public LessEqualExpression(final Expression left, final Expression right) {
        super(left, right);
    }

    @Override public LessEqualExpression create(final Expression left, final Expression right) {
        return new LessEqualExpression(left, right);
    }

    @Override protected TriState compareNumbers(final NumericConstant left, final NumericConstant right) {
        // A compareValue result of zero or below gives Yes, so equal values give Yes.
        return left.getNumber().compareValue(right.getNumber()) <= 0 ? TriState.Yes : TriState.No;
    }

    @Override protected String getSymbol() {
        return " <= ";
    }
}
