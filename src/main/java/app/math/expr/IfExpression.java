package app.math.expr;

import java.util.LinkedList;

public class IfExpression extends UnaryExpression {

    public IfExpression(final Expression o) {
        super(o);
    }

    /**
     * Wertet den Ausdruck im Kontext n aus.
     * @return Ausgewerteter Ausdruck
     */
    @Override public Expression simplify(final ExprVisitor n) {
        // The operand is evaluated first. Only a Sequence whose first element is Evaluable can
        // pick a branch.
        final Expression value = operand.simplify(n);
        if (value instanceof Sequence) {
            // The layout is condition, then the Yes value, the No value and the Undefined value.
            final LinkedList<? extends Expression> operands = ((Sequence) value).getOperands();
            final Expression condition = operands.get(0);
            if (condition instanceof Evaluable) {
                switch (((Evaluable) condition).evaluate(n)) {
                    case Undefined:
                        // A missing branch yields neutral. For example, (c, a, b) with c Undefined has
                        // no fourth element.
                        if (operands.size() >= 4)
                            return operands.get(3);
                        return neutral;
                    case Yes:
                        if (operands.size() >= 2)
                            return operands.get(1);
                        return neutral;
                    case No:
                        if (operands.size() >= 3)
                            return operands.get(2);
                        return neutral;
                }
            }
            // Partielles if muss bestehen bleiben
        }
        // Identity is kept when evaluation changed nothing.
        if (value == operand)
            return this;
        return new IfExpression(value);
    }

    @Override public Expression withOperand(final Expression o) {
        return new  IfExpression(o);
    }

    @Override public String getFunctionName() {
        return "if";
    }
}
