/*
 * Base for relational operators that evaluate to a TriState and support chains written as nested
 * comparisons, such as (a < b) < c. evaluate first evaluates any nested comparison operand. It
 * then compares the two values that meet in the middle: the right end of the left comparison and
 * the left end of the right one. Subclasses supply only compareNumbers and create.
 */
package app.math.expr;

import app.math.core.Quantity2;

public abstract class Comparison extends StrictBinaryExpression
{
    public Comparison(Expression left, Expression right)
    {
        super(left, right);
    }

    @Override
    public abstract Comparison create(Expression left, Expression right);
    
    public static Expression simplifyOperand(ExprVisitor visitor, Expression operand)
    {
        // Descends through the left operands of nested comparisons and reduces the first operand
        // that is not a comparison: for (a < b) < c it yields a.
        if(operand instanceof Comparison)
        {
            return simplifyOperand(visitor, ((BinaryExpression) operand).getLeft());
        }

        return operand.reduce(visitor);
    }

    public static Expression simplifyRightOperand(ExprVisitor visitor, Expression operand)
    {
        // For a comparison, takes its right operand and then descends left through
        // simplifyOperand, so a < b yields b reduced.
        if(operand instanceof Comparison)
        {
            return simplifyOperand(visitor, ((BinaryExpression) operand).getRight());
        }

        return operand.reduce(visitor);
    }

    protected abstract TriState compareNumbers(NumericConstant number1, NumericConstant number2);

    @Override
    public TriState evaluate(ExprVisitor visitor)
    {
        // null means no nested comparison has contributed yet; a No anywhere returns No at once,
        // and an Undefined is remembered.
        TriState result = null;

        if(left instanceof Comparison)
        {
            result = ((Evaluable) left).evaluate(visitor);

            if(result == TriState.No)
            {
                return TriState.No;
            }
        }
        if(right instanceof Comparison)
        {
            TriState rightResult = ((Evaluable) right).evaluate(visitor);

            if(rightResult == TriState.No)
            {
                return TriState.No;
            }
            else if(rightResult == TriState.Undefined)
            {
                result = TriState.Undefined;
            }
            if(result == null)
            {
                result = rightResult;
            }
        }

        Expression leftValue = simplifyRightOperand(visitor, left);
        Expression rightValue = simplifyOperand(visitor, right);

        if((leftValue instanceof NumericConstant) && (rightValue instanceof NumericConstant))
        {
            NumericConstant number1 = (NumericConstant) leftValue;
            NumericConstant number2 = (NumericConstant) rightValue;

            // If the left has no unit exponents, it is rebuilt from its double value and the
            // right's quantity; otherwise a unitless right is rebuilt from the left's. At most one
            // side is rebuilt.
            if(number1.getNumber().getUnitExponents().isEmpty())
            {
                number1 = new NumericConstant(new Quantity2(number1.getNumber().doubleValue(), number2.getNumber()));
            }
            else if(number2.getNumber().getUnitExponents().isEmpty())
            {
                number2 = new NumericConstant(new Quantity2(number2.getNumber().doubleValue(), number1.getNumber()));
            }
            
            TriState comparison = compareNumbers(number1, number2);

            if(comparison == TriState.No)
            {
                return TriState.No;
            }
            else if(comparison == TriState.Undefined)
            {
                result = TriState.Undefined;
            }
            // Example (1 < 2) < 3: the left chain gives Yes, then 2 is compared with 3 and also
            // gives Yes; with no nested chain, the comparison alone is returned.
            if(result == null)
            {
                return comparison;
            }
            return result;
        }
        else if(leftValue == rightValue)
        {
            // The same side twice compares like two equal numbers: x <= x is Yes, x < x is No.
            return compareNumbers(Expression.one, Expression.one);
        }
        else if((leftValue instanceof NamedVariable) && (rightValue instanceof NamedVariable))
        {
            // Two distinct unbound variables may hold any values.
            return TriState.Undefined;
        }

        // Any other pair, such as a constant against a variable, cannot be decided here.
        return TriState.Undefined;
    }
}
