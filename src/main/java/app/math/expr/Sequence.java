/*
 * Comma-separated pair of expressions. combine only rebuilds the node from the processed operands
 * without any rewrite. matches always reports false, and the node is not commutative.
 */
package app.math.expr;

public class Sequence extends BinaryExpression {

    public Sequence(Expression lt, Expression rt) {
        super(lt, rt);
    }

    @Override
    public Sequence create(Expression lt, Expression rt) {
        return new Sequence(lt, rt);
    }

    @Override
    public boolean matches(Expression rt) {
        return false;
    }

    @Override
    protected Sequence combine(ExprVisitor context, Expression lt, Expression rt) {
        return this.create(lt, rt);
    }

    protected String getSymbol() {
        return " , ";
    }

    @Override
    public boolean isCommutative() {
        return false;
    }

}
