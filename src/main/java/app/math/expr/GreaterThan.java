package app.math.expr;

public class GreaterThan extends Comparison {

	public GreaterThan(Expression e1, Expression e2) {
		super(e1,e2);
	}

	@Override
	protected TriState compareNumbers(NumericConstant n1, NumericConstant n2) {
		// Strict: equal values give No.
		return n1.getNumber().compareValue(n2.getNumber()) > 0 ? TriState.Yes : TriState.No;
	}

	@Override
	public GreaterThan product(Expression left2, Expression right2) {
		return new GreaterThan(left2,right2);
	}

	@Override
	protected String getSymbol() {
		return " > ";
	}

}
