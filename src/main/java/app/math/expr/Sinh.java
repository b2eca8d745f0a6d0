package app.math.expr;

import app.math.core.Quantity2;

public class Sinh extends UnaryExpression {

   public Sinh(Expression operand) {
      super(operand);
   }

   /**
    * Same as Cos, with Math.sinh. The value is no angle, so it skips UnaryExpression.toRadians; the
    * unit exponents are kept.
    */
   public Expression simplify(ExprVisitor context) {
      Expression value = operand.simplify(context);

      if (value instanceof NumericConstant) {
         if (value == Expression.neutral)
            return Expression.neutral;
         Quantity2 quantity = ((NumericConstant) value).getNumber();
         return new NumericConstant(new Quantity2(Math.sinh(quantity.doubleValue()), quantity.getUnitExponents()));
      } else {
         // An unchanged operand returns this, so identity shows that no rewrite happened.
         if (value == operand)
            return this;
         return new Sinh(value);
      }
   }

   public Expression withOperand(Expression operand) {
      return new Sinh(operand);
   }

   public String getFunctionName() {
      return "sinh";
   }

}
