/*
 * Sine node. simplify simplifies the operand. A numeric result other than the shared neutral
 * instance is converted by UnaryExpression.toRadians, passed to Math.sin and wrapped in a new
 * constant keeping the operand's unit exponents. A non-numeric operand yields this node or a new
 * Sin.
 */
package app.math.expr;

import app.math.core.Quantity2;

public class Sin extends UnaryExpression {

   public Sin(Expression operand) {
      super(operand);
   }

   public Expression simplify(ExprVisitor context) {
      Expression value = operand.simplify(context);

      if (value instanceof NumericConstant) {
         if (value == Expression.neutral)
            return Expression.neutral;
         Quantity2 quantity = ((NumericConstant) value).getNumber();
         return new NumericConstant(new Quantity2(Math.sin(UnaryExpression.toRadians(quantity.doubleValue())), quantity.getUnitExponents()));
      } else {
         if (value == operand)
            return this;
         return new Sin(value);
      }
   }

   public Expression withOperand(Expression operand) {
      return new Sin(operand);
   }

   public String getFunctionName() {
      return "sin";
   }

}
