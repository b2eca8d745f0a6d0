/*
 * Cosine node over one operand. simplify first simplifies the operand. A numeric result other than
 * the shared neutral instance is converted with UnaryExpression.toRadians, passed to Math.cos and
 * wrapped in a new constant. Otherwise the node is rebuilt only when the operand changed.
 */
package app.math.expr;

import app.math.core.Quantity2;

public class Cos extends UnaryExpression {

   public Cos(Expression operand) {
      super(operand);
   }

   public Expression simplify(ExprVisitor context) {
      Expression value = operand.simplify(context);

      if (value instanceof NumericConstant) {
         // The shared neutral instance is returned as is, not evaluated.
         if (value == Expression.neutral)
            return Expression.neutral;
         Quantity2 quantity = ((NumericConstant) value).getNumber();
         // The operand's unit exponents are carried over to the result unchanged.
         return new NumericConstant(new Quantity2(Math.cos(UnaryExpression.toRadians(quantity.doubleValue())), quantity.getUnitExponents()));
      } else {
         if (value == operand)
            return this;
         return new Cos(value);
      }
   }

   public Expression withOperand(Expression operand) {
      return new Cos(operand);
   }

   public String getFunctionName() {
      return "cos";
   }

}
