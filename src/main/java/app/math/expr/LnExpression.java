package app.math.expr;

import app.math.core.Quantity2;

/**
 * Natürlicher Logarithmus.
 */
public class LnExpression extends UnaryExpression {
    public LnExpression(final Expression o) {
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
            // Math.log of 0 gives -Infinity and of a negative gives NaN; e gives about 1.0. The
            // unit exponents are carried over unchanged.
            return new NumericConstant(new Quantity2(Math.log(result.doubleValue()), result.getUnitExponents()));
        }
        // Alles was nicht in Konstante aufgelöst werden kann bleibt unverändert.
        if (value == operand)
            return this;
        return new LnExpression(value);
    }

    @Override public Expression withOperand(final Expression o) {
        return new LnExpression(o);
    }

    @Override public String getFunctionName() {
        return "ln";
    }
}
