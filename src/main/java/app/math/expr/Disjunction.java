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

        // A Yes on the left returns Yes at once. Otherwise the right's result is returned as it
        // is, or Undefined if the right is not Evaluable.
        if(left instanceof Evaluable)
        {
            TriState result = ((Evaluable) left).evaluate(visitor);
            if(result == TriState.Yes)
            {
                return TriState.Yes;
            }
        }

        Expression right = this.right;

        if(right instanceof Evaluable)
        {
            return ((Evaluable) right).evaluate(visitor);
        }

        return TriState.Undefined;
    }

    @Override
    public Disjunction product(Expression left, Expression right)
    {
        return new Disjunction(left, right);
    }

    @Override
    public String getSymbol()
    {
        return " || ";
    }
}
