/*
 * Implements != as a Comparison: compareNumbers gives Yes when the two quantities differ by
 * Quantity2.equals and No otherwise, never Undefined.
 */
package app.math.expr;

public class Inequality extends Comparison
{
    public Inequality(Expression first, Expression second)
    {
        super(first, second);
    }

    @Override
    protected TriState compareNumbers(NumericConstant a, NumericConstant b)
    {
        return(!a.getNumber().equals(b.getNumber())? TriState.Yes: TriState.No);
    }

    @Override
    public Inequality create(Expression left, Expression right)
    {
        return new Inequality(left, right);
    }

    @Override
    public String getSymbol()
    {
        return " != ";
    }
}
