/*
 * Holds a three-valued logical constant (Yes, No or Undefined) as an expression leaf. evaluate
 * returns the stored TriState, and equality, hashing and ordering all go through that value. The
 * three shared instances cover every value, though the public constructor can create more that
 * still compare equal to them.
 */
package app.math.expr;

import java.text.NumberFormat;
import java.util.Set;

public class BooleanConstant extends Expression implements Evaluable, Comparable
{
    public final static BooleanConstant TRUE = new BooleanConstant(TriState.Yes);
    public final static BooleanConstant FALSE = new BooleanConstant(TriState.No);
    public final static BooleanConstant UNDEFINED = new BooleanConstant(TriState.Undefined);
    
    private final TriState value;

    public BooleanConstant(TriState value)
    {
        // A null value is rejected at once, so every other method may use value without a check.
        if(value == null)
        {
            throw new NullPointerException();
        }
        
        this.value = value;
    }
    
    public int compareValue(BooleanConstant number)
    {
        // Enum compareTo orders by the declaration order of TriState.
        return value.compareTo(number.value);
    }

    @Override
    public TriState evaluate(ExprVisitor visitor)
    {
        return value;
    }

    @Override
    public Expression repeat(ExprVisitor visitor, Expression term, int count)
    {
        // A constant ignores term and count and stays itself.
        return this;
    }

    @Override
    public String format(NumberFormat formatter)
    {
        // Each word is padded with spaces, and the formatter is not used.
        switch(value)
        {
        case Yes:
            return " true ";
        case No:
            return " false ";
        default:
            return " indeterminate ";
        }
    }

    @Override
    public StringBuilder appendTo(StringBuilder result, NumberFormat formatter)
    {
        result.append(toString());
        
        return result;
    }

    @Override
    public void collectVariables(Set<NamedVariable> result)
    {
        
    }
        
    @Override
    public int compareTo(Object arg0)
    {
        // Any argument that is not a BooleanConstant fails with ClassCastException.
        return compareValue((BooleanConstant) arg0);
    }

    @Override
    public boolean hasUnit()
    {
        return false;
    }
    
    @Override
    public boolean equals(Object other)
    {
        if(other == null)
        {
            return false;
        }

        if(BooleanConstant.class != other.getClass())
        {
            return false;
        }
        final BooleanConstant that = (BooleanConstant) other;
        
        return this.value == that.value;
    }

    @Override
    public int hashCode()
    {
        return 39 + (this.value != null? this.value.hashCode(): 0);
    }
}
