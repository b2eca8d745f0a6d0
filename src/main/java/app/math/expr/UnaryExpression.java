/*
 * Base for one-operand function nodes. Subclasses supply the function name and withOperand, and
 * inherit text and HTML rendering, variable collection, unit checks and a default simplify. That
 * simplify builds a new node only when the operand's simplified form is a different object. The
 * class also holds one static angle unit shared by every instance, which toRadians and fromRadians
 * apply. setAngleUnit therefore changes conversions for all later calls everywhere.
 */
package app.math.expr;

import java.text.NumberFormat;
import java.util.Set;

public abstract class UnaryExpression extends Expression {

	/**
	 * Defaults to radians, where both conversions return x unchanged.
	 */
	private static AngleUnit angleUnit = AngleUnit.Rad;
	final Expression operand;
	
	public UnaryExpression(Expression operand) {
		this.operand = operand;
	}
	
	public static double toRadians(double x){
		switch (angleUnit) {
			case Rad: return x;
			// Degrees example: 90 / 180 * π gives π/2, about 1.5708.
			case Deg: return x / 180D * Math.PI;
			// Gradians example: 100 / 200 * π gives π/2.
			case Grad: return x / 200D * Math.PI;
			default: return x;
		}
	}
	
	public static void setAngleUnit(AngleUnit unit) {
		angleUnit = unit;
	}
	
	public static double fromRadians(double x) {
		switch (angleUnit) {
			case Rad: return x;
			// Inverse of toRadians: π/2 in Deg gives 90.
			case Deg: return x * 180D / Math.PI;
			case Grad: return x * 200D / Math.PI;
			default: return x;
		}
	}

	@Override
	public Expression repeat(ExprVisitor visitor, Expression term, int count) {
		// Every unary function rejects repeat unless a subclass overrides this.
		throw new IllegalArgumentException ("multiple evalute not defined for Unary operations");
	}
	
	@Override
	public String format(NumberFormat format) {
		return getFunctionName() + "(" + operand.format(format) + ")";
	}

	@Override
	public StringBuilder appendTo(StringBuilder sb, NumberFormat format) {
		HtmlFormatter.appendFunction(sb, this, operand, format);
		return sb;
	}

	@Override
	public void collectVariables(Set<NamedVariable> set) {
		operand.collectVariables(set);
	}

	@Override
	public Expression simplify(ExprVisitor visitor) {
		Expression simplified = operand.simplify(visitor);
		// An identity check: an operand that simplifies to itself keeps this node, so no new node
		// is created.
		return operand == simplified ? this : withOperand(simplified);
	}

	public abstract Expression withOperand(Expression operand);

	public abstract String getFunctionName();

	@Override
	public boolean hasUnit() {
		return operand.hasUnit();
	}

	public Expression getOperand() {
		return operand;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		// Because getClass must match, two different function subclasses with equal operands are
		// not equal.
		if (getClass() != obj.getClass()) return false;
		UnaryExpression other = (UnaryExpression) obj;
		return this.operand == other.operand || (this.operand != null && this.operand.equals(other.operand));
	}

	public String getDisplayName() {
		return getFunctionName();
	}

	@Override
	public int hashCode() {
		// Hashes only the operand, which matches equals comparing only the operand within one
		// class.
		return 39 + (this.operand != null ? this.operand.hashCode() : 0);
	}

	

}
