/*
 * Logical not over a TriState: the operand's Yes becomes No, No becomes Yes, and any other result
 * gives Undefined; an operand that is not Evaluable fails the cast.
 */
package app.math.expr;

public class Negation extends UnaryExpression implements Evaluable
{
    public Negation(Expression operand)
    {
        super(operand);
    }

    @Override
    public TriState evaluate(ExprVisitor visitor)
    {
        TriState result = ((Evaluable) operand).evaluate(visitor);

        if(result == TriState.Yes)
        {
            return TriState.No;
        }
        else if(result == TriState.No)
        {
            return TriState.Yes;
        }

        return TriState.Undefined;
    }

    @Override
    public Expression withOperand(Expression operand)
    {
        return new Negation(operand);
    }

    @Override
    public String getFunctionName()
    {
        return "!";
    }
}
