/*
 * Pairs a Quantity2 number with a display label, both set once in the constructor and only read
 * back through the getters.
 */
package app.math.core;

/**
 * Paarung aus Zahlenwert und Titel, z.B. Abkürzung
 */
public class LabeledValue {
    final Quantity2 value;
    final String label;

    public LabeledValue(final Quantity2 value, final String label) {
        this.value = value;
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }

    public Quantity2 getValue() {
        return this.value;
    }
}
