/*
 * A named one-argument call whose value comes from a separately supplied body expression rather
 * than from its operand. Once setBody has run, simplify hands the visitor to the body and returns
 * whatever the body simplifies to, so the operand plays no part in evaluation here. Equality and
 * hashing combine the name with the operand comparison inherited from UnaryExpression, and
 * rendering uses the inherited HTML path with the name as display text.
 */
package app.math.expr;

public class CustomFunction extends UnaryExpression {
	
	/**
	 * Optional. Until setBody is called, simplify returns the call itself unevaluated.
	 */
	private Expression body;
	private final String name;

	public CustomFunction(String name, Expression operand) {
		super(operand);
		this.name = name;
	}

	/**
	 * Only a count of 1 is supported, and it evaluates the given term, not this function.
	 */
	@Override
	public Expression repeat(ExprVisitor visitor, Expression term, int count) {
		if (count == 1)
			return term.simplify(visitor);
		else
			throw new UnsupportedOperationException("Not supported yet.");
	}
	
	@Override
	public Expression simplify(ExprVisitor visitor) {
		if (body == null)
			return this;
		// The body is simplified as stored; this method passes no operand value into it.
		return body.simplify(visitor);
	}

	@Override
	public Expression withOperand(Expression operand) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String getFunctionName() {
		return name;
	}
	
	public void setBody(Expression e) {
		this.body = e;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) return false;
		Class c = o.getClass();
		// An exact class match is required, so an instance of any subclass never equals a
		// CustomFunction.
		if (CustomFunction.class != c) return false;
		CustomFunction cast = (CustomFunction) o;
		if (name == null ? cast.name != null : !name.equals(cast.name))
			return false;
		// The parent check compares operands, so f(x) and f(y) with equal names still differ.
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		return 31*super.hashCode()+(213+(name != null ? name.hashCode() : 0));
	}

	@Override
	public String toString() {
		return name + "(" + getOperand().toString() + ") ";
	}
	
	
}
