/*
 * Logarithm to a base fixed per node; simplify computes it for numeric constants, and both name
 * methods print the base with a trailing ".0" removed.
 */
package app.math.expr;

import app.math.core.Quantity2;

/** Beliebiger Logarithmus. */
public class LogBaseExpression extends UnaryExpression {
    private final double base;

    public LogBaseExpression(final double base, final Expression o) {
        super(o);
        this.base=base;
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
            // Change of base: with base 2 and value 8, log(8)/log(2) gives 3; the operand's unit
            // exponents are carried over unchanged.
            return new NumericConstant(new Quantity2(Math.log(result.doubleValue())/Math.log(base), result.getUnitExponents()));
        }
        // Alles was nicht in Konstante aufgelöst werden kann bleibt unverändert.
        if (value == operand)
            return this;
        return new LogBaseExpression(base, value);
    }

    @Override public Expression withOperand(final Expression o) {
        return new LogBaseExpression(base, o);
    }

    @Override public String getDisplayName() {
        final String s= Double.toString(base);
        // Base 10 prints as plain log; any other base becomes subscript HTML, so base 2.0 gives
        // log<sub><small>2</small></sub>.
        if ("10.0".equals(s))
            return "log";
        return "log<sub><small>"+(s.endsWith(".0")? s.substring(0,s.length()-2): s)+"</small></sub>";
    }

    @Override public String getFunctionName() {
        final String s= Double.toString(base);
        if ("10.0".equals(s))
            return "log";
        // Same rule as plain text: base 2.0 gives log2, base 2.5 gives log2.5.
        return "log"+(s.endsWith(".0")? s.substring(0,s.length()-2): s);
    }
}
