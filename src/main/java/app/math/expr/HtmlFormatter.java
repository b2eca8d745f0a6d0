/*
 * Static helpers that write expression pieces as HTML fragments into a caller's StringBuilder,
 * coloring names, function names and parentheses with font tags and raising exponents and root
 * indices with sup and small tags. Expression nodes reach these helpers through their appendTo
 * methods. appendOperand, appendPower and appendRoot call back into appendTo or
 * Power.appendToWithSep, so rendering recurses down the expression tree. Every method except
 * appendSuperscript returns the builder it was given, for chaining.
 */
package app.math.expr;

import app.math.core.Prefix;
import app.math.core.Quantity;
import app.math.core.Quantity2;
import app.math.core.Unit2;
import java.text.NumberFormat;

final public class HtmlFormatter {

	public static StringBuilder appendVariable(StringBuilder sb, Prefix u) {
		sb.append("<font color=#554DD8>");
		sb.append(u.getKey());
		sb.append("</font>");
		return sb;
	}

	/**
	 * The first matching type wins: Prefix, then Unit2, and any other Quantity gets the generic
	 * color.
	 */
	public static StringBuilder appendNamed(StringBuilder sb, Quantity m) {
		if (m instanceof Prefix) {
			appendVariable(sb, (Prefix) m);
		}
		else if (m instanceof Unit2) 
			appendConstantUnit(sb, (Unit2) m);
		else {
			sb.append("<font color=#852178>");
			sb.append(m.getKey());
			sb.append("</font>");
		}
		return sb;
	}

	public static StringBuilder appendConstantUnit(StringBuilder sb, Unit2 mc) {
		sb.append("<font color=#730065>");
		sb.append(mc.getKey());
		sb.append("</font>");
		return sb;
	}

	public static StringBuilder appendComplex(StringBuilder sb, Quantity2 e, NumberFormat f) {
		// NEUTRAL is tested by identity and, like null, appends nothing.
		if (e == Quantity2.NEUTRAL)
			return sb;
		if (e == null) return sb;
		String u = e.formatFactors();
		Quantity2 bu = e.normalize();
		Quantity2 remaining = e.dividedBy(bu);
		boolean siUnit = true;
		if (bu != null) {
			double dpow = bu.getDecimalExponent();
			// siUnit stays true when bu is null; otherwise it is true only when both the decimal
			// and the binary exponent are nonzero.
			siUnit = dpow != 0 && bu.getBinaryExponent() != 0;
		}
		boolean alignLow = true;
		// The formatted factors of the whole quantity are passed together with the part left after
		// dividing out the normalized quantity.
		return sb.append(remaining.formatPartsMarkup(u,"" ,siUnit ,f, alignLow));
	}
	
	public static StringBuilder appendOperand(StringBuilder sb, Expression parent, Expression operand, NumberFormat f) {
		// The operand is written bare when precedenceAtMost(parent) holds; otherwise it is wrapped
		// in parentheses, and so is a right operand of the same precedence under a non-commutative
		// parent: x / (y * z) is not x / y * z.
		boolean sameRight = parent instanceof BinaryExpression && !((BinaryExpression) parent).isCommutative()
				&& operand instanceof BinaryExpression && operand == ((BinaryExpression) parent).getRight()
				&& parent.precedenceAtMost(operand);
		if (operand.precedenceAtMost(parent) && !sameRight)
			return operand.appendTo(sb, f);
		else {
			sb.append("<font color=#0E0874>(</font>");
			operand.appendTo(sb, f);
			sb.append("<font color=#0E0874>)</font>");
			return sb;
		}
	}

	/**
	 * The operand is always parenthesized regardless of precedence, and the shown name comes from
	 * getDisplayName, which subclasses may override.
	 */
	static StringBuilder appendFunction(StringBuilder sb, UnaryExpression f, Expression operand, NumberFormat format) {
		sb.append("<font color=#342F85><i>");
		sb.append(f.getDisplayName());
		sb.append("</i></font>");
		sb.append("<font color=#0E0874>(</font>");
		operand.appendTo(sb, format);
		sb.append("<font color=#0E0874>)</font>");
		return sb;
	}

	/**
	 * Only the exact string "1" suppresses the superscript; "1.0" or " 1" is still printed.
	 */
	public static StringBuilder appendExponent(StringBuilder sb, String base, String exp) {
		sb.append(base);
		if (!exp.equals("1")) {
			sb.append("<sup><small>↑");
			sb.append(exp);
			sb.append("</small></sup>");
		}
		return sb;
	}
	
	public static void appendSuperscript(StringBuilder sb, String inner) {
		sb.append("<sup><small>↑");
		sb.append(inner);
		sb.append("</small></sup>");
	}

	/**
	 * Renders the base followed by a superscript "↑exponent" with sep appended.
	 */
	public static StringBuilder appendPower(StringBuilder sb, Expression parent, Expression base, Expression exponent, NumberFormat nf, String sep) {
		// In this branch the base is never parenthesized by appendOperand; only the exponent is.
		if (base instanceof Power) {
			Power basePower = (Power) base;
			// the exponent markup is handed to the base power as its separator
			StringBuilder inner = new StringBuilder();
			inner.append("<sup><small>↑");
			appendOperand(inner, parent, exponent, nf);
			inner.append(sep);
			inner.append("</small></sup>");
			return basePower.appendToWithSep(sb, nf, inner.toString());
		}
		else {
			// Base and exponent are both checked for parentheses against the same parent, not
			// against this power.
			HtmlFormatter.appendOperand(sb, parent, base, nf);
			sb.append("<sup><small>↑");
			HtmlFormatter.appendOperand(sb, parent, exponent, nf);
			sb.append(sep);
			sb.append("</small></sup>");
			return sb;
		}
	}

	/**
	 * Renders the index as a superscript before √, then the radicand and sep.
	 */
	public static StringBuilder appendRoot(StringBuilder sb, Expression parent, Expression index, Expression radicand, NumberFormat nf, String sep) {
		// Here sep is written after the radicand, while the index power is given an empty
		// separator so nothing extra lands inside the superscript.
		if (index instanceof Power) {
			Power indexPower = (Power) index;
			// the power is rendered as the root index
			
			StringBuilder inner = new StringBuilder();
			HtmlFormatter.appendOperand(inner, parent, radicand, nf);
			inner.append(sep);
			
			sb.append("<sup><small>");
			
			indexPower.appendToWithSep(sb, nf, "");
			
			sb.append("√</small></sup>");
			// inner is built first but appended only after the index superscript, which keeps the
			// radicand after √.
			sb.append(inner);
			
			return sb;
		}
		else {
			sb.append("<sup><small>");
			HtmlFormatter.appendOperand(sb, parent, index, nf);
			sb.append("√</small></sup>");
			
			HtmlFormatter.appendOperand(sb, parent, radicand, nf);
			sb.append(sep);
			return sb;
		}
	}

	public static StringBuilder appendItalic(StringBuilder sb, String string) {
		sb.append("<font color=#7872D8><i>");
		sb.append(string);
		sb.append("</i></font>");
		return sb;
	}

	/**
	 * The first string goes in the superscript before √, and the second as a subscript after it.
	 */
	public static StringBuilder appendRadical(StringBuilder sb, String base, String subscript) {
		sb.append("<sup><small>");
		sb.append(base);
		sb.append("√</small></sup>");
		sb.append("<sub><small>");
		sb.append(subscript);
		sb.append("</small></sub>");
		return sb;
	}

}
