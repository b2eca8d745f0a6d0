package app.math.expr;

public class Disjunction extends StrictBinaryExpression
{
    public Disjunction(Expression left, Expression right)
    {
        super(left, right);
    }

    @Override
    public TriState evaluate(ExprVisitor visitor)
    {
        Expression left = this.left;
        TriState result = null;

        // A Yes on the left returns Yes at once. Otherwise the right's result is returned, but a
        // right No keeps a left Undefined; a right that is not Evaluable gives Undefined.
        if(left instanceof Evaluable)
        {
            result = ((Evaluable) left).evaluate(visitor);
            if(result == TriState.Yes)
            {
                return TriState.Yes;
            }
        }

        Expression right = this.right;

        if(right instanceof Evaluable)
        {
            TriState rightResult = ((Evaluable) right).evaluate(visitor);
            return (rightResult == TriState.No && result == TriState.Undefined)? TriState.Undefined: rightResult;
        }

        return TriState.Undefined;
    }

    @Override
    public Disjunction create(Expression left, Expression right)
    {
        return new Disjunction(left, right);
    }

    @Override
    public String getSymbol()
    {
        return " || ";
    }
}
