package app.math.expr;

import app.math.core.Quantity2;

/**
 * Logarithmus zu Basis 2.
 */
public class Log2Expression extends UnaryExpression {
    /**
     * Computed once and used as the divisor for every natural log.
     */
    private static final double LN2 = Math.log(2.0);

    public Log2Expression(final Expression o) {
        super(o);
    }

    /**
     * Wertet den Ausdruck im Kontext n aus.
     * @return Ausgewerteter Ausdruck
     */
    @Override public Expression simplify(final ExprVisitor n) {
        final Expression value = operand.simplify(n);
        if (value instanceof NumericConstant) {
            if (value == neutral)
                return neutral;
            final Quantity2  result=((NumericConstant)value).getNumber();
            // lb x = ln x / ln 2, so 8 gives about 3.0. 0 gives -Infinity and negatives give NaN.
            // The unit exponents are carried over unchanged.
            return new NumericConstant(new Quantity2(Math.log(result.doubleValue())/LN2, result.getUnitExponents()));
        }
        // Alles was nicht in Konstante aufgelöst werden kann bleibt unverändert.
        if (value == operand)
            return this;
        return new Log2Expression(value);
    }

    @Override public Expression withOperand(final Expression o) {
        return new Log2Expression(o);
    }

    @Override public String getFunctionName() {
        return "lb";
    }
}
