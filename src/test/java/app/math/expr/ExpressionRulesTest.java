package app.math.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.math.core.Quantity2;
import java.text.NumberFormat;
import java.util.Locale;
import org.junit.Test;

public class ExpressionRulesTest {
    private final Environment env = new Environment();

    private static NumericConstant n(double d) {
        return new NumericConstant(new Quantity2(d));
    }

    private String eval(Expression e) {
        return e.simplify(env).toString();
    }

    private double value(Expression e) {
        return ((NumericConstant) e.simplify(env)).getNumber().doubleValue();
    }

    @Test
    public void arithmeticFoldingAndNeutralElements() {
        NamedVariable x = new NamedVariable("x");
        NumericConstant zero = NumericConstant.of(Quantity2.ZERO);
        assertEquals("3", eval(new AddExpression(n(1), n(2))));
        assertEquals("10", eval(new AddExpression(new Multiplication(n(2), n(3)), n(4))));
        assertEquals("-3", eval(new Subtraction(n(7), n(10))));
        assertEquals("4", eval(new Division(n(8), n(2))));
        assertEquals("1024", eval(new Power(n(2), n(10))));
        assertEquals("x", eval(new AddExpression(x, zero)));
        assertEquals("x", eval(new Multiplication(x, NumericConstant.of(Quantity2.ONE))));
        assertEquals("1", eval(new Power(x, zero)));
        assertEquals("0", eval(new Division(zero, x)));
        assertEquals("0", eval(new Subtraction(x, x)));
        assertEquals("-x", eval(new Subtraction(zero, x)));
        assertEquals("5 + x", eval(new AddExpression(n(2), new AddExpression(n(3), x))));
        assertEquals("-1 - x", eval(new Subtraction(n(2), new AddExpression(n(3), x))));
        assertEquals("x - (y + 2)", eval(new Subtraction(x, new AddExpression(new NamedVariable("y"), n(2)))));
    }

    @Test
    public void likeTermsAndPowers() {
        NamedVariable x = new NamedVariable("x");
        assertEquals("2x", eval(new AddExpression(x, x)));
        assertEquals("3x", eval(new AddExpression(new AddExpression(x, x), x)));
        assertEquals("5x", eval(new AddExpression(new Multiplication(n(2), x), new Multiplication(n(3), x))));
        assertEquals("6x", eval(new Multiplication(new Multiplication(n(2), x), n(3))));
        assertEquals("x\u21912", eval(new Multiplication(x, x)));
        assertEquals("x\u21915", eval(new Multiplication(new Power(x, n(2)), new Power(x, n(3)))));
        assertEquals("x\u21916", eval(new Power(new Power(x, n(2)), n(3))));
        assertEquals("2x + 2", eval(new Multiplication(n(2), new AddExpression(x, n(1)))));
        assertEquals("4", eval(new Power(n(16), new Division(Expression.one, n(2)))));
        assertEquals("2\u2191(x\u21912)", eval(new Power(n(2), new Power(x, n(2)))));
    }

    @Test
    public void divisionRules() {
        NamedVariable x = new NamedVariable("x"), y = new NamedVariable("y");
        assertEquals("3 / y", eval(new Division(n(6), new Multiplication(n(2), y))));
        assertEquals("3 / y", eval(new Division(n(6), new Multiplication(y, n(2)))));
        assertEquals("3x", eval(new Division(new Multiplication(n(6), x), n(2))));
        assertEquals("3x / y", eval(new Division(new Multiplication(n(6), x), new Multiplication(n(2), y))));
        assertEquals("5 / x", eval(new AddExpression(new Division(n(2), x), new Division(n(3), x))));
        assertEquals("1", eval(new Division(x, x)));
        assertEquals("3 / y", eval(new Division(new Division(n(6), n(2)), y)));
        assertEquals("x / 6", eval(new Division(new Division(x, n(2)), n(3))));
        NamedVariable z = new NamedVariable("z"), w = new NamedVariable("w");
        assertEquals("x * w / (y * z)", eval(new Division(new Division(x, y), new Division(z, w))));
        Expression sum = new AddExpression(new Division(x, n(2)), new Division(x, n(3))).simplify(env);
        x.setBound(n(6));
        assertEquals(5, value(sum), 1e-9);
    }

    @Test
    public void trigWithAngleUnit() {
        NamedVariable x = new NamedVariable("x");
        assertEquals("0", eval(new Sin(n(0))));
        assertEquals("1", eval(new Cos(n(0))));
        assertEquals("sin(x + 3)", eval(new Sin(new AddExpression(new AddExpression(x, n(1)), n(2)))));
        UnaryExpression.setAngleUnit(AngleUnit.Deg);
        try {
            assertEquals("1", eval(new Sin(n(90))));
            assertEquals(0.5, value(new Cos(n(60))), 1e-9);
            assertEquals(1, value(new Tan(n(45))), 1e-9);
            assertEquals(Math.sinh(1), value(new Sinh(n(1))), 1e-9);
            assertEquals(Math.cosh(1), value(new Cosh(n(1))), 1e-9);
            assertEquals(Math.tanh(1), value(new TanhFunction(n(1))), 1e-9);
        } finally {
            UnaryExpression.setAngleUnit(AngleUnit.Rad);
        }
    }

    @Test
    public void inverseTrig() {
        NamedVariable x = new NamedVariable("x");
        Expression sum = new AddExpression(new AddExpression(x, n(1)), n(2));
        assertEquals("asin(x + 3)", eval(new ArcSinExpression(sum)));
        assertEquals("acos(x + 3)", eval(new ArcCosExpression(sum)));
        assertEquals("atan(x + 3)", eval(new ArcTanExpression(sum)));
        assertEquals(Math.PI / 4, value(new ArcTanExpression(x).withOperand(n(1))), 1e-9);
        assertEquals(0, value(new ArcSinExpression(x).withOperand(n(0))), 1e-9);
        UnaryExpression.setAngleUnit(AngleUnit.Deg);
        try {
            assertEquals("90", eval(new ArcSinExpression(n(1))));
            assertEquals("90", eval(new ArcCosExpression(NumericConstant.of(Quantity2.ZERO))));
            assertEquals("45", eval(new ArcTanExpression(n(1))));
        } finally {
            UnaryExpression.setAngleUnit(AngleUnit.Rad);
        }
    }

    @Test
    public void comparisonsAndLogic() {
        NamedVariable x = new NamedVariable("x");
        assertEquals(TriState.Yes, new LessThanExpression(n(1), n(2)).evaluate(env));
        assertEquals(TriState.No, new LessThanExpression(n(2), n(2)).evaluate(env));
        assertEquals(TriState.Yes, new GreaterThan(n(2), n(1)).evaluate(env));
        assertEquals(TriState.Yes, new GreaterOrEqual(n(2), n(2)).evaluate(env));
        assertEquals(TriState.No, new LessEqualExpression(n(2), n(1)).evaluate(env));
        assertEquals(TriState.Yes, new Equation(n(2), n(2)).evaluate(env));
        assertEquals(TriState.No, new Inequality(n(2), n(2)).evaluate(env));
        assertEquals(TriState.No, new LessThanExpression(new LessThanExpression(n(1), n(3)), n(2)).evaluate(env));
        assertEquals(TriState.Undefined, new LessThanExpression(x, n(1)).evaluate(env));
        assertEquals(TriState.Undefined, new LessThanExpression(x, new NamedVariable("y")).evaluate(env));
        assertEquals(TriState.No, new LessThanExpression(x, x).evaluate(env));
        assertEquals("3 < 6", eval(new Multiplication(new LessThanExpression(n(1), n(2)), n(3))));

        assertEquals(TriState.No, new AndExpression(BooleanConstant.TRUE, BooleanConstant.FALSE).evaluate(env));
        assertEquals(TriState.No, new AndExpression(BooleanConstant.FALSE, BooleanConstant.TRUE).evaluate(env));
        assertEquals(TriState.Yes, new Disjunction(BooleanConstant.FALSE, BooleanConstant.TRUE).evaluate(env));
        assertEquals(TriState.Undefined, new Disjunction(BooleanConstant.UNDEFINED, BooleanConstant.FALSE).evaluate(env));
        assertEquals(TriState.Undefined, new Negation(BooleanConstant.UNDEFINED).evaluate(env));
        assertEquals(TriState.No, ((Evaluable) Expression.parse("!true")).evaluate(env));
        assertSame(BooleanConstant.FALSE, Expression.parse("false"));
        assertSame(BooleanConstant.UNDEFINED, Expression.parse("indeterminate"));
        assertEquals("10", eval(new IfExpression(new Sequence(new Sequence(new LessThanExpression(n(1), n(2)), n(10)), n(20)))));
    }

    @Test
    public void assignmentAndEquationBinding() {
        NamedVariable y = new NamedVariable("y"), w = new NamedVariable("w"), v = new NamedVariable("v");
        env.visitAssign(new AssignExpression(y, n(5)));
        assertFalse(new AssignExpression(y, v).equals(new AssignExpression(v, y)));
        assertEquals("6", eval(new AddExpression(y, n(1))));
        env.visitEquation(new Equation(w, new AddExpression(n(3), n(4))));
        assertEquals("14", eval(new Multiplication(w, n(2))));
        env.visitEquation(new Equation(n(9), v));
        assertEquals("9", eval(v));
    }

    @Test
    public void htmlFormatting() {
        NamedVariable x = new NamedVariable("x");
        NumberFormat f = NumberFormat.getInstance(Locale.GERMANY);
        String var = "<font color=#FF19B2><b>x</b></font>";
        assertEquals("<font color=#0E0874>(</font>" + var + "<font color=#7872D8><i> + </i></font>"
                + "<font color=#000044>1,235</font><font color=#0E0874>)</font><font color=#7872D8><i> * </i></font>"
                + "<font color=#000044>2</font>",
                new Multiplication(new AddExpression(x, n(1.23456)), n(2)).appendTo(new StringBuilder(), f).toString());
        assertEquals("<font color=#000044>2,5</font>" + var, new Multiplication(n(2.5), x).appendTo(new StringBuilder(), f).toString());
        assertEquals(var + "<sup><small>\u2191<font color=#000044>2</font></small></sup>",
                new Power(x, n(2)).appendTo(new StringBuilder()).toString());
        assertEquals("<sup><small><font color=#000044>3</font>\u221A</small></sup>" + var,
                new Power(x, new Division(Expression.one, n(3))).appendTo(new StringBuilder()).toString());
        assertEquals("2\u221A(x + 1)", new Power(new AddExpression(x, n(1)), n(0.5)).toString());
        assertTrue(new Sin(x).appendTo(new StringBuilder()).toString().startsWith("<font color=#342F85><i>sin</i></font>"));
    }
}
