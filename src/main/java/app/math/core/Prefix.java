package app.math.core;

import java.io.Serializable;
import java.util.TreeMap;

/** SI- und Binärvorsätze. */
public enum Prefix implements Quantity, Serializable {
    /**
     * Binary prefixes use base 2 with exponents in steps of ten. Decimal ones use base 10. Lookup
     * goes by the first argument, the key.
     */
    Kibi("Ki", 2, 10, "kilo"),
    Mibi("Mi", 2, 20, "mega"),
    Gibi("Gi", 2, 30, "giga"),
    Tibi("Ti", 2, 40, "tera"),
    Pebi("Pi", 2, 50, "peta"),
    Exbi("Ei", 2, 60, "exa"),
    Zebi("Zi", 2, 70, "zeta"),
    Yebi("Yi", 2, 80, "yotta"),
    Yotta("Y",10, 24, "Quadrillion"),
    Zeta( "Z",10, 21, "Trilliarde"),
    Exa(  "E",10, 18, "Trillion"),
    Peta( "P",10, 15, "Billiarde"),
    Tera( "T",10, 12, "Billion"),
    Giga( "G",10,  9, "Milliarde"),
    Mega( "M",10,  6, "Million"),
    Kilo( "k",10,  3, "Tausend"),
    Yokto("y",10,-24, "Quadrillionstel"),
    Zepto("z",10,-21, "Trilliardstel"),
    Atto( "a",10,-18, "Trillionstel"),
    Femto("f",10,-15, "Billiardstel"),
    Piko( "p",10,-12, "Billionstel"),
    Nano( "n",10, -9, "Milliardstel"),
    Mikro("µ",10, -6, "Millionstel"),
    Milli("m",10, -3, "Tausendstel"),
    /**
     * Passing false marks Hekto and Deka as not common. Every other constant goes through the
     * four-argument constructor and is common.
     */
    Hekto("h",10,  2, "Hundert", false),
    Deka("da",10,  1, "Zehn", false),
    One("one",10,  0, "one"),
    Zenti("c",10, -2, "Hundertstel"),
    Dezi( "d",10, -1, "Zehntel");

    /**
     * Enum constants are built before this field is initialised, so the map is filled in the
     * static block below rather than in the constructor.
     */
    private final static TreeMap byKey = new TreeMap();

    /**
     * Deklaration eines Vorsatzes.
     * @param key Abkürzung des Vorsatzes (Beispiel "k"für kilo)
     * @param base Zahlensystem (Beispiel "10" für das Dezimalsystem)
     * @param exponent Exponent, mit dem die Basis zu potenzieren ist
     * @param name Vollständiger Name des Vorsätzes
     */
    Prefix(final String key, final int base, final int exponent, final String name) {
        this(key, base, exponent, name, true);
    }

    /**
     * Deklaration eines Vorsatzes.
     * @param key Abkürzung des Vorsatzes (Beispiel "k"für kilo)
     * @param base Zahlensystem (Beispiel "10" für das Dezimalsystem)
     * @param exponent Exponent, mit dem die Basis zu potenzieren ist
     * @param name Vollständiger Name des Vorsätzes
     * @param common true=hoch-gebräuchlicher Vorsatz
     */
    Prefix(final String key, final int base, final int exponent, final String name, final boolean common) {
        this.key = key;
        this.base = base;
        this.exponent = exponent;
        this.common = common;
    }

    /**
     * This is the length of the longest key. With the current list it is 3, from "one".
     */
    final static int maxKeyLength;
    static {
        int maxKL = 0;
        for (final Prefix entry : Prefix.values()) {
            maxKL = Math.max(maxKL, entry.getKey().length());
            // Keys are compared case-sensitively, so "m" (Milli) and "M" (Mega) stay separate. A
            // duplicate key would replace the earlier entry.
            byKey.put(entry.getKey(), entry);
        }
        maxKeyLength = maxKL;
    }

    final private String key;
    final private int base,  exponent;
    final private boolean common;

    /**
     * Returns the shared map itself.
     */
    public static TreeMap getByKey() {
        return byKey;
    }

    public int getBase() {
        return base;
    }

    public int getExponent() {
        return exponent;
    }

    /**
     * @return true=hoch-gebräuchlicher Vorsatz
     */
    public boolean isCommon() {
        return common;
    }

    @Override
    public double doubleValue() {
        // Kilo gives 10^3 = 1000.0 and Kibi gives 2^10 = 1024.0. Negative exponents give
        // fractions, e.g. Milli gives about 0.001.
        return Math.pow(base, exponent);
    }

    @Override
    public String getKey() {
        return key;
    }
}
