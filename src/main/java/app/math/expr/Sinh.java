package app.math.expr;

import app.math.core.Quantity2;

public class Sinh extends UnaryExpression {

   public Sinh(Expression ta) {
      super(ta);
   }

   /**
    * Same as Cos, with Math.sinh. The value is no angle, so it skips UnaryExpression.toRadians; the
    * unit exponents are kept.
    */
   public Expression simplify(ExprVisitor context) {
      Expression dt = null;
      dt = operand.simplify(context);

      if (dt instanceof NumericConstant) {
         if (dt == Expression.neutral)
            return Expression.neutral;
         Quantity2 k2 = ((NumericConstant) dt).getNumber();
         double d3 = k2.doubleValue();
         double d4 = Math.sinh(d3);
         Quantity2 num = new Quantity2(d4, k2.getUnitExponents());
            return new NumericConstant(num);
      } else {
         // An unchanged operand returns this, so identity shows that no rewrite happened.
         if (dt == operand)
            return this;
         return new Sinh(dt);
      }
   }

   public Expression withOperand(Expression ta) {
      return new Sinh(ta);
   }

   public String getFunctionName() {
      return "sinh";
   }

}
