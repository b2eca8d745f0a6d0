/*
 * Tangent node. simplify simplifies the operand. A number other than the shared neutral instance
 * is converted by UnaryExpression.toRadians, passed to Math.tan and wrapped in a new constant
 * keeping the unit exponents. Otherwise it returns this node, or a new Tan over the changed
 * operand.
 */
package app.math.expr;

import app.math.core.Quantity2;

public class Tan extends UnaryExpression {

   public Tan(Expression operand) {
      super(operand);
   }

   public Expression simplify(ExprVisitor context) {
      Expression value = operand.simplify(context);

      if (value instanceof NumericConstant) {
         if (value == Expression.neutral)
            return Expression.neutral;
         Quantity2 quantity = ((NumericConstant) value).getNumber();
         return new NumericConstant(new Quantity2(Math.tan(UnaryExpression.toRadians(quantity.doubleValue())), quantity.getUnitExponents()));
         } else {
         if (value == operand)
            return this;
         return new Tan(value);
      }
   }

   public Expression withOperand(Expression operand) {
      return new Tan(operand);
   }

   public String getFunctionName() {
      return "tan";
   }

}
