package app.math.expr;

import app.math.core.Quantity2;

public class Cosh extends UnaryExpression {

   public Cosh(Expression ta) {
      super(ta);
   }

   /**
    * Same as Cos, with Math.cosh. The value is no angle, so it skips UnaryExpression.toRadians; the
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
         double d4 = Math.cosh(d3);
         Quantity2 num = new Quantity2(d4, k2.getUnitExponents());
         return new NumericConstant(num);
         } else {
         // An unchanged operand returns this, so identity shows that no rewrite happened.
         if (dt == operand)
            return this;
         return new Cosh(dt);
      }
   }

   public Expression withOperand(Expression ta) {
      return new Cosh(ta);
   }

   public String getFunctionName() {
      return "cosh";
   }

}
