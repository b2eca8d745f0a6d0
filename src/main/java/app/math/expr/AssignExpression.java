/*
 * Keeps an assignment written with " := " as a non-commutative binary node that matches only other
 * assignments.
 */
package app.math.expr;

/**
 * Wertzuweisung an eine Variable.
 */
public class AssignExpression extends BinaryExpression {

    public AssignExpression(final Expression left, final Expression right) {
        super(left, right);
    }

    @Override public AssignExpression create(final Expression left, final Expression right) {
        return new AssignExpression(left, right);
    }

    /**
     * Steht links eine Variable, wird nur die rechte Seite ausgewertet.
     */
    @Override public Expression simplify(final ExprVisitor n) {
        // With a NamedVariable on the left, only the right side is simplified, so the target name
        // is kept rather than resolved; any other left side takes the inherited simplification.
        if (getLeft() instanceof NamedVariable)
            return new AssignExpression(left, right.simplify(n));
        return super.simplify(n);
    }

    @Override public boolean matches(final Expression o) {
        return o instanceof AssignExpression;
    }

    /**
     * Rebuilds the assignment from the two given sides without merging them.
     */
    @Override protected Expression combine(final ExprVisitor n, final Expression left, final Expression right) {
        return new AssignExpression(left, right);
    }

    @Override public boolean isCommutative() {
        return false;
    }

    @Override protected String getSymbol() {
        return " := ";
    }
}
