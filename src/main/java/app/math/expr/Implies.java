/*
 * Conversion node, shown as ⇛, that expresses the left quantity in the unit of the right one.
 * combine handles a neutral left, a number with a neutral right, and two numbers; any other pair
 * stays a new Implies.
 */
package app.math.expr;

import app.math.core.Quantity2;
import app.math.core.Unit2;

public class Implies extends BinaryExpression {
    public Implies(Expression lt, Expression rt) {
        super(lt, rt);
    }

    public Implies create(Expression lt, Expression rt) {
        return new Implies(lt, rt);
    }

    public boolean matches(Expression rt) {
        return false;
    }

    protected Expression combine(ExprVisitor context, Expression lt, Expression rt) {
        if (lt == Expression.neutral) return Expression.neutral;
        // With nothing on the right, the number is kept on a copy whose factor list is cleared.
        if (rt == Expression.neutral && lt instanceof NumericConstant) {
            Quantity2 k3 = ((NumericConstant) lt).getNumber().clone();
            k3.getFactors().clear();
            return new NumericConstant(k3);
        }

        // expresses the left quantity in the units of the right one
        if ((lt instanceof NumericConstant) && (rt instanceof NumericConstant)) {
            NumericConstant m1 = (NumericConstant) lt;
            NumericConstant m2 = (NumericConstant) rt;
            Quantity2 k3 = m1.getNumber().clone();
            k3.replaceFactors(m2.getNumber().getFactors());
            double factor = m2.getNumber().scaledValue(true);
            // Two temperatures go through toKelvin, then convertTo the first unit key in the right
            // quantity's exponent map.
            if ((m2.getNumber().isTemperature()) && (m1.getNumber().isTemperature())) {
                k3 = m1.getNumber().toKelvin();
                return new NumericConstant(k3.convertTo((Unit2) m2.getNumber().getUnitExponents().keySet().iterator().next()));
            } else
            if (factor==1.0) return new NumericConstant(k3);
            // When the right side's scaled value is not 1, the result is scale times the
            // simplified (converted value / scale). For example, a scaled value of 1000 gives
            // 1000·(k3/1000).
            NumericConstant scale = new NumericConstant(new Quantity2(factor));

            return new Multiplication(scale,
                    new Division(new NumericConstant(k3), scale).simplify(context));
        } else {
            return this.create(lt, rt);
        }
    }

    protected String getSymbol() {
        return " \u21DB ";
    }

    public boolean isCommutative() {
        return false;
    }

}
