/*
 * Represents a product. Because it is commutative, it takes the ordered path in
 * BinaryExpression.simplify, which flattens chained products, folds numeric factors and turns a
 * repeated factor into a power through repeat. combine holds the algebra for two reduced factors:
 * it distributes over sums and differences, merges numeric coefficients, moves divisions outward
 * and adds exponents of equal bases. It also drops a factor of one and multiplies two constants.
 * Formatting writes a coefficient next to a variable with no symbol between them, and a factor of
 * minus one as a leading minus.
 */
package app.math.expr;

import app.math.core.Quantity2;
import java.text.NumberFormat;

public class Multiplication extends BinaryExpression
{
    public Multiplication(Expression first, Expression second)
    {
        super(first, second);
    }

    @Override
    public BinaryExpression create(Expression left, Expression right)
    {
        return new Multiplication(left, right);
    }

    @Override
    public Expression repeat(ExprVisitor visitor, Expression term, int count)
    {
        // Count 1 returns the reduced term; any other count becomes an unreduced Power with that
        // count as its exponent, so x collected three times gives x^3.
        if(count != 1)
        {
            return new Power(term, new NumericConstant(new Quantity2(count)));
        }
        
        return term.reduce(visitor);
    }
    
    @Override
    public String format(NumberFormat formatter)
    {
        StringBuilder result = new StringBuilder();

        // An operand equal to minusOne is printed as a '-' before the other operand, with
        // no " * ".
        if(left.equals(minusOne))
        {
            return new StringBuilder().append('-').append(right.format(formatter)).toString();

        }
        else if(right.equals(minusOne))
        {
            return new StringBuilder().append('-').append(left.format(formatter)).toString();
        }
        else if(right instanceof NamedVariable && left instanceof NumericConstant &&
                ((NamedVariable) right).getBound() == null)
        {
            if(left.precedenceAtMost(this))
            {
                result.append(left.toString());
            }
            else
            {
                result.append("(");
                result.append(left.format(formatter));
                result.append(")");
            }
            if(right.precedenceAtMost(this))
            {
                result.append(right.toString());
            }
            else
            {
                result.append("(");
                result.append(right.format(formatter));
                result.append(")");
            }

            return result.toString();
        }
        else if(left instanceof NamedVariable && right instanceof NumericConstant &&
                ((NamedVariable) left).getBound() == null)
        {
            if(right.precedenceAtMost(this))
            {
                result.append(right.toString());
            }
            else
            {
                result.append("(");
                result.append(right.format(formatter));
                result.append(")");
            }
            if(left.precedenceAtMost(this))
            {
                result.append(left.toString());
            }
            else
            {
                result.append("(");
                result.append(left.format(formatter));
                result.append(")");
            }

            return result.toString();
        }

        return super.format(formatter);
    }

    @Override
    public StringBuilder appendTo(StringBuilder result, NumberFormat formatter)
    {       
        if(left.equals(minusOne))
        {
            result.append('-');
            return right.appendTo(result, formatter);
        }
        else if(right.equals(minusOne))
        {
            result.append('-');
            return left.appendTo(result, formatter);
        }
        else if(right instanceof NamedVariable && left instanceof NumericConstant)
        {
            HtmlFormatter.appendOperand(result, this, left, formatter);
            HtmlFormatter.appendOperand(result, this, right, formatter);

            return result;
        }
        else if(left instanceof NamedVariable && right instanceof NumericConstant)
        {
            HtmlFormatter.appendOperand(result, this, right, formatter);
            HtmlFormatter.appendOperand(result, this, left, formatter);

            return result;
        }

        return super.appendTo(result, formatter);
    }

    @Override
    public boolean matches(Expression other)
    {
        // Products and quotients form one family, so simplify may fold a constant across a nested
        // Multiplication or Division.
        return(other instanceof Multiplication) || (other instanceof Division);
    }

    @Override
    protected Expression combine(ExprVisitor visitor, Expression left, Expression right)
    {
        // (a+b)*c becomes a*c + b*c, and the result is simplified. sum.create keeps a Subtraction
        // as a Subtraction.
        if((left instanceof AddExpression) || (left instanceof Subtraction))
        {
            BinaryExpression sum = (BinaryExpression) left;
            
            return sum.create(new Multiplication(sum.left, right), new Multiplication(sum.right, right)).reduce(visitor);
        }
        
        if((right instanceof AddExpression) || (right instanceof Subtraction))
        {
            BinaryExpression sum = (BinaryExpression) right;
            
            return sum.create(new Multiplication(sum.left, left), new Multiplication(sum.right, left)).reduce(visitor);
        }

        if(left instanceof Multiplication)
        {
            Multiplication product = (Multiplication) left;

            // (a*b)*(c/d) becomes ((a*b)*c)/d and is returned unreduced.
            if(right instanceof Division)
            {
                Division quotient = (Division) right;

                return new Division(new Multiplication(product, quotient.left), quotient.right);
            }

            // (2*x)*3 becomes (2*3)*x, and the result is reduced.
            if((product.left instanceof NumericConstant) && (right instanceof NumericConstant))
            {
                Expression number = new Multiplication(product.left, right);

                return new Multiplication(number, product.right).reduce(visitor);
            }

            // (x*2)*3 also becomes (2*3)*x, with the coefficient moved first.
            if((product.right instanceof NumericConstant) && (right instanceof NumericConstant))
            {
                Expression number = new Multiplication(product.right, right);

                return new Multiplication(number, product.left).reduce(visitor);
            }
        }

        if(right instanceof Multiplication)
        {
            Multiplication product = (Multiplication) right;

            // Only a left coefficient inside a right product is handled here: 3*(2*x) becomes
            // (2*3)*x.
            if((product.left instanceof NumericConstant) && (left instanceof NumericConstant))
            {
                Expression number = new Multiplication(product.left, left);

                return new Multiplication(number, product.right).reduce(visitor);
            }
        }

        if(left instanceof Division)
        {
            Division quotient = (Division) left;

            // (a/b)*(c/d) becomes (a*c)/(b*d) unreduced; below it, (a/b)*c becomes (a*c)/b,
            // reduced.
            if(right instanceof Division)
            {
                Division quotient2 = (Division) right;

                return new Division(new Multiplication(quotient.left, quotient2.left), 
                    new Multiplication(quotient.right, quotient2.right));
            }

            return new Division(new Multiplication(quotient.left, right), quotient.right).reduce(visitor);
        }

        // a*(c/d) becomes (a*c)/d, reduced.
        if(right instanceof Division)
        {
            Division quotient = (Division) right;

            return new Division(new Multiplication(left, quotient.left), quotient.right).reduce(visitor);
        }

        // x^a * x^b becomes x^(a+b) with the exponent sum reduced; unequal bases fall through.
        if((left instanceof Power) && (right instanceof Power))
        {
            Power power1 = (Power) left, power2 = (Power) right;
            
            if(power1.getLeft().equals(power2.getLeft()))
            {
                return new Power(power1.getLeft(),
                        new AddExpression(power1.getRight(), power2.getRight()).reduce(visitor));
            }
        }

        // An operand equal to one, or identical to the shared neutral, is dropped. The right operand
        // is tested first, so when both qualify the left operand is returned.
        if(right.equals(one) || (right == neutral))
        {
            return left;
        }
        else if(left.equals(one) || (left == neutral))
        {
            return right;
        }
        else if((left instanceof NumericConstant) && (right instanceof NumericConstant))
        {
            NumericConstant first = (NumericConstant) left, second = (NumericConstant) right;

            // If either constant carries a percent whose value is not 1, both are normalized
            // before times is applied.
            if(first.getNumber().hasPercent() && (first.getNumber().getValue() != 1) ||
                    second.getNumber().hasPercent() && (second.getNumber().getValue() != 1))
            {
                first = first.normalize();
                second = second.normalize();
            }
            
            return new NumericConstant(first.getNumber().times(second.getNumber()));
        }
        else if(left.equals(right))
        {
            return new Power(left, new NumericConstant(new Quantity2(2.0)));
        }

        // Returns this when both operands are the original objects, so callers can detect by
        // identity that nothing changed.
        if(left == this.left && right == this.right)
        {
            return this;
        }
        
        return create(left, right);
    }

    @Override
    protected String getSymbol()
    {
        return " * ";
    }

    /**
     * True makes products ordered for collectTerms and lets equals and hashCode ignore operand
     * order.
     */
    @Override
    public boolean isCommutative()
    {
        return true;
    }
}
