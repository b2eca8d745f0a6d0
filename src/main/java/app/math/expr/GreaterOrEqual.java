/*
 * Comparison node for left >= right. When both sides are numeric constants, compareNumbers maps a
 * zero or positive compareValue to Yes and anything else to No. create rebuilds the node from new
 * sides.
 */
package app.math.expr;

public class GreaterOrEqual extends Comparison {

	public GreaterOrEqual(Expression left, Expression right) {
		super(left, right);
	}
	
	@Override
	protected TriState compareNumbers(NumericConstant n1, NumericConstant n2) {
		return n1.getNumber().compareValue(n2.getNumber()) >= 0 ? TriState.Yes : TriState.No;
	}

	@Override
	public GreaterOrEqual create(Expression left, Expression right) {
		return new GreaterOrEqual(left, right);
	}

	@Override
	protected String getSymbol() {
		return " >= ";
	}

}
