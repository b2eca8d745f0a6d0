/*
 * Comparison node for left > right: compareNumbers yields Yes only for a positive compareValue, so
 * equal values give No, unlike GreaterOrEqual.
 */
package app.math.expr;

public class GreaterThan extends Comparison {

	public GreaterThan(Expression left, Expression right) {
		super(left, right);
	}

	@Override
	protected TriState compareNumbers(NumericConstant n1, NumericConstant n2) {
		return n1.getNumber().compareValue(n2.getNumber()) > 0 ? TriState.Yes : TriState.No;
	}

	@Override
	public GreaterThan create(Expression left, Expression right) {
		return new GreaterThan(left,right);
	}

	@Override
	protected String getSymbol() {
		return " > ";
	}

}
