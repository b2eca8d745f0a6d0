package app.math.expr;

import app.math.core.Quantity2;

public class TanhFunction extends UnaryExpression {

	public TanhFunction(Expression e) {
		super(e);
	}

	@Override
	public Expression withOperand(Expression expr2) {
		return new TanhFunction(expr2);
	}
	
	@Override
	public String getFunctionName() {
		return "tanh";
	}
	
	@Override
	public Expression simplify(ExprVisitor visitor) {
		Expression doperand = operand.simplify(visitor);
		// A numeric operand folds to a constant. Its value is no angle, so the global angle unit
		// does not apply, and the result keeps the operand's unit exponents.
		if (doperand instanceof NumericConstant) {
			if (doperand == Expression.neutral)
				return Expression.neutral;
			Quantity2 q = ((NumericConstant)doperand).getNumber();
			return new NumericConstant(new Quantity2(Math.tanh (q.doubleValue()),q.getUnitExponents())); 
		} else if (doperand == operand)
			return this;
		else
			return new TanhFunction(doperand);
	}

}
