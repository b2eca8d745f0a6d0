package app.math.expr;

public class GreaterOrEqual extends Comparison {

	public GreaterOrEqual(Expression e1, Expression e2) {
		super(e1,e2);
	}
	
	@Override
	protected TriState compareNumbers(NumericConstant n1, NumericConstant n2) {
		// Inclusive: equal values give Yes.
		return n1.getNumber().compareValue(n2.getNumber()) >= 0 ? TriState.Yes : TriState.No;
	}

	@Override
	public GreaterOrEqual product(Expression left2, Expression right2) {
		return new GreaterOrEqual(left2, right2);
	}

	@Override
	protected String getSymbol() {
		return " >= ";
	}

}
