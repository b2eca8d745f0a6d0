package app.math.expr;

/**
 * Implemented by conditions that may be undecided, hence TriState rather than boolean.
 */
public interface Evaluable {
    /** Evaluates this condition in the given context. */
   public TriState evaluate(ExprVisitor context);
}
