package app.math.expr;

import app.math.core.Quantity2;

public class Sin extends UnaryExpression {

   public Sin(Expression ta) {
      super(ta);
   }

   /**
    * Same as Cos, with Math.sin applied after UnaryExpression.toRadians. The unit exponents are
    * kept.
    */
   public Expression simplify(ExprVisitor context) {
      Expression dt = null;
      dt = operand.simplify(context);

      if (dt instanceof NumericConstant) {
         if (dt == Expression.neutral)
            return Expression.neutral;
         Quantity2 k2 = ((NumericConstant) dt).getNumber();
         double d3 = k2.doubleValue();
         double d4 = Math.sin(UnaryExpression.toRadians(d3));
         Quantity2 num = new Quantity2(d4, k2.getUnitExponents());
            return new NumericConstant(num);
      } else {
         // An unchanged operand returns this, so identity shows that no rewrite happened.
         if (dt == operand)
            return this;
         return new Sin(dt);
      }
   }

   public Expression withOperand(Expression ta) {
      return new Sin(ta);
   }

   public String getFunctionName() {
      return "sin";
   }

}
