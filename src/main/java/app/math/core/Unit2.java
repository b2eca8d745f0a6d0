package app.math.core;

import java.util.TreeMap;

/**
 * Every unit has factor 1, and its key also serves as its toString result.
 */
public enum Unit2 implements Quantity {
    /** Meter */
    Meter("m", "Meter"),
    /** Gramm */
    Gram("g", "Gramm"),
    /** second, seconds, Sekunde, Sekunden: Unit of time */
    Second("s", "Sekunde"),
    /** Bit: quantity of information */
    Bit("bit", "Bit"),
    /** Ampere ist die Einheit von Strom */
    Ampere("A", "Ampere"),
    /** Mol: Stoffmenge */
    Mol("mol", "Mol"),
    /**
     * Lichtstärke (Candela)
     */
    Calenda("cd", "Calenda"),
    /**
     * °: Grad
     */
    Grad("°", "Grad"),
    /**
     * °K: Kelvin
     * <p>SI-Basiseinheit der thermodynamischen Temperatur.</p>
     */
    Kelvin("°K", "Kelvin"),
    /**
     * °C: Celsius
     */
    Celsius("°C", "Celsius"),
    /**
     * °F: Fahrenheit
     */
    Fahrenheit("°F", "Fahrenheit"),
    /**
     * °Ra: Rankine
     * <p>Absolute Temperaturskala in Fahrenheitschritten</p>
     */
    Rankine("°Ra", "Rankine"),
    /**
     * °Rø: Rømer
     */
    Rømer("°Rø", "Rømer"),
    /**
     * °R: Réaumur
     */
    Réaumur("°R", "Réaumur"),
    /**
     * °De: Delisle
     */
    Delisle("°De", "Delisle"),
    /**
     * Währung
     */
    Euro("€","Euro"),
    Dollar("$","Dollar"),
    Percent("%", "Percent");

    /**
     * Constructors run before this field exists, so the static block fills it once all constants
     * are created.
     */
    final private static TreeMap byKey = new TreeMap();

    Unit2(final String key, final String name) {
        this.key = key;
    }

    /**
     * This is the longest key length, 3 here (e.g. "bit", "mol", "°Ra").
     */
    static int maxKeyLength;
    static {
        int maxKL = 0;
        for (final Unit2 entry : Unit2.values()) {
            maxKL = Math.max(maxKL, entry.getKey().length());
            // Keys are case-sensitive. "m" here is kept apart from Prefix's "m" because the two
            // maps are separate.
            byKey.put(entry.getKey(),entry);
        }
        maxKeyLength = maxKL;
    }

    final private String key;

    public static TreeMap getByKey() {
        return byKey;
    }

    @Override
    public String getKey() {
        return this.key;
    }

    @Override
    public String toString() {
        return this.key;
    }

    @Override
    public double doubleValue() {
        // A unit adds no scaling; only a prefix changes the value.
        return 1;
    }
}
