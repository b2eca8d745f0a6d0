package app.math.expr;

import app.math.core.Quantity2;

public class Cos extends UnaryExpression {

   public Cos(Expression ta) {
      super(ta);
   }

   /**
    * The operand is processed first. A numeric result becomes the cosine of its value after
    * UnaryExpression.toRadians, and keeps the operand's unit exponents.
    */
   public Expression simplify(ExprVisitor context) {
      Expression dt = null;
      dt = operand.simplify(context);

      if (dt instanceof NumericConstant) {
         // The shared neutral instance is returned as is, not evaluated.
         if (dt == Expression.neutral)
            return Expression.neutral;
         Quantity2 k2 = ((NumericConstant) dt).getNumber();
         double d3 = k2.doubleValue();
         double d4 = Math.cos(UnaryExpression.toRadians(d3));
         Quantity2 num = new Quantity2(d4, k2.getUnitExponents());
            return new NumericConstant(num);
      } else {
         // Returning this when the operand is unchanged lets callers detect no rewrite by
         // identity.
         if (dt == operand)
            return this;
         return new Cos(dt);
      }
   }

   public Expression withOperand(Expression ta) {
      return new Cos(ta);
   }

   public String getFunctionName() {
      return "cos";
   }

}
