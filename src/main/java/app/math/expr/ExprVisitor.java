/*
 * Callback interface for the contexts consulted during simplification; defaultContext is one
 * shared Environment.
 */
package app.math.expr;

public interface ExprVisitor {
   public Environment defaultContext=new Environment();
	
	Expression visitAssign(AssignExpression n);

	Expression visitVariable(NamedVariable n);

	Expression visitFunction(CustomFunction n);

	Expression visitEquation(Equation n);

	Expression visitLookup(String name);

}
