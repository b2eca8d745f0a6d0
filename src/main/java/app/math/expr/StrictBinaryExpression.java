/*
 * Base for binary operators yielding a TriState through Evaluable; it never matches other nodes,
 * is non-commutative, and combine rebuilds the node from both sides simplified again.
 */
package app.math.expr;

/**
 * Binäre Operation mit logischem Ergebnis.
 */
public abstract class StrictBinaryExpression extends BinaryExpression implements Evaluable {

    public StrictBinaryExpression(final Expression left, final Expression right) {
        super(left, right);
    }

    @Override public boolean matches(final Expression o) {
        return false;
    }

    @Override protected Expression combine(final ExprVisitor n, final Expression left, final Expression right) {
        return create(left.simplify(n), right.simplify(n));
    }

    @Override public boolean isCommutative() {
        return false;
    }
}
