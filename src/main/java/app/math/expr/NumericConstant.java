/*
 * Wraps a Quantity2 as an expression leaf. It is already in simplest form, so reduce returns it
 * unchanged, and ordering, equality and hashing all defer to the wrapped quantity. Text output
 * goes through Quantity2.formatValue, and appendTo goes through HtmlFormatter.appendComplex.
 */
package app.math.expr;

import app.math.core.Quantity2;
import java.text.NumberFormat;
import java.util.Set;

public class NumericConstant extends Expression implements Comparable
{
    final Quantity2 number;

    public NumericConstant(Quantity2 number)
    {
        this.number = number;
    }

    /**
     * Returns shared instances for four Quantity2 singletons, so identity checks such as == neutral
     * elsewhere can match. Any other quantity gets a new instance.
     */
    static NumericConstant of(Quantity2 quantity)
    {
        if(quantity == Quantity2.NEUTRAL)
        {
            return neutral;
        }
        if(quantity == Quantity2.ONE)
        {
            return one;
        }
        if(quantity == Quantity2.MINUS_ONE)
        {
            return minusOne;
        }
        if(quantity == Quantity2.ZERO)
        {
            return zero;
        }
        return new NumericConstant(quantity);
    }
    
    public int compareNumber(NumericConstant number)
    {
        return this.number.compareValue(number.number);
    }

    @Override
    public Expression repeat(ExprVisitor visitor, Expression term, int count)
    {
        // Only a count of 1 is handled; any other count throws UnsupportedOperationException.
        if(count != 1)
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }
        
        return term.reduce(visitor);
    }

    @Override
    public String format(NumberFormat formatter)
    {
        // A null quantity formats as an empty string.
        if(number == null)
        {
            return "";
        }

        return number.formatValue(formatter);
    }

    @Override
    public StringBuilder appendTo(StringBuilder result)
    {
        appendTo(result, (NumberFormat) null);
        
        return result;
    }

    @Override
    public StringBuilder appendTo(StringBuilder result, NumberFormat formatter)
    {
        HtmlFormatter.appendComplex(result, number, formatter);
        
        return result;
    }

    @Override
    public void collectVariables(Set<NamedVariable> result)
    {
        
    }

    @Override
    public Expression reduce(ExprVisitor visitor)
    {
        // Returning the same object keeps identity checks such as == neutral working after
        // collectTerms reduces its operands.
        return this;
    }

    @Override
    public int compareTo(Object arg0)
    {
        // An argument that is not a NumericConstant fails with ClassCastException.
        return compareNumber((NumericConstant) arg0);
    }

    @Override
    public boolean hasUnit()
    {
        return !number.getUnitExponents().isEmpty();
    }
    
    public Quantity2 getNumber()
    {
        return number;
    }
    
    @Override
    public boolean equals(Object other)
    {
        // Equality is by value and requires the exact class, so a separately built constant equal
        // to one passes equals(one) but not == one; Multiplication.combine tests one by equals and
        // neutral by identity.
        if(this == other)
        {
            return true;
        }

        if(other == null)
        {
            return false;
        }

        if(NumericConstant.class != other.getClass())
        {
            return false;
        }
        final NumericConstant that = (NumericConstant) other;
        
        return this.number == that.number || (this.number != null && this.number.equals(that.number));
    }

    NumericConstant normalize()
    {
        // Returns this when withoutPercent gives back the same quantity; otherwise a new constant
        // is built directly rather than through of, so it is never one of the shared instances.
        Quantity2 normalizedNumber = number.withoutPercent();
        
        if(normalizedNumber == number)
        {
            return this;
        }

        return new NumericConstant(normalizedNumber);
    }

    @Override
    public int hashCode()
    {
        // Consistent with equals, since it depends only on the quantity's hash.
        return 59 * 3 + (this.number != null? this.number.hashCode(): 0);
    }
}
