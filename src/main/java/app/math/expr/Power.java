package app.math.expr;

import app.math.core.Quantity2;
import java.text.NumberFormat;

/**
 * Binary node with left as base and right as exponent. Operand order matters, and the plain-text
 * symbol is an up arrow.
 */
public class Power extends BinaryExpression {
   public Power(Expression left, Expression right) {
      super(left, right);
   }

   public Power create(Expression left, Expression right) {
      return new Power(left, right);
   }

   /**
    * Operands that bind looser than this node are put in parentheses. Some exponents print as a
    * root index followed by √ instead of an arrow.
    */
   public String format(NumberFormat fmt) {
      StringBuilder sb = new StringBuilder();
      // an exponent of the form one over n is written as an n-th root
      if (right instanceof Division) {
         BinaryExpression denomRoot = (Division) right;
         // Root form applies only when the division's left operand is the shared Expression.one
         // instance, compared by identity. Any other Division falls through to the generic
         // base↑exponent form at the end.
         if (denomRoot.getLeft() == Expression.one) {
            if (denomRoot.getRight().precedenceAtMost(this))
               sb.append(denomRoot.getRight().format(fmt));
            else {
               sb.append("(");
               sb.append(denomRoot.getRight().format(fmt));
               sb.append(")");
            }
            sb.append('\u221A');
            if (left.precedenceAtMost(this))
               sb.append(left.format(fmt));
            else {
               sb.append("(");
               sb.append(left.format(fmt));
               sb.append(")");
            }
            return sb.toString();
         }
      } else if (right instanceof NumericConstant) {
         Expression op = left;
         Quantity2 k = ((NumericConstant) right).getNumber();
         double expo = k.scaledValue(true);
         // An exponent of exactly 1.0 prepends nothing and leaves op as the base, so only the base
         // is printed.
         if (expo != 1.0) {
            double exporec = 1.0 / expo;
            double rounded = Math.rint(exporec);
            // Example: 0.25 gives a reciprocal of 4.0, which is whole, so this prints 4√base. 0.4
            // gives 2.5 and prints base↑0.4. For 0.0 the reciprocal is infinite, the difference is
            // NaN and the test fails.
            if (expo <= 0.5 && Math.abs(exporec - rounded) <= 1.0e-06) {
               sb.append(Quantity2.formatValue(rounded, fmt));
               sb.append('\u221A');
               if (left.precedenceAtMost(this))
                  op = left;
               else {
                  sb.append('(');
                  sb.append(left.format(fmt));
                  sb.append(')');
                  return sb.toString();
               }
            } else {
               if (left.precedenceAtMost(this))
                  sb.append(left.format(fmt));
               else {
                  sb.append('(');
                  sb.append(left.format(fmt));
                  sb.append(')');
               }
               sb.append('\u2191');
               op = right;
            }
         }
         // op is the base after a root or a 1.0 exponent, and the exponent after an arrow.
         sb.append(op.format(fmt));
         return sb.toString();
      }
      if (left.precedenceAtMost(this))
         sb.append(left.format(fmt));
      else {
         sb.append("(");
         sb.append(left.format(fmt));
         sb.append(")");
      }
      sb.append('\u2191');
      // A Power exponent is wrapped, since (x↑y)↑z already prints as x↑y↑z.
      if (right.precedenceAtMost(this) && !(right instanceof Power))
         sb.append(right.format(fmt));
      else {
         sb.append("(");
         sb.append(right.format(fmt));
         sb.append(")");
      }
      return sb.toString();
   }

   public StringBuilder appendTo(StringBuilder target, NumberFormat fmt) {
      return appendToWithSep(target, fmt, "");
   }

   /**
    * HTML counterpart of format. Root detection is the same, but there is no special case for 1.0,
    * which goes to appendPower.
    */
   public StringBuilder appendToWithSep(StringBuilder target, NumberFormat fmt, String sep) {
      Expression denom;
      if (right instanceof Division) {
         Expression denombase;
         denom = ((Division) right).getRight();
         denombase = ((Division) right).getLeft();
         if (denombase == Expression.one) {
            HtmlFormatter.appendRoot(target, this, denom, left, fmt, sep);
            return target;
         }
      } else if (right instanceof NumericConstant) {
         Quantity2 k = ((NumericConstant) right).getNumber();
         double expo = k.scaledValue(true);
         if (expo <= 0.5) {
            double exporec = 1.0 / expo;
            double rounded = Math.rint(exporec);
            if (Math.abs(exporec - rounded) <= 1.0e-06) {
               // The index passed is the unrounded reciprocal, so 0.3333333 passes 3.0000003.
               HtmlFormatter.appendRoot(target, this, new NumericConstant(new Quantity2(exporec)), left, fmt, sep);
               return target;
            }
         }
      }
      return HtmlFormatter.appendPower(target, this, left, right, fmt, sep);
   }

   public boolean matches(Expression expr) {
      return false;
   }

   protected Expression combine(ExprVisitor context, Expression lt, Expression rt) {
      // Two numbers fold only when the exponent's hasUnit() is false. Otherwise the rules below
      // apply.
      if ((lt instanceof NumericConstant) && (rt instanceof NumericConstant) && (rt.hasUnit() == false)) {
         Quantity2 k1 = ((NumericConstant) lt).getNumber();
         Quantity2 k2 = ((NumericConstant) rt).getNumber();
         return new NumericConstant(Quantity2.raiseTo(k1, k2));
      }
      if (rt.equals(Expression.zero)) {
         return Expression.one;
      }
      if (lt.equals(Expression.zero))
         return Expression.zero;
      if (lt.equals(one))
         return one;
      // A nested Power as the base becomes one Power with a Multiplication exponent: (a^b)^c is
      // a^(b*c). That node is processed again so the product can simplify. A Power as the
      // exponent stays, since a^(b^c) is not a^(b*c).
      if (lt instanceof Power) {
         Power ltpow = (Power) lt;
         return new Power(ltpow.left, new Multiplication(ltpow.right, rt)).simplify(context);
      }
      // Returns this when neither operand changed, so identity signals that nothing was rewritten.
      if ((lt != left) || (rt != right)) {
         return this.create(lt, rt);
      }
      return this;
   }

   protected String getSymbol() {
      return "\u2191";
   }

   public boolean isCommutative() {
      return false;
   }

}
