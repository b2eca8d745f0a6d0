/*
 * Holds the two alternatives of a branch separated by " : "; combine only rebuilds the node, so
 * simplification keeps both sides as a pair.
 */
package app.math.expr;

/**
 * Verzweigung.
 */
public class ConditionalBranch extends BinaryExpression {

    public ConditionalBranch(final Expression left, final Expression right) {
        super(left, right);
    }

    @Override public ConditionalBranch create(final Expression left, final Expression right) {
        return new ConditionalBranch(left, right);
    }

    /**
     * No expression counts as a match, not even another ConditionalBranch.
     */
    @Override public boolean matches(final Expression o) {
        return false;
    }

    @Override protected ConditionalBranch combine(final ExprVisitor n, final Expression left, final Expression right) {
        return create(left, right);
    }

    @Override protected String getSymbol() {
        return " : ";
    }

    @Override public boolean isCommutative() {
        return false;
    }
}
