/*
 * Difference node. simplify handles two cases itself: a neutral right side drops to the simplified
 * left, and a non-numeric minus a number becomes an AddExpression with the negated number. Other
 * cases defer to BinaryExpression. combine folds two numbers of the same dimensions, cancels equal
 * operands, drops a zero on either side and otherwise hands the pair to factor.
 */
package app.math.expr;

import app.math.core.Quantity2;

public class Subtraction extends BinaryExpression {

    public Subtraction(Expression l, Expression r) {
        super(l, r);
    }

    public Subtraction create(Expression lt, Expression rt) {
        return new Subtraction(lt, rt);
    }


    public boolean matches(Expression expr) {
        return (expr instanceof AddExpression);
    }

    public Expression simplify(ExprVisitor context) {
        if (neutral == right)
            return left.simplify(context);
        else if ((right instanceof NumericConstant) && ((left instanceof NumericConstant)==false)) {
            // x − 3 becomes x + (−3), with the constant multiplied by Quantity2.MINUS_ONE, and the
            // sum is then simplified.
            NumericConstant num2 = (NumericConstant) right;
            NumericConstant num3 = new NumericConstant(num2.getNumber().times(Quantity2.MINUS_ONE));
            return new AddExpression(left, num3).simplify(context);
        }
        return super.simplify(context);
    }

    protected Expression combine(ExprVisitor context, Expression lt, Expression rt) {
        if ((lt instanceof NumericConstant) && (rt instanceof NumericConstant)) {
            NumericConstant m1 = (NumericConstant) lt;
            NumericConstant m2 = (NumericConstant) rt;
            // Numbers of different dimensions are not folded and go on to the rules below.
            if (Quantity2.sameDimensions(m1.getNumber(), m2.getNumber()))
                return new NumericConstant(m1.getNumber().minus(m2.getNumber()));
        }
             
        // Operands that are equal give Expression.zero.
        if (rt.equals(lt))
            return Expression.zero;

        else if (rt.equals(Expression.zero))
            return lt;

        else if (lt.equals(Expression.zero))
            return new Multiplication(Expression.minusOne, rt).simplify(context);
        // 0 − r has already become −1·r above; any remaining pair goes to factor.
        return factor(context, lt, rt);
    }


    protected String getSymbol() {
        return " - ";
    }

    @Override
    public boolean isCommutative() {
        return false;
    }

}
