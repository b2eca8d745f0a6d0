/*
 * Joins two expressions into one; each implementation decides whether to use the visitor.
 */
package de.belnorio.android.calspred.combiner;

import app.math.expr.ExprVisitor;
import app.math.expr.Expression;

public interface Combiner {
    Expression combine(ExprVisitor visitor, Expression a, Expression b);
}
