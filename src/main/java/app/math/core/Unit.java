/*
 * Pairs a display symbol with a Quantity2 measure. getKey and toString both return the symbol, and
 * doubleValue forwards to the measure.
 */
package app.math.core;

import java.io.Serializable;

public class Unit implements Quantity, Serializable {
    private final String symbol;
    private final Quantity2 measure;

    public Unit(String symbol, Quantity2 measure) {
        this.symbol = symbol;
        this.measure = measure;
    }

    public Unit(String symbol, Quantity2 measure, String name) {
        this.symbol = symbol;
        this.measure = measure;
    }

    public Quantity2 getMeasure() {
        return measure;
    }

    @Override
    public double doubleValue() {
        return measure.doubleValue();
    }

    /**
     * The registry maps are keyed by this value, so two units with equal symbols collide there.
     */
    @Override
    public String getKey() {
        return symbol;
    }

    @Override
    public String toString() {
        return symbol;
    }
}
