package app.math.expr;

import app.math.core.Quantity2;

/**
 * Umgekehrte Tangens-Funktion.
 */
public class ArcTanExpression extends UnaryExpression {
    public ArcTanExpression(final Expression o) {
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
            // Math.atan accepts every real and returns (-π/2, π/2); 1 gives π/4 before
            // fromRadians. The unit exponents are kept.
            return new NumericConstant(new Quantity2(fromRadians(Math.atan(result.doubleValue()))
                    , result.getUnitExponents()));
        }
        // Alles was nicht in Konstante aufgelöst werden kann bleibt unverändert.
        if (value == operand)
            return this;
        return new ArcTanExpression(value);
    }

    @Override public Expression withOperand(final Expression o) {
        return new ArcTanExpression(o);
    }

    @Override public String getFunctionName() {
        return "atan";
    }
}
