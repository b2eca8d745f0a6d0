/*
 * A symbol expression identified by its name that can be bound to another expression. Once a
 * binding is set, simplify returns the bound expression and hasUnit reports its unit. Equality,
 * hashing and ordering use only the name, so a bound and an unbound variable with the same name
 * are equal. As a result, collectVariables merges same-named variables in a set.
 */
package app.math.expr;

import java.text.NumberFormat;
import java.util.Set;

public class NamedVariable extends Expression implements Comparable {
	
	private final String name;
	/**
	 * When set, simplify yields this expression instead of the variable, and hasUnit
	 * follows it.
	 */
	Expression bound;

	public NamedVariable(String name) {
		this.name = name;
	}
	
	/**
	 * Both names must be non-null, or String.compareTo throws NullPointerException.
	 */
	public int compareByName(NamedVariable v2) {
		return this.name.compareTo(v2.name);
	}

	@Override
	public Expression repeat(ExprVisitor visitor, Expression term, int count) {
		if (count == 1)
			return term.simplify(visitor);
		else
			throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String format(NumberFormat f) {
		return name+"";
	}

	@Override
	public StringBuilder appendTo(StringBuilder sb, NumberFormat format) {
		sb.append("<font color=#FF19B2><b>");
		sb.append(name);
		sb.append("</b></font>");
		return sb;
	}

	@Override
	public void collectVariables(Set<NamedVariable> set) {
		set.add(this);
	}
	
	public Expression getBound() {
		return bound;
	}

	@Override
	public Expression simplify(ExprVisitor visitor) {
		// The bound expression is returned without calling simplify on it, and the visitor is not
		// used.
		if (bound != null)
			return bound;
		else
			return this;
	}

	public void setBound(Expression expression) {
		this.bound = expression;
	}

	@Override
	public int compareTo(Object o) {
		// The cast makes comparison with any object other than a NamedVariable throw
		// ClassCastException.
		return compareByName((NamedVariable)o);
	}

	@Override
	public boolean hasUnit() {
		// An unbound variable has no unit.
		return bound != null ? bound.hasUnit() : false;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) return false;
		Class c = o.getClass();
		// An exact class match is required, so subclass instances never equal a NamedVariable.
		if (NamedVariable.class != c) return false;
		NamedVariable cast = (NamedVariable) o;
		if (name == null ? cast.name != null : !name.equals(cast.name))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		return 213+(name != null ? name.hashCode() : 0);
	}
	
	

}
