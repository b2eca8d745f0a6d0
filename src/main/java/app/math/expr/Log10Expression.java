package app.math.expr;

import app.math.core.Quantity2;

/**
 * Zehner-Logarithmus lg
 */
public class Log10Expression extends UnaryExpression {
    public Log10Expression(final Expression o) {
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
            // Math.log10 gives 2.0 for 100, -Infinity for 0 and NaN for negatives. The unit
            // exponents are carried over unchanged.
            return new NumericConstant(new Quantity2(Math.log10(result.doubleValue()), result.getUnitExponents()));
        }
        // Alles was nicht in Konstante aufgelöst werden kann bleibt unverändert.
        if (value == operand)
            return this;
        return new Log10Expression(value);
    }

    @Override public Expression withOperand(final Expression o) {
        return new Log10Expression(o);
    }

    @Override public String getFunctionName() {
        return "lg";
    }
}
