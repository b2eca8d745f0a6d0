package app.math.expr;

import app.math.core.Quantity2;

/**
 * Umgekehrte Sinus-Funktion.
 */
public class ArcSinExpression extends UnaryExpression {
    public ArcSinExpression(final Expression o) {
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
            final Quantity2 result=((NumericConstant)value).getNumber();
            // Math.asin returns radians in [-π/2, π/2] and NaN when |x| > 1. The result passes
            // through fromRadians, and the unit exponents are kept.
            return new NumericConstant(new Quantity2(fromRadians(Math.asin(result.doubleValue()))
                    , result.getUnitExponents()));
        }
        // Alles was nicht in Konstante aufgelöst werden kann bleibt unverändert.
        if (value == operand)
            return this;
        return new ArcSinExpression(value);
    }

    @Override public Expression withOperand(final Expression o) {
        return new ArcSinExpression(o);
    }

    @Override public String getFunctionName() {
        return "asin";
    }
}
