/*
 * Builds static lookup tables of Unit objects keyed by symbol, filled once by the static
 * initializer when the class loads. Three sorted maps exist, each with its own add method that
 * also tracks the longest key added so far, and the initializer fills only the general and binary
 * tables. Measures come from Quantity2 constructors, from Quantity2.parse, and from times and
 * dividedBy applied to earlier measures. The getters hand out the live maps, so changes made
 * through them affect every later lookup.
 */
package app.math.core;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class UnitRegistry implements Serializable {
    /**
     * The static block adds this same object to the general map, so the constant and that map
     * entry are one Unit.
     */
    public static final Unit PI = new Unit("", new Quantity2(Math.PI), "");

    /**
     * The TreeMap keeps keys in String natural order, and with raw types any value read back is an
     * Object that needs a cast to Unit.
     */
    private static final TreeMap units = new TreeMap();

    /**
     * Package-visible length of the longest key ever passed to addUnit. It only grows, even when a
     * key replaces an earlier entry.
     */
    static int unitsMaxLength = 0;
    private static final TreeMap binaryUnits = new TreeMap();
    static int binaryMaxLength = 0;
    private static final TreeMap otherUnits = new TreeMap();
    static int otherMaxLength = 0;

    static {
        // This block runs after the field initialisers above, so the maps exist and the counters
        // start at 0. bitsPerByte is the factor that times() multiplies into the bit measures to
        // form the byte entries.
        Quantity2 bitsPerByte = new Quantity2(1.0, 0.0, 3.0);


        // Bit units scaled by binary prefixes go to the binary map, and after Mbit and Kbit
        // binaryMaxLength is 4.
        addBinaryUnit(new Unit("Mbit", new Quantity2(1.0, Prefix.Mibi, Unit2.Bit)));
        addBinaryUnit(new Unit("Kbit", new Quantity2(1.0, Prefix.Kibi, Unit2.Bit)));
        addBinaryUnit(new Unit("Gbit", new Quantity2(1.0, Prefix.Gibi, Unit2.Bit)));
        addBinaryUnit(new Unit("Tbit", new Quantity2(1.0, Prefix.Tibi, Unit2.Bit)));
        addBinaryUnit(new Unit("Ebit", new Quantity2(1.0, Prefix.Exbi, Unit2.Bit)));
        addBinaryUnit(new Unit("Ybit", new Quantity2(1.0, Prefix.Yebi, Unit2.Bit)));
        addBinaryUnit(new Unit("", new Quantity2(1.0, Prefix.Zebi, Unit2.Bit)));

        addBinaryUnit(new Unit("", new Quantity2(1.0, Prefix.Mibi, Unit2.Bit).times(bitsPerByte)));
        addBinaryUnit(new Unit("", new Quantity2(1.0, Prefix.Kibi, Unit2.Bit).times(bitsPerByte)));
        addBinaryUnit(new Unit("", new Quantity2(1.0, Prefix.Gibi, Unit2.Bit).times(bitsPerByte)));
        addBinaryUnit(new Unit("", new Quantity2(1.0, Prefix.Tibi, Unit2.Bit).times(bitsPerByte)));
        addBinaryUnit(new Unit("", new Quantity2(1.0, Prefix.Exbi, Unit2.Bit).times(bitsPerByte)));
        addBinaryUnit(new Unit("", new Quantity2(1.0, Prefix.Yebi, Unit2.Bit).times(bitsPerByte)));
        addBinaryUnit(new Unit("", new Quantity2(1.0, Prefix.Zebi, Unit2.Bit).times(bitsPerByte)));

        // These use the same measures as the block above, under byte symbols. Mbyte raises
        // binaryMaxLength from 4 to 5, and the milli-inch entry later raises it to 10.
        addBinaryUnit(new Unit("Mbyte", new Quantity2(1.0, Prefix.Mibi, Unit2.Bit).times(bitsPerByte)));
        addBinaryUnit(new Unit("Kbyte", new Quantity2(1.0, Prefix.Kibi, Unit2.Bit).times(bitsPerByte)));
        addBinaryUnit(new Unit("Gbyte", new Quantity2(1.0, Prefix.Gibi, Unit2.Bit).times(bitsPerByte)));
        addBinaryUnit(new Unit("Tbyte", new Quantity2(1.0, Prefix.Tibi, Unit2.Bit).times(bitsPerByte)));
        addBinaryUnit(new Unit("Ebyte", new Quantity2(1.0, Prefix.Exbi, Unit2.Bit).times(bitsPerByte)));
        addBinaryUnit(new Unit("Ybyte", new Quantity2(1.0, Prefix.Yebi, Unit2.Bit).times(bitsPerByte)));
        addBinaryUnit(new Unit("", new Quantity2(1.0, Prefix.Zebi, Unit2.Bit).times(bitsPerByte)));

        addBinaryUnit(new Unit("min", new Quantity2(60.0, Unit2.Second)));
        addUnit(new Unit("", new Quantity2(3600.0, Unit2.Second)));
        addUnit(new Unit("", new Quantity2(86400.0, Unit2.Second)));

        addUnit(new Unit("", Quantity2.parse(""), "Watt"));

        // Passes Unit2.Second with -1.0 as the final argument, and the result is reused below to
        // build watt.
        Quantity2 hertz = new Quantity2(1.0, Prefix.One, Unit2.Second, -1.0);
        addUnit(new Unit("", hertz, "Hertz"));

        // Pairs each Unit2 with an exponent, Gram and Meter at 1.0 and Second at -2.0, for the
        // four-argument constructor that builds joule.
        HashMap exponents = new HashMap();
        exponents.put(Unit2.Gram, 1.0);
        exponents.put(Unit2.Meter, 1.0);
        exponents.put(Unit2.Second, -2.0);
        Quantity2 joule = new Quantity2(1.0, 3.0, 0.0, exponents);
        addUnit(new Unit("", joule, "Joule"));

        // Volt below divides this by a one-ampere quantity, so watt must be defined before it.
        Quantity2 watt = new Quantity2(joule, hertz);
        addUnit(new Unit("", watt));
        addUnit(new Unit("", Quantity2.parse(""), "Newton"));
        addUnit(new Unit("", Quantity2.parse(""), "Pascal"));
        addUnit(new Unit("", watt.dividedBy(new Quantity2(1.0, Prefix.One, Unit2.Ampere)), "Volt"));
        addUnit(new Unit("", Quantity2.parse(""), "Coulomb"));
        addUnit(new Unit("", Quantity2.parse(""), "Farad"));
        addUnit(new Unit("", Quantity2.parse(""), "Siemens"));
        addUnit(new Unit("", Quantity2.parse(""), "Weber"));
        addUnit(new Unit("", Quantity2.parse(""), "Oersted"));
        addUnit(new Unit("", Quantity2.parse(""), "Tesla"));
        addUnit(new Unit("", Quantity2.parse(""), "Henry"));
        addUnit(new Unit("", Quantity2.ONE, "Steradian"));
        addUnit(new Unit("", Quantity2.parse(""), "Lumen"));
        addUnit(new Unit("", Quantity2.parse(""), ""));
        addUnit(new Unit("", Quantity2.parse(""), ""));
        addUnit(new Unit("", Quantity2.parse(""), "Stilb"));
        addBinaryUnit(new Unit("", Quantity2.parse(""), "Phot"));
        addUnit(new Unit("", Quantity2.parse(""), "Sievert"));
        addUnit(new Unit("", Quantity2.parse(""), "Katal"));
        // This line and the next combine a one-bit quantity with bitsPerByte through the
        // two-argument constructor, while the byte units above use times().
        addUnit(new Unit("", new Quantity2(new Quantity2(1.0, Unit2.Bit), bitsPerByte)));
        addUnit(new Unit("byte", new Quantity2(new Quantity2(1.0, Unit2.Bit), bitsPerByte)));
        addUnit(new Unit("", Quantity2.parse(""), "Becquerel"));
        addUnit(new Unit("faraday", Quantity2.parse(""), "Faraday"));
        addUnit(new Unit("stokes", Quantity2.parse(""), "Stokes"));
        addUnit(new Unit("", Quantity2.parse(""), "Gray"));
        addUnit(new Unit("", Quantity2.parse(""), ""));
        addUnit(new Unit("", Quantity2.parse(""), ""));
        addUnit(new Unit("", Quantity2.parse(""), "Foot"));
        addUnit(new Unit("", Quantity2.parse(""), "Inch"));
        addUnit(new Unit("mile", Quantity2.parse(""), "Mile"));
        addUnit(new Unit("", Quantity2.parse(""), "Mile"));
        addBinaryUnit(new Unit("", Quantity2.parse(""), "Nauticale Mile"));
        addBinaryUnit(new Unit("milli-inch", Quantity2.parse(""), "Milli Inch"));
        addBinaryUnit(new Unit("", Quantity2.parse(""), "Yard"));
        addUnit(new Unit("micron", Quantity2.parse(""), "Micron"));
        addBinaryUnit(new Unit("", Quantity2.parse(""), "Parsec"));
        addUnit(new Unit("", Quantity2.parse(""), "Astronomical Unit"));
        addUnit(new Unit("", Quantity2.parse(""), "Astronomical Unit"));
        addUnit(new Unit("", Quantity2.parse(""), "Astronomical Unit"));
        addUnit(new Unit("", Quantity2.parse(""), "Angstrom"));
        addUnit(new Unit("", Quantity2.parse(""), "Point"));
        addUnit(new Unit("pica", Quantity2.parse(""), "Pica"));
        addBinaryUnit(new Unit("", Quantity2.parse(""), "Pound"));
        addUnit(new Unit("carat", Quantity2.parse(""), "Carat"));
        addUnit(new Unit("", Quantity2.parse(""), "Earth Gravity"));
        addUnit(new Unit("", Quantity2.parse(""), "Light Speed"));
        addUnit(new Unit("", Quantity2.parse(""), "Pound Force"));
        addUnit(new Unit("", Quantity2.parse(""), "Calorie"));
        addUnit(new Unit("", Quantity2.parse(""), "Kilo Calorie"));
        addUnit(new Unit("", Quantity2.parse(""), "Electron Volt"));
        addUnit(new Unit("", Quantity2.parse(""), "Horse Power"));
        addUnit(new Unit("bar", Quantity2.parse(""), "Bar"));
        addUnit(new Unit("", Quantity2.parse(""), "Pascal"));
        addUnit(new Unit("", Quantity2.parse(""), "Atmospheres"));
        addUnit(new Unit("", Quantity2.parse(""), "Liter"));
        addUnit(new Unit("dpint", Quantity2.parse(""), "Pint"));
        addUnit(new Unit("", Quantity2.parse(""), "Quart"));
        addBinaryUnit(new Unit("acre", Quantity2.parse(""), "Acre"));
        addUnit(new Unit("", Quantity2.parse(""), "Hectare"));
        addUnit(new Unit("barrel", Quantity2.parse(""), "Barrel"));
        addUnit(new Unit("", Quantity2.parse(""), "Peck"));
        // Adds the PI constant itself rather than a new Unit.
        addUnit(PI);
        addUnit(new Unit("", new Quantity2(Math.E), ""));
        addUnit(new Unit("", Quantity2.parse(""), "Radians"));
        addBinaryUnit(new Unit("", Quantity2.parse(""), "Horese Power"));
        addBinaryUnit(new Unit("", Quantity2.parse(""), "Unze"));
        addBinaryUnit(new Unit("", Quantity2.parse(""), "Yard"));
    }

    /**
     * Returns the live map, so entries put through it skip the binaryMaxLength update.
     */
    public static Map getBinaryUnits() {
        return UnitRegistry.binaryUnits;
    }

    /**
     * The length is updated before storing. put replaces an existing key, but the max never
     * shrinks, so adding acre after milli-inch leaves it at 10.
     */
    public static void addBinaryUnit(Unit u) {
        UnitRegistry.binaryMaxLength = Math.max(UnitRegistry.binaryMaxLength, u.getKey().length());
        UnitRegistry.binaryUnits.put(u.getKey(), u);
    }

    /**
     * Returns the live map, so callers that put into it directly bypass unitsMaxLength.
     */
    public static Map getUnits() {
        return UnitRegistry.units;
    }

    /**
     * Keeps the same bookkeeping as addBinaryUnit. After the static block, faraday, at 7
     * characters, is the longest key here.
     */
    public static void addUnit(Unit u) {
        UnitRegistry.unitsMaxLength = Math.max(UnitRegistry.unitsMaxLength, u.getKey().length());
        UnitRegistry.units.put(u.getKey(), u);
    }

    /**
     * Returns the live map typed as TreeMap, while the other two getters expose only Map.
     */
    public static TreeMap getOtherUnits() {
        return UnitRegistry.otherUnits;
    }

    /**
     * This is the only method that fills otherUnits and otherMaxLength, and the static block never
     * calls it.
     */
    public static void addOtherUnit(Unit u) {
        UnitRegistry.otherMaxLength = Math.max(UnitRegistry.otherMaxLength, u.getKey().length());
        UnitRegistry.otherUnits.put(u.getKey(), u);
    }
}
