package app.math.expr;

import app.math.core.Quantity2;

/**
 * Umgekehrte Cosinus-Funktion.
 */
public class ArcCosExpression extends UnaryExpression {
    public ArcCosExpression(final Expression o) {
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
            // Math.acos returns radians in [0, π] and NaN outside [-1, 1]. The result passes
            // through fromRadians, and the unit exponents are kept.
            return new NumericConstant(new Quantity2(fromRadians(Math.acos(result.doubleValue()))
                    , result.getUnitExponents()));
        }
        // Alles was nicht in Konstante aufgelöst werden kann bleibt unverändert.
        if (value == operand)
            return this;
        return new ArcCosExpression(value);
    }

    @Override public Expression withOperand(final Expression o) {
        return new ArcCosExpression(o);
    }

    @Override public String getFunctionName() {
        return "acos";
    }
}
