package app.math.core;

import java.io.Serializable;

public class Unit implements Quantity, Serializable {
    private final String symbol;
    private final Quantity2 measure;

    public Unit(String s, Quantity2 m) {
        symbol = s;
        measure = m;
    }

    public Unit(String s, Quantity2 m, String name) {
        symbol = s;
        measure = m;
    }

    public Quantity2 getMeasure() {
        return measure;
    }

    @Override
    public double doubleValue() {
        return measure.doubleValue();
    }

    @Override
    public String getKey() {
        return symbol;
    }

    @Override
    public String toString() {
        return symbol;
    }
}
