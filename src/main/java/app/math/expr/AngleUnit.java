/*
 * Picks how UnaryExpression.toRadians and fromRadians scale angle values.
 */
package app.math.expr;

public enum AngleUnit {
	
	Rad, Deg, Grad
	
}
