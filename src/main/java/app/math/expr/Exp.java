/*
 * Exponential node. simplify simplifies the operand; a number other than the shared neutral
 * instance is folded with Math.exp into a new constant carrying the operand's unit exponents.
 * Otherwise it returns itself, or a new Exp over the changed operand.
 */
package app.math.expr;

import app.math.core.Quantity2;

public class Exp extends UnaryExpression {

   public Exp(Expression operand) {
      super(operand);
   }

   public Expression simplify(ExprVisitor context) {
      Expression value = operand.simplify(context);

      if (value instanceof NumericConstant) {
         if (value == Expression.neutral)
            return Expression.neutral;
         Quantity2 quantity = ((NumericConstant) value).getNumber();
         return new NumericConstant(new Quantity2(Math.exp(quantity.doubleValue()), quantity.getUnitExponents()));
      } else {
         if (value == operand)
            return this;
         return new Exp(value);
      }
   }

   public Expression withOperand(Expression operand) {
      return new Exp(operand);
   }

   public String getFunctionName() {
      return "exp";
   }

}
