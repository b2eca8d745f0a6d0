package app.math.expr;

public class Equation extends Comparison {

   public Equation(Expression left, Expression right) {
      super(left, right);
   }

   /** Tests if two expressions are equal.
    * 
    * @param m1 One expression.
    * @param m2 Another expression.
    * @return TriState.Yes or TriState.No.
    */
   protected TriState compareNumbers(NumericConstant m1, NumericConstant m2) {
      if (m1.getNumber().equals(m2.getNumber())) {
         return TriState.Yes;
      } else return TriState.No;
   }

   public Equation create(Expression lt, Expression rt) {
      return new Equation(lt, rt);
   }

   public Expression simplify(ExprVisitor context) {
      Expression leftv = getLeft();
      // A NamedVariable left side is kept as the same node, and only the right side is processed.
      // Any other left side goes through the superclass path.
      if (leftv instanceof NamedVariable) {
         return new Equation(left, right.simplify(context));
      } else return super.simplify(context);
   }

   public String getSymbol() {
      return " = ";
   }

   /**
    * Declared commutative, so a = b and b = a are treated alike.
    */
   public boolean isCommutative() {
      return true;
   }

}
