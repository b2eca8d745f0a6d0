package app.math.expr;

import app.math.core.Quantity2;

public class Exp extends UnaryExpression {

   public Exp(Expression ta) {
      super(ta);
   }

   /**
    * Unlike the trigonometric classes, the value goes to Math.exp without toRadians. The unit
    * exponents are kept.
    */
   public Expression simplify(ExprVisitor context) {
      Expression dt = null;
      dt = operand.simplify(context);

      if (dt instanceof NumericConstant) {
         if (dt == Expression.neutral)
            return Expression.neutral;
         Quantity2 k2 = ((NumericConstant) dt).getNumber();
         double d3 = k2.doubleValue();
         double d4 = Math.exp(d3);
         Quantity2 num = new Quantity2(d4, k2.getUnitExponents());
            return new NumericConstant(num);
      } else {
         // An unchanged operand returns this, so identity shows that no rewrite happened.
         if (dt == operand)
            return this;
         return new Exp(dt);
      }
   }

   public Expression withOperand(Expression ta) {
      return new Exp(ta);
   }

   public String getFunctionName() {
      return "exp";
   }

}
