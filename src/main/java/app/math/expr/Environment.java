/*
 * Visitor context that binds variables and keeps a name-to-variable table. Assignments and
 * equations simplify their right side in this same context and bind the result to a NamedVariable
 * on the left. Equations also accept the mirrored form, but only with a numeric constant.
 * visitVariable records each visited variable so visitLookup can return it later by name.
 */
package app.math.expr;

import java.util.HashMap;

public class Environment implements ExprVisitor {
   private final HashMap variables;
   
   public Environment() {
      variables=new HashMap();
   }

   @Override
   public Expression visitAssign(AssignExpression n) {
      Expression l=n.getLeft();
      Expression d=n.getRight().simplify(this);
      if (l instanceof NamedVariable) {
         NamedVariable lv=(NamedVariable) l;
         lv.setBound(d); 
      }
      return n;
   }

   @Override
   public Expression visitEquation(Equation eq) {
      Expression l=eq.getLeft();
      Expression r=eq.getRight().simplify(this);

      if ((l instanceof NamedVariable) && (r instanceof NumericConstant)) ((NamedVariable) l).setBound(r);
      else if ((r instanceof NamedVariable) && (l instanceof NumericConstant)) ((NamedVariable) r).setBound(l);
     
      return eq;
   }

   @Override
   public Expression visitFunction(CustomFunction function) {
      return function;
   }

   @Override
   public Expression visitVariable(NamedVariable n) {
      variables.put(n.getName(), n);
      return n;
   }

   @Override
   public Expression visitLookup(String name) {
      // A name that was never visited gives null from the map.
      return (Expression) variables.get(name);
   }

}
