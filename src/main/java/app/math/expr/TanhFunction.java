package app.math.expr;

import app.math.core.Quantity2;

public class TanhFunction extends UnaryExpression {

	public TanhFunction(Expression e) {
		super(e);
	}

	@Override
	public Expression withOperand(Expression operand) {
		return new TanhFunction(operand);
	}
	
	@Override
	public String getFunctionName() {
		return "tanh";
	}
	
	@Override
	public Expression simplify(ExprVisitor visitor) {
		Expression value = operand.simplify(visitor);
		// A numeric operand folds to a constant. Its value is no angle, so the global angle unit
		// does not apply, and the result keeps the operand's unit exponents.
		if (value instanceof NumericConstant) {
			if (value == Expression.neutral)
				return Expression.neutral;
			Quantity2 q = ((NumericConstant)value).getNumber();
			return new NumericConstant(new Quantity2(Math.tanh (q.doubleValue()),q.getUnitExponents())); 
		} else if (value == operand)
			return this;
		else
			return new TanhFunction(value);
	}

}
