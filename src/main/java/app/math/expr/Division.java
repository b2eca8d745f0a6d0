/*
 * Quotient node. simplify defers to BinaryExpression unless the right side is the neutral
 * instance. combine takes two operands and tries rewrites in a fixed order: equal operands give
 * one, constant factors inside a product are pulled out and divided, and nested quotients are
 * flattened into one quotient of products. After that come the zero, neutral and one cases,
 * numeric folding, and cancelling a factor shared by two products. Most rewrites build a new tree
 * and simplify it again, so each rule relies on later passes to finish.
 */
package app.math.expr;

/**
 * Non-commutative quotient of left by right; not ordered, since a quotient is not associative and
 * its chain is not flattened. matches reports true for any Multiplication.
 */
public class Division extends BinaryExpression {
    public Division(Expression lt, Expression rt) {
        super(lt, rt);
    }

    public Division create(Expression lt, Expression rt) {
        return new Division(lt, rt);
    }

    public boolean matches(Expression expr) {
        return (expr instanceof Multiplication);
    }

    @Override
    public Expression simplify(ExprVisitor context) {
        // A right side that is the shared neutral instance short-circuits, and left is returned
        // without being processed.
        if (neutral == right)
            return left;
        return super.simplify(context);
    }

    protected Expression combine(ExprVisitor context, Expression lt, Expression rt) {
        // Operands that are equal give Expression.one before any other rule.
        if (lt.equals(rt))
            return Expression.one;
        else if ((lt instanceof Multiplication) && (rt instanceof NumericConstant)) {
            Multiplication m1 = (Multiplication) lt;
            if (m1.left instanceof NumericConstant) {
                // For example, (2·x)/4 becomes (2/4)·x, and simplifying that lets the constant
                // quotient fold in the numeric branch below.
                return new Multiplication(new Division(m1.left, rt), m1.right).simplify(context);
            } else if (m1.right instanceof NumericConstant) {
                return new Multiplication(new Division(m1.right, rt), m1.left).simplify(context);
            }
        } else if ((rt instanceof Multiplication)&&(lt instanceof NumericConstant)) {
            Multiplication m1 = (Multiplication) rt;
            if (m1.left instanceof NumericConstant) {
                // 4/(2·x) becomes (4/2)/x. The inner quotient is simplified first so it can fold
                // to a constant before the outer one is processed.
                return new Division(new Division(lt, m1.left).simplify(context), m1.right).simplify(context);
            } else if (m1.right instanceof NumericConstant) {
                return new Division(new Division(lt, m1.right).simplify(context), m1.left).simplify(context);
            }
        }else if (lt instanceof Division) {
            BinaryExpression dl = (Division) lt;
            if (rt instanceof Division) {
                BinaryExpression dr = (Division) rt;
                // (a/b)/(c/d) becomes (a·d)/(b·c), and this result is returned as built, without
                // another simplify call.
                return new Division(
                        new Multiplication(dl.left, dr.right),
                        new Multiplication(dl.right, dr.left));
            } else {
                // (a/b)/c becomes a/(b·c).
                return new Division(dl.left,
                        new Multiplication(dl.right, rt)).simplify(context);
            }
        } else if (rt instanceof Division) {
            BinaryExpression dr = (Division) rt;
            // a/(b/c) becomes (a·c)/b.
            return new Division(new Multiplication(lt, dr.right), dr.left).simplify(context);
        }
        if (lt.equals(Expression.zero))
            return Expression.zero;
        // A neutral numerator is read as one, so neutral/x takes the rules below as 1/x.
        if (lt == neutral)
            lt = one;

        // Dividing by one or by the neutral instance leaves the numerator.
        if (rt.equals(one) || rt == neutral)
            return lt;

        else if ((lt instanceof NumericConstant) && (rt instanceof NumericConstant)) {
            NumericConstant m1 = (NumericConstant) lt;
            NumericConstant m2 = (NumericConstant) rt;
            // The numeric division, units included, is done by Quantity2.dividedBy.
            return new NumericConstant(m1.getNumber().dividedBy(m2.getNumber()));
        } else if ((lt instanceof Multiplication) && (rt instanceof Multiplication)) {
            Multiplication m1 = (Multiplication) lt;
            Multiplication m2 = (Multiplication) rt;
            // When both products have a numeric operand, coefficients and remaining factors are
            // split apart: (6·x)/(3·y) becomes (6/3)·(x/y), which is simplified again so 6/3 can
            // fold to 2.
            if (m1.hasConstantOperand() && m2.hasConstantOperand()) {
                Expression leftCoefficient = m1.getRight() instanceof NumericConstant ? m1.getRight() : m1.getLeft();
                Expression leftRest = m1.getRight() instanceof NumericConstant ? m1.getLeft() : m1.getRight();
                Expression rightCoefficient = m2.getRight() instanceof NumericConstant ? m2.getRight() : m2.getLeft();
                Expression rightRest = m2.getRight() instanceof NumericConstant ? m2.getLeft() : m2.getRight();
                return new Multiplication(
                        new Division(leftCoefficient, rightCoefficient),
                        new Division(leftRest, rightRest)).simplify(context);
            } else if (m1.right.equals(m2.right)) {
                // Operands equal across the two products cancel, so (a·b)/(c·b) becomes a/c. Only
                // the first matching pairing, in the order written here, is used.
                return this.create(m1.left, m2.left).simplify(context);
            } else if (m1.left.equals(m2.left)) {
                return this.create(m1.right, m2.right).simplify(context);
            } else if (m1.right.equals(m2.left)) {
                return this.create(m1.left, m2.right).simplify(context);
            } else if (m1.left.equals(m2.right)) {
                return this.create(m1.right, m2.left).simplify(context);
            }
        }
        // No rule applied, so the result is built by withOperands from the operands, with a
        // neutral numerator already replaced by one.
        return this.withOperands(context, lt, rt);
    }

    @Override
    protected String getSymbol() {
        return " / ";
    }

    @Override
    public boolean isCommutative() {
        return false;
    }

    @Override
    public boolean isOrdered() {
        return false;
    }
}
