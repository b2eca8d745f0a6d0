package app.math.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.math.expr.AddExpression;
import app.math.expr.Division;
import app.math.expr.Environment;
import app.math.expr.Expression;
import app.math.expr.Implies;
import app.math.expr.Multiplication;
import app.math.expr.NumericConstant;
import java.text.NumberFormat;
import java.util.Locale;
import org.junit.Test;

public class Quantity2Test {
    private static NumericConstant q(String text) {
        return new NumericConstant(v(text));
    }

    private static Quantity2 v(String text) {
        return Quantity2.parseWithRemainder(text).getValue();
    }

    private static String eval(Expression e) {
        return e.simplify(new Environment()).toString();
    }

    @Test
    public void unitsAndPrefixes() {
        assertEquals("10000m", eval(new Implies(q("10 km"), Expression.neutral)));
        assertEquals("1.5km", eval(new Implies(q("1500 m"), q("1 km"))));
        assertEquals("1.2m", eval(new AddExpression(q("1 m"), q("20 cm"))));
        assertEquals("2m + 3s", eval(new AddExpression(q("2 m"), q("3 s"))));
        assertEquals("10kg", eval(new Multiplication(q("5 kg"), new NumericConstant(new Quantity2(2)))));
        assertEquals("6m\u21912", eval(new Multiplication(q("2 m"), q("3 m"))));
        assertEquals("3m/s", eval(new Division(q("6 m"), q("2 s"))));
        assertEquals("1.234,5km", q("1234.5 km").format(NumberFormat.getInstance(Locale.GERMANY)));
    }

    @Test
    public void parseWithRemainder() {
        LabeledValue parsed = Quantity2.parseWithRemainder("10m");
        assertEquals("10m", parsed.getValue().toString());
        assertNull(parsed.getLabel());
        parsed = Quantity2.parseWithRemainder("3 USD");
        assertEquals("3", parsed.getValue().toString());
        assertEquals("USD", parsed.getLabel());
        assertEquals("2m\u21912", Quantity2.parseWithRemainder("2 m^2").getValue().toString());
        assertSame(Quantity2.MINUS_ONE, Quantity2.parseWithRemainder("-").getValue());
        // the whole key "milli-inch" is matched (its value comes from a hidden definition)
        assertNull(Quantity2.parseWithRemainder("3milli-inch").getLabel());
        assertEquals("1min\u21912", v("1 min min").toString());
        assertEquals("1min", v("1 min^-1").times(v("1 min^2")).toString());
        v("2 min^1");
        v("3 min^0");
        assertTrue(((Unit) UnitRegistry.getBinaryUnits().get("min")).getMeasure().getFactors().isEmpty());
        assertTrue(Quantity2.ONE.getFactors().isEmpty());
    }

    @Test
    public void prefixedMagnitudes() {
        assertEquals(Math.pow(2, 60), v("1 Ebit").doubleValue(), 0);
        assertEquals("2273.15\u00b0K", eval(new Implies(q("2 k\u00b0C"), q("1 \u00b0K"))));
        assertEquals("1726.85\u00b0C", eval(new Implies(q("2 k\u00b0K"), q("1 \u00b0C"))));
        assertEquals("1Kbyte\u21912", v("1 Kbyte^2").toString());
    }

    @Test
    public void neutralAndHash() {
        Quantity2 m5 = v("5 m");
        assertSame(m5, m5.minus(Quantity2.NEUTRAL));
        assertEquals("-5m", Quantity2.NEUTRAL.minus(m5).toString());
        assertEquals(v("2000 m"), v("2 km"));
        assertEquals(v("2000 m").hashCode(), v("2 km").hashCode());
        Quantity2.NEUTRAL.hashCode();
    }
}
