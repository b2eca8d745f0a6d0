/*
 * Defines the shared behavior of two-operand expression nodes: subclasses provide create, combine,
 * matches, the symbol and commutativity, and this class uses them to flatten, fold, print and
 * compare trees. simplify is the main path. It first pushes the operator into a Comparison
 * operand. Then, for ordered operators, it flattens nested nodes of the same class through
 * getOperands, reduces each operand, folds numeric constants with combine and merges repeated
 * terms through repeat. When nothing was collected, it reduces both operands and folds a constant
 * across a nested operator of the same family. equals and hashCode agree for swapped operands of
 * commutative operators, so terms can be counted in a hash map.
 */
package app.math.expr;

import java.text.NumberFormat;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Base for two-operand nodes. Subclasses supply create, combine, the symbol and commutativity.
 * equals and hashCode ignore operand order when the operator is commutative.
 */
public abstract class BinaryExpression extends Expression
{
    /**
     * Package-visible, so subclasses in this package such as Multiplication read the operands of
     * other nodes directly; equals and hashCode tolerate null values here.
     */
    final Expression left, right;

    public BinaryExpression(Expression left, Expression right)
    {
        this.left = left;
        this.right = right;
    }

    /**
     * Builds a new node with the same operator; repeat, withOperands, simplify and factor rely on
     * it to keep the operator when the operands change.
     */
    public abstract BinaryExpression create(Expression left, Expression right);

    /**
     * Tells simplify whether this nested node belongs to the same operator family as the outer
     * node, which lets a constant be folded across the two levels.
     */
    public abstract boolean matches(Expression ex);
    
    /**
     * Flattens in left-to-right order: an operand of this node's class or a subclass is descended
     * into, and any other operand is added whole. For a Multiplication (a*b)*(c*d) this yields [a,
     * b, c, d], while a sum inside it stays one operand.
     */
    private void collectOperands(LinkedList<Expression> operands)
    {
        if(getClass().isAssignableFrom(left.getClass()))
        {
            ((BinaryExpression) left).collectOperands(operands);
        }
        else
        {
            operands.add(left);
        }
        if(getClass().isAssignableFrom(right.getClass()))
        {
            ((BinaryExpression) right).collectOperands(operands);
        }
        else
        {
            operands.add(right);
        }
    }

    @Override
    public Expression repeat(ExprVisitor visitor, Expression term, int count)
    {
        // Chains count copies of term into a left-nested tree built by create: count 3 gives
        // create(create(t, t), t), count 1 gives term itself, and a count of zero or less returns
        // null.
        Expression result = null;
        while(--count >= 0)
        {
            if(result == null)
            {
                result = term;
            }
            else
            {
                result = create(result, term);
            }
        }
        return result;
    }

    protected Expression withOperands(ExprVisitor visitor, Expression left, Expression right)
    {
        // Returning this when both operands are the same objects lets callers detect an unchanged
        // result by identity, and no new node is allocated.
        if(left == this.left && right == this.right)
        {
            return this;
        }
        return create(left, right);
    }

    @Override
    public String format(NumberFormat formatter)
    {
        StringBuilder result = new StringBuilder();
        // An operand whose precedence is at most this operator's is printed bare; any other
        // operand is wrapped in parentheses, and so is a right operand of the same precedence
        // when this operator is not commutative: x / (y * z) is not x / y * z.
        if(left.precedenceAtMost(this))
        {
            result.append(left.format(formatter));
        }
        else
            {
            result.append("(");
            result.append(left.format(formatter));
            result.append(")");
        }
        result.append(getSymbol());
        if(right.precedenceAtMost(this) && (isCommutative() || !precedenceAtMost(right)))
        {
            result.append(right.format(formatter));
        }
        else
            {
            result.append("(");
            result.append(right.format(formatter));
            result.append(")");
        }
        
        return result.toString();
    }

    @Override
    public StringBuilder appendTo(StringBuilder result)
    {
        return appendTo(result, (NumberFormat) null);
    }

    @Override
    public StringBuilder appendTo(StringBuilder result, NumberFormat formatter)
    {
        // Each operand goes through HtmlFormatter.appendOperand with this node as parent, and the
        // symbol between them is written through appendItalic.
        HtmlFormatter.appendOperand(result, this, left, formatter);
        HtmlFormatter.appendItalic(result, getSymbol());
        HtmlFormatter.appendOperand(result, this, right, formatter);

        return result;
    }
    
    protected void collectTerms(ExprVisitor visitor, LinkedList<NumericConstant> wholeNumbers,
            LinkedHashMap<Expression, Integer> terms)
    {
        // Runs only for ordered operators; otherwise both collections stay empty and simplify
        // falls through to reducing the two operands. Each flattened operand is reduced before it
        // is classified. Terms are keyed by equals, so for a commutative inner operator a*b and
        // b*a count as one term with count 2.
        if(isOrdered())
        {
            for(Expression operand: getOperands())
            {
                operand = operand.reduce(visitor);
                if(operand instanceof NumericConstant)
                {
                    // Identity with the shared neutral instance is tested, so only that instance
                    // is dropped; an equal constant built separately is kept.
                    if(operand == neutral && isCommutative()) // skip neutral elements
                    {
                        continue;
                    }
                    wholeNumbers.add((NumericConstant) operand);
                }
                else
                {
                    Expression term = operand;
                    
                    Integer count = terms.get(term);
                    
                    // LinkedHashMap keeps terms in first-seen order, which fixes the order in
                    // which simplify recombines them.
                    terms.put(term, (count == null? 1: count + 1));
                }
            }
        }
    }

    @Override
    public void collectVariables(Set<NamedVariable> result)
    {
        left.collectVariables(result);
        right.collectVariables(result);
    }
    
    @Override
    public Expression simplify(ExprVisitor visitor)
    {
        // Evaluable and Sequence nodes keep their Comparison operands as they are; other operators
        // are pushed into both sides of a Comparison, checking the left operand first and then the
        // right.
        if(!(this instanceof Evaluable) && !(this instanceof Sequence))
        {
            Expression simple = left;
            
            if(simple instanceof Comparison)
            {
                Comparison comparison = (Comparison) simple;
                // Here right still names the field, because the local right is only declared on
                // the next line.
                Expression left = create(comparison.getLeft(), right);
                Expression right = create(comparison.getRight(), this.right);
                // distribute left and right to the left and right operands of left (... <=> ...):
                // (a <=> b) * c = (a * c) <=> (b * c)
                // (a <=> b) / c = (a / c) <=> (b / c)

                return comparison.create(left.reduce(visitor), right.reduce(visitor)).reduce(visitor);
            }
            
            simple = right;
            
            if(simple instanceof Comparison)
            {
                Comparison comparison = (Comparison) simple;
                Expression left = create(this.left, comparison.getLeft());
                Expression right = create(this.left, comparison.getRight());
                // distribute left and right to the left and right operands of right (... <=> ...):
                // a * (b <=> c) = (a * b) <=> (a * c)
                // a / (b <=> c) = (a / b) <=> (a / c)

                return comparison.create(left, right).reduce(visitor);
            }   
        }
                
        LinkedList<NumericConstant> wholeNumbers = new LinkedList<>();
        LinkedHashMap<Expression, Integer> terms = new LinkedHashMap<>();
        
        // Example for (2*x)*(3*x): the operands flatten to [2, x, 3, x], wholeNumbers gets 2 and
        // 3, and terms gets x with count 2.
        collectTerms(visitor, wholeNumbers, terms);

        Expression whole = null;
        
        // Constants are folded left to right with combine, so 2 and 3 under Multiplication give 6.
        for(NumericConstant value: wholeNumbers)
        {
            if(whole == null)
            {
                whole = value;
            }
            else
            {
                whole = combine(visitor, whole, value);
            }
        }

        Expression simple = null;
        
        // Each distinct term goes through repeat(visitor, term, count) with its repeat
        // count. For Multiplication, x counted twice becomes x^2. The results are then combined in
        // insertion order.
        for(Map.Entry<Expression, Integer> entry: terms.entrySet())
        {
            if(simple == null)
            {
                simple = repeat(visitor, entry.getKey(), entry.getValue());
            }
            else
            {
                simple = combine(visitor, simple, repeat(visitor, entry.getKey(), entry.getValue()));
            }
        }

        // Only constants were collected, so their folded value is the whole result.
        if(simple == null)
        {
            if(whole != null)
            {
                return whole;
            }
        }
        
        if(whole != null)
        {
            // The constant goes first only when the original left operand is itself a
            // NumericConstant; for (2*x)*(3*x) the left is a product, so the result is
            // combine(visitor, x^2, 6).
            if(getLeft() instanceof NumericConstant)
            {
                return combine(visitor, whole, simple);
            }
            return combine(visitor, simple, whole);
        }
        
        if(simple != null)
        {
            return simple;
        }

        // Reached only when nothing was collected, as for operators that are not ordered; both
        // operands are reduced and folded below.
        Expression left = this.left.reduce(visitor);
        Expression right = this.right.reduce(visitor);

        // matches decides which operators count as one family. For example 2 op (3 op x) becomes
        // (2 combined with 3) op x, rebuilt with this operator: 2 - (3 + x) is (2 - 3) - x.
        if((left instanceof NumericConstant) && (right instanceof BinaryExpression))
        {
            BinaryExpression inner = (BinaryExpression) right;

            if((inner.left instanceof NumericConstant) && inner.matches(this))
            {
                left = combine(visitor, left, inner.left);
                return create(left, inner.right).reduce(visitor);
            }
        }

        // Mirror case (x op' 2) op 3: the two constants are combined with this operator, and then
        // inner's own combine rebuilds the node with inner.left, so the inner operator stays on
        // the outside.
        if((right instanceof NumericConstant) && (left instanceof BinaryExpression))
        {
            BinaryExpression inner = (BinaryExpression) left;

            if((inner.right instanceof NumericConstant) && inner.matches(this))
            {
                right = combine(visitor, inner.right, right);
                return inner.combine(visitor, inner.left, right).reduce(visitor);
            }
        }

        // Neither pattern applies, so the reduced operands go to this operator's combine.
        return combine(visitor, left, right);
    }
    
    protected abstract Expression combine(ExprVisitor visitor, Expression left, Expression right);

    /**
     * Pulls a shared factor out of two products or quotients whose other operands are numeric,
     * combining the numeric parts with this node's operator and reducing. With operands 2*x and
     * 3*x the result is (2 op 3)*x, reduced; the four product cases cover each position of the
     * shared factor.
     */
    public Expression factor(ExprVisitor visitor, Expression left, Expression right)
    {
        if(left instanceof Multiplication && right instanceof Multiplication)
        {
            Multiplication firstProduct = (Multiplication) left;
            Multiplication secondProduct = (Multiplication) right;

            if(firstProduct.right.equals(secondProduct.right) && (firstProduct.left instanceof NumericConstant)
                    && (secondProduct.left instanceof NumericConstant))
            {
                return new Multiplication(create(firstProduct.left, secondProduct.left).reduce(visitor),
                    firstProduct.right).reduce(visitor);
            }

            if(firstProduct.left.equals(secondProduct.left) && (firstProduct.right instanceof NumericConstant)
                    && (secondProduct.right instanceof NumericConstant))
            {
                return new Multiplication(create(firstProduct.right, secondProduct.right).reduce(visitor),
                    firstProduct.left).reduce(visitor);
            }

            if(firstProduct.right.equals(secondProduct.left) && (firstProduct.left instanceof NumericConstant)
                    && (secondProduct.right instanceof NumericConstant))
            {
                return new Multiplication(create(firstProduct.left, secondProduct.right).reduce(visitor),
                    firstProduct.right).reduce(visitor);
            }

            if(firstProduct.left.equals(secondProduct.right) && (firstProduct.right instanceof NumericConstant)
                    && (secondProduct.left instanceof NumericConstant))
            {
                return new Multiplication(create(firstProduct.right, secondProduct.left).reduce(visitor),
                    firstProduct.left).reduce(visitor);
            }
        }
        
        // For quotients, 2/x and 3/x give (2 op 3)/x, and x/2 and x/3 give ((1/2) op (1/3))*x.
        if(left instanceof Division && right instanceof Division)
        {
            Division firstQuotient = (Division) left;
            Division secondQuotient = (Division) right;

            if(firstQuotient.right.equals(secondQuotient.right) && (firstQuotient.left instanceof NumericConstant)
                    && (secondQuotient.left instanceof NumericConstant))
            {
                return new Division(create(firstQuotient.left, secondQuotient.left).reduce(visitor),
                    firstQuotient.right).reduce(visitor);
            }

            if(firstQuotient.left.equals(secondQuotient.left) && (firstQuotient.right instanceof NumericConstant)
                    && (secondQuotient.right instanceof NumericConstant))
            {
                return new Multiplication(create(new Division(one, firstQuotient.right), new Division(one, secondQuotient.right)).reduce(visitor),
                    firstQuotient.left).reduce(visitor);
            }
        }
        
        // No shared factor was found, so the operands are kept, and this is returned if they are
        // the same objects.
        return withOperands(visitor, left, right);
    }

    @Override
    public boolean hasUnit()
    {
        return left.hasUnit() || right.hasUnit();
    }

    public Expression getLeft()
    {
        return left;
    }

    /**
     * Requires the exact same class. For an operator that is not commutative, both sides must
     * match in place; for a commutative one a mismatch on the left is retried crosswise, so a*b
     * equals b*a.
     */
    @Override
    public boolean equals(Object other)
    {
        if(other == null)
        {
            return false;
        }
        else if(getClass() != other.getClass())
        {
            return false;
        }
        else
        {
            final BinaryExpression that = (BinaryExpression) other;
            
            if(this.left != that.left && (this.left == null || !this.left.equals(that.left)))
            {
                if(!isCommutative()) // no need to check further, more expensive matching for commutative operators
                {
                    return false;
                }
                else if(this.left != that.right && (this.left == null || !this.left.equals(that.right)))
                {
                    return false;
                }
                
                return(this.right == that.left || (this.right != null && this.right.equals(that.left)));
            }

            return(this.right == that.right || (this.right != null && this.right.equals(that.right)));
        }
    }

    public abstract boolean isCommutative();

    protected abstract String getSymbol();

    @Override
    public int hashCode()
    {
        // Mixes the class name with both operand hashes, using 41 as the multiplier.
        int hash = (getClass().getName().hashCode() * 41 * 41 + (left != null? left.hashCode(): 0)) * 41 + (right != null? right.hashCode(): 0);

        // For commutative operators the smaller of the two order-dependent hashes is returned, so
        // a*b and b*a hash alike, as the crosswise equals requires.
        if(isCommutative())
        {
            int swappedHash = (getClass().getName().hashCode() * 41 * 41 + (right != null? right.hashCode(): 0)) * 41 + (left != null? left.hashCode(): 0);
            
            if(swappedHash < hash)
            {
                return swappedHash;
            }
        }
        
        return hash;
    }

    public Expression getRight()
    {
        return right;
    }

    /**
     * True when either direct operand is a numeric constant; nested operands are not inspected.
     */
    public boolean hasConstantOperand()
    {
        return(left instanceof NumericConstant || right instanceof NumericConstant);
    }
    
    /**
     * Defaults to commutativity and decides whether collectTerms flattens and collects operands.
     */
    public boolean isOrdered()
    {
        return isCommutative();
    }

    @Override
    public String toString()
    {
        return format((NumberFormat) null);
    }

    public LinkedList<Expression> getOperands()
    {
        // A new list is built on each call and filled by collectOperands.
        LinkedList<Expression> operands = new LinkedList<>();
        
        collectOperands(operands);

        return operands;
    }
}
