package app.math.core;

import app.math.expr.NumericConstant;
import app.math.expr.ExprVisitor;
import app.math.expr.Expression;
import app.math.expr.HtmlFormatter;

import java.text.NumberFormat;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  A <code>Quantity2</code> has a value, decimal and binary exponents, unit exponents
 *  and the factors (prefixes and units) that compose its unit.<br>
 *  Quantities can be multiplied, divided, raised, added and subtracted, or parsed
 *  from text (parse).
 */
public class Quantity2 extends Number implements Comparable, Quantity {

    /**
     * Identity sentinel for "no quantity yet", compared with ==. The static operations treat it as
     * the neutral operand, and getValue throws for it, so its stored number is never read.
     * toString and formatValue render it as "", and equals matches it only with itself.
     */
    public static final Quantity2 NEUTRAL = new Quantity2(-33);
    /**
     * ONE, ZERO and MINUS_ONE trigger shortcuts in the static operations only by identity; an
     * equal value built with new does not.
     */
    public static final Quantity2 ONE = new Quantity2(1);
    public static final Quantity2 ZERO = new Quantity2(0);
    /**
     * Group 1 is the number: optional sign, at least one digit, an optional fraction and an
     * exponent whose sign may only be '-'. Group 3 is the rest. "12.5e-3 m" gives "12.5e-3" and "
     * m"; a leading dot such as ".5" does not match.
     */
    static final Pattern NUMBER_PATTERN = Pattern.compile("^([\\+-]?[0-9]+\\.?[0-9]*([Ee]-?[0-9]+)?)(.*)");

    public static final Quantity2 MINUS_ONE = new Quantity2(-1);
    /**
     * Base-unit exponents as Doubles, keyed by Unit2. Arithmetic drops an entry whose exponent
     * sums to exactly 0. The field is final, but its contents change, and getUnitExponents hands
     * out this same map.
     */
    private final Map unitExponents = new EnumMap(Unit2.class);
    private final double value;
    private final double decimalExponent;
    private final double binaryExponent;
    /**
     * The factors that compose the unit.
     */
    LinkedHashMap factors = new LinkedHashMap();
    /**
     * Unit text parsed by getFactors, and only while factors is null.
     */
    private String pendingUnits;

    public Quantity2(double value) {
        super();
        this.value = value;
        this.decimalExponent = 0;
        this.binaryExponent = 0;
    }

    public Quantity2(double value, double decimalExponent, double binaryExponent) {
        super();
        this.value = value;
        this.decimalExponent = decimalExponent;
        this.binaryExponent = binaryExponent;
    }

    /**
     * Copies the entries, so later changes to the caller's map do not reach this quantity. Factors
     * start empty.
     */
    public Quantity2(double value, double decimalExponent, double binaryExponent, Map unitExponents) {
        super();
        this.value = value;
        this.decimalExponent = decimalExponent;
        this.binaryExponent = binaryExponent;
        this.unitExponents.putAll(unitExponents);
    }

    /**
     * A base-2 prefix sets the binary exponent and any other base sets the decimal one. The prefix
     * is not recorded as a factor; callers add it with setFactor or setSingleFactor when it should
     * be shown.
     */
    public Quantity2(double value, Prefix prefix, Unit2 unit) {
        super();
        this.value = value;
        if (prefix == null) {
            this.decimalExponent = 0;
            this.binaryExponent = 0;
        } else {
            int base = prefix.getBase();
            int exponent = prefix.getExponent();
            if (base == 2) {
                this.binaryExponent = exponent;
                decimalExponent = 0;
            } else {
                this.decimalExponent = exponent;
                binaryExponent = 0;
            }
        }
        if (unit != null) {
            addUnitExponent(unit, 1);
        }

    }

    /**
     * Like the constructor above, with the unit held at the given power: (1, null, unit, 2) gives
     * that unit exponent 2.
     */
    public Quantity2(double value, Prefix prefix, Unit2 unit, double power) {
        super();
        this.value = value;
        if (prefix == null) {
            this.decimalExponent = 0;
            this.binaryExponent = 0;
        } else {
            int base = prefix.getBase();
            int exponent = prefix.getExponent();
            if ((base == 2)) {
                this.binaryExponent = exponent;
                decimalExponent = 0;
            } else {
                this.decimalExponent = exponent;
                binaryExponent = 0;
            }
        }
        if (unit != null) {
            addUnitExponent(unit, power);
        }
    }

    public Quantity2(double value, Unit2 unit) {
        super();
        this.value = value;
        this.decimalExponent = 0;
        this.binaryExponent = 0;
        if (unit != null) {
            addUnitExponent(unit, 1);
        }
    }

    /**
     * Takes units and factors from exponent and derives the decimal and binary exponents from its
     * prefix factors. A base-10 prefix of exponent 3 held at power 2 adds 6 to the decimal
     * exponent. Prefixes of other bases are ignored, as are exponent's own value and exponents.
     */
    public Quantity2(double value, Quantity2 exponent) {
        super();
        this.unitExponents.putAll(exponent.unitExponents);
        this.factors.putAll(exponent.factors);
        this.value = value;
        double decimalFactor = 0;
        double binaryFactor = 0;
        for (Iterator it = factors.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            if (entry.getKey() instanceof Prefix) {
                Prefix prefix = ((Prefix) entry.getKey());
                if (prefix.getBase() == 2) {

                    binaryFactor += (prefix.getExponent()) * (Double) entry.getValue();
                } else if (prefix.getBase() == 10) {
                    decimalFactor += (prefix.getExponent()) * (Double) entry.getValue();
                }
            }
        }
        this.decimalExponent = decimalFactor;
        this.binaryExponent = binaryFactor;
    }

    /**
     * The map goes into unitExponents, not into factors, so its keys must be Unit2; EnumMap throws
     * ClassCastException otherwise.
     */
    public Quantity2(double value, Map factors) {
        super();
        this.value = value;
        this.decimalExponent = 0;
        this.binaryExponent = 0;
        this.unitExponents.putAll(factors);
    }

    /**
     * New maps with the same entries, so changing the copy's factors or units leaves the original
     * alone.
     */
    public Quantity2(Quantity2 quantity) {
        super();
        this.unitExponents.putAll(quantity.unitExponents);
        this.factors.putAll(quantity.factors);
        this.value = quantity.value;
        this.decimalExponent = quantity.decimalExponent;
        this.binaryExponent = quantity.binaryExponent;
    }

    /**
     * Creates a new Quantity object.
     *
     * @param multiplicant The multiplicant initial value.
     * @param multiplier   The multiplier initial value.
     */
    public Quantity2(Quantity2 multiplicant, Quantity2 multiplier) {
        this(multiplicant, multiplier, false);
    }

    /**
     * Creates a new Quantity object.
     *
     * @param multiplicant The multiplicant initial value.
     * @param multiplier   The multiplier initial value.
     * @param divide       The function, either to multiply or divide.
     */
    public Quantity2(Quantity2 multiplicant, Quantity2 multiplier, boolean divide) {
        double newValue;
        double v = multiplicant.value;
        double e = multiplier.value;
        if (divide) {
            newValue = v / e;
            // The divisor is inverted after its value is used, so the exponent and unit sums below
            // act as a division. Value 6, decimal exponent 3, {m:1} over value 2, {s:1} gives
            // value 3, decimal exponent 3, {m:1, s:-1}.
            multiplier = multiplier.raisedTo(-1);
        } else {
            newValue = v * e;
        }
        decimalExponent = multiplier.decimalExponent + multiplicant.decimalExponent;
        binaryExponent = multiplier.binaryExponent + multiplicant.binaryExponent;
        addUnitsFrom(multiplicant);
        addUnitsFrom(multiplier);
        if (!unitExponents.isEmpty()) {
            // A copy, so mergeFactors can use up exponents without altering unitExponents.
            HashMap exponents = new HashMap(unitExponents);

            mergeFactors(exponents, multiplicant.getFactors());
            mergeFactors(exponents, multiplier.getFactors());
        } else {
            if (!unitExponents.isEmpty() || !divide) {
                accumulateFactorsOfType(multiplicant.getFactors(), Prefix.class);
                accumulateFactorsOfType(multiplier.getFactors(), Prefix.class);
            }
            Double v2 = (Double) multiplicant.getFactors().get(UnitRegistry.PI);
            if (v2 != null) {
                setFactor(UnitRegistry.PI, v2);
            }
            // When both operands carry PI, the multiplier's exponent is the one that stays, since
            // setFactor overwrites.
            v2 = (Double) multiplier.getFactors().get(UnitRegistry.PI);
            if (v2 != null) {
                setFactor(UnitRegistry.PI, v2);
            }

        }
        value = newValue;
    }

    /**
     * Searches backwards from the initial index for an unmatched close
     * parentheses outside quotes.
     *
     * @param initialIndex Position to start the search
     * @param text         The text to search
     * @return The position of the unmatched close parentheses or -1 if no
     *         unmatched is found
     */
    public static int findUnmatchedClose(int initialIndex, String text) {
        char[] chars = text.toCharArray();
        int parentheses = 0;
        boolean insideQuote = false;
        for (int i = initialIndex; i >= 0; i--) {
            if (i > 0 && chars[i - 1] == '\\') {
                continue;
            }
            if (chars[i] == '"') {
                insideQuote = !insideQuote;
            } else if (!insideQuote) {
                if (chars[i] == ')') {
                    if (parentheses == 0) {
                        return i;
                    }
                    parentheses--;
                } else if (chars[i] == '(') {
                    parentheses++;
                }
            }
        }
        return -1;
    }

    /**
     * Return the index position of the last occurrence of pattern outside quotes
     * before the initial index.
     *
     * @param initialIndex Position to start the search
     * @param text         The text to search
     * @param pattern      The pattern to search
     * @return The index position of the occurrence of pattern or -1 if no such occurrence is found
     */
    public static int lastIndexOfOutsideQuotes(int initialIndex, String text, String pattern) {
        char[] chars = text.toCharArray();
        boolean insideQuote = false;
        for (int i = initialIndex - 1; i >= 0; i--) {
            if (i > 0 && chars[i - 1] == '\\') {
                continue;
            }
            if (chars[i] == '"') {
                insideQuote = !insideQuote;
            } else if (!insideQuote) {
                if (text.startsWith(pattern, i)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns index position of the first instance of a char found outside text
     * delimited by angle brackets, or -1 if no such char is found.
     *
     * @param text The string to be searched
     * @param c    The searched char
     * @return The index position of the char or -1
     */
    private int indexOfOutsideAngles(String text, char c) {
        int startPos = 0;
        while (true) {
            int cPos = text.indexOf(c, startPos);
            if (cPos == -1) {
                return cPos;
            }
            int start = text.indexOf('<', startPos);
            if ((start == -1) || (cPos < start)) {
                return cPos;
            }
            startPos = text.indexOf('>', start);
            if (startPos == -1) {
                return cPos;
            }
        }
    }

    /**
     * Consumes unit keys from the start of unit's text, longest key first (up to maxLength
     * characters), each with an optional ^ or ↑ exponent that may be signed and fractional. Both
     * holders are in/out: each matched unit multiplies value's quantity, and unit is set to the
     * unconsumed rest. A result is returned only when the text is used up. Null means nothing more
     * matched, while the holders keep any progress made.
     */
    private static LabeledValue matchPrefixedUnit(AtomicReference value, AtomicReference unit, Map units, int maxLength) {
        String raw = (String) unit.get();
        for (int i = Math.min(maxLength, raw.length()); i > 0; --i) {
            String key = raw.substring(0, i);
            Unit unit1 = (Unit) units.get(key);
            if (unit1 != null) {
                // With key "m", "m^2 s" gives group 2 = "2" and group 4 = " s".
                Pattern pattern = Pattern.compile("^" + key + "([\\^\u2191]([-+]?\\d+(\\.\\d+)?))?(.*)");
                Matcher matcher = pattern.matcher(raw);
                if (matcher.find()) {
                    String grp2 = matcher.group(2);
                    String grp4 = matcher.group(4);
                    double d = 1;
                    // Copies, so setSingleFactor below touches neither the registry's own measure
                    // nor the shared ONE that raisedTo hands back for exponent 0.
                    Quantity2 quantity = new Quantity2(unit1.getMeasure());
                    if (grp2 != null) {
                        d = Double.parseDouble(grp2);
                        quantity = new Quantity2(unit1.getMeasure().raisedTo(d));
                    }
                    quantity.setSingleFactor(unit1, d);
                    value.set(((Quantity2) value.get()).times(quantity));

                    // keep processing
                    if (grp4 != null) {
                        raw = grp4.trim();
                        if (raw.length() != 0) {
                            unit.set(raw);
                            // Restarts from the longest key for the rest of the text; the loop's
                            // decrement runs before the next key is taken.
                            i = Math.min(maxLength, raw.length()) + 1;
                            continue;
                        }
                    }
                    return new LabeledValue((Quantity2) value.get(), null);
                }
            }
        }
        return null;
    }

    /**
     * Searches backwards from the initial index for an unmatched open
     * parentheses outside quotes.
     *
     * @param initialIndex Position to start the search
     * @param text         The text to search
     * @return The position of the unmatched open parentheses or -1 if no unmatched open parentheses is found
     */
    public static int findUnmatchedOpen(int initialIndex, String text) {
        char[] chars = text.toCharArray();
        int parentheses = 0;
        boolean insideQuote = false;
        for (int i = initialIndex; i >= 0; i--) {
            if (i > 0 && chars[i - 1] == '\\') {
                continue;
            }
            if (chars[i] == '"') {
                insideQuote = !insideQuote;
            } else if (!insideQuote) {
                if (chars[i] == '(') {
                    if (parentheses == 0) {
                        return i;
                    }
                    parentheses--;
                } else if (chars[i] == ')') {
                    parentheses++;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the quantity raised to the given power.<br>
     * The value, the exponents and the units are raised accordingly.
     *
     * @param quantity The base quantity
     * @param value    The power
     * @return The raised quantity
     */
    public static Quantity2 pow(Quantity2 quantity, double value) {
        if (quantity == NEUTRAL) {
            return quantity;
        }
        double newValue = Math.pow(quantity.getValue(), value);
        double newDecimalExponent = quantity.getDecimalExponent() * value;
        double newBinaryExponent = quantity.getBinaryExponent() * value;
        Map units1 = quantity.getUnitExponents();
        Map newUnitExponents = new EnumMap(Unit2.class);
        for (Iterator it = units1.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            newUnitExponents.put(entry.getKey(), ((Double) entry.getValue()) * value);
        }
        Map factors = quantity.getFactors();
        // Old prefix factors are replaced by one display prefix per base. For a positive new
        // exponent it is the largest prefix exponent not above it; for a negative one, the
        // smallest prefix exponent not below it. With prefixes of exponents -6, -3, 3, 6 and 9, a
        // new exponent 7 picks 6 and -4 picks -3. The stored exponents keep the full amount, so
        // the prefix only affects how the unit is written.
        Prefix decimalPrefix = null;
        if (newDecimalExponent > 0) {
            for (Iterator it = Prefix.getByKey().values().iterator(); it.hasNext();) {
                Prefix prefix = ((Prefix) it.next());
                if ((prefix.getBase() == 10) && (prefix.getExponent() <= newDecimalExponent) && ((decimalPrefix == null) || (decimalPrefix.getExponent() < prefix.getExponent()))) {
                    decimalPrefix = prefix;
                }
            }
        }
        if (newDecimalExponent < 0) {
            for (Iterator it = Prefix.getByKey().values().iterator(); it.hasNext();) {
                Prefix prefix = ((Prefix) it.next());
                if ((prefix.getBase() == 10) && (prefix.getExponent() >= newDecimalExponent) && ((decimalPrefix == null) || (decimalPrefix.getExponent() > prefix.getExponent()))) {
                    decimalPrefix = prefix;
                }
            }
        }
        Prefix binaryPrefix = null;
        if (newBinaryExponent > 0) {
            for (Iterator it = Prefix.getByKey().values().iterator(); it.hasNext();) {
                Prefix prefix = ((Prefix) it.next());
                if ((prefix.getBase() == 2) && ((prefix.getExponent() <= newBinaryExponent))
                        && ((binaryPrefix == null) || (binaryPrefix.getExponent() < prefix.getExponent()))) {
                    binaryPrefix = prefix;
                }
            }
        }
        if (newBinaryExponent < 0) {
            for (Iterator it = Prefix.getByKey().values().iterator(); it.hasNext();) {
                Prefix prefix = ((Prefix) it.next());
                if ((prefix.getBase() == 2) && ((prefix.getExponent() >= newBinaryExponent))
                        && ((binaryPrefix == null) || (binaryPrefix.getExponent() > prefix.getExponent()))) {
                    binaryPrefix = prefix;
                }
            }
        }
        Quantity2 newUnit = new Quantity2(newValue, newDecimalExponent, newBinaryExponent, newUnitExponents);
        if (decimalPrefix != null) {
            newUnit.setFactor(decimalPrefix, 1);
        }
        if (binaryPrefix != null) {
            newUnit.setFactor(binaryPrefix, 1);
        }
        for (Iterator it = factors.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            Quantity key = (Quantity) entry.getKey();
            if (!(key instanceof Prefix)) {
                newUnit.setFactor(key, (Double) entry.getValue() * value);
            }
        }
        return newUnit;
    }

    /**
     * Return the sum of the multiplicant value with the given augend.<br>
     * The result is a new <code>Quantity2</code> where the numeric value is the
     * sum of the values.
     *
     * @param augend The value to add with
     * @return The sum
     */
    public static Quantity2 add(Quantity2 multiplicant, Quantity2 augend) {
        if ((multiplicant == ZERO) || (multiplicant == NEUTRAL)) {
            return augend;
        }
        if ((augend == ZERO) || (augend == NEUTRAL)) {
            return multiplicant;
        }
        if (!multiplicant.unitExponents.equals(augend.unitExponents)) {
            if (multiplicant.isTemperature() && augend.isTemperature()) {
                return add(multiplicant.toPreferredUnit(), augend.toPreferredUnit());
            }
            throw new IllegalArgumentException("Units does not match");
        }
        if (multiplicant.unitExponents.equals(augend.unitExponents)) {
            double newValue = multiplicant.doubleValue() + augend.doubleValue();
            Quantity2 result = new Quantity2(newValue, 0, 0, augend.getUnitExponents());
            result.replaceFactors(multiplicant.getFactors());
            return result;
        } else {
            throw new IllegalArgumentException("Units does not match");
        }
    }

    /**
     * The result of simplify must be a NumericConstant; anything else throws
     * NumberFormatException listing the unresolved variables.
     */
    public static Quantity2 parseWithContext(ExprVisitor context, String text) {
        Expression resolved = Expression.parse(context, text).simplify(context);
        if (resolved instanceof NumericConstant) {
            return ((NumericConstant) resolved).getNumber();
        }
        throw new NumberFormatException("Could not resolve variables " + resolved.getVariables());
    }

    public static Quantity2 parse(String text) {
        return Quantity2.parseWithContext(ExprVisitor.defaultContext, text);
    }

    /**
     * Strips a trailing ".0", so 3.0 prints "3" while "1.0E10" is left alone. With a formatter,
     * the check applies to its locale-specific output.
     */
    public static String formatValue(double value, NumberFormat formatter) {
        String num;
        if (formatter != null) {
            num = formatter.format(value);
        } else {
            num = "" + value;
        }
        if (num.endsWith(".0")) {
            num = num.substring(0, num.length() - 2);
        }
        return num;
    }

    /**
     * Adds entry's exponent to key's current one. A sum of exactly 0 removes key, so m with 1 and
     * then -1 leaves no factor.
     */
    private void accumulateFactor(Quantity key, Map.Entry entry) {
        Double v = (Double) getFactors().get(key);
        Double v2;
        if (v != null) {
            v2 = v + (Double) entry.getValue();
        } else {
            v2 = (Double) entry.getValue();
        }
        if (v2 != 0) {
            getFactors().put(key, v2);
        } else {
            getFactors().remove(key);
        }

    }

    /**
     * An absent unit is stored with the exponent as given, even 0. An existing one is summed and
     * removed when the sum is 0.
     */
    private void addUnitExponent(Unit2 unit, double exponent) {
        Double exponent0 = (Double) unitExponents.get(unit);
        if (exponent0 == null) {
            unitExponents.put(unit, exponent);
        } else {
            if (exponent0 + exponent != 0) {
                unitExponents.put(unit, exponent0 + exponent);
            } else {
                unitExponents.remove(unit);
            }
        }
    }

    /**
     * Sums only factors whose key is an instance of type.
     */
    private void accumulateFactorsOfType(Map factors, Class type) {
        for (Iterator it = factors.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            Quantity key = (Quantity) entry.getKey();
            if (!type.isInstance(key)) {
                continue;
            }
            accumulateFactor(key, entry);
        }

    }

    /**
     * Carries factors2 into this quantity's factors, checked against exponents, a working copy of
     * the result's unit exponents. A Unit factor expands to its measure's unit exponents, and a
     * Unit2 factor to itself with exponent 1. Such a factor is skipped unless each of those base
     * units is present in exponents with enough exponent in the same direction. When it is kept,
     * its base-unit entries in exponents are updated and removed at 0. Prefixes and other keys are
     * carried over unchecked.
     */
    private void mergeFactors(Map exponents, Map factors2) {
        for (Iterator it = factors2.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            Double v = (Double) entry.getValue();
            Quantity key = (Quantity) entry.getKey();
            Map units = null;
            if (key instanceof Unit) {
                units = ((Unit) key).getMeasure().getUnitExponents();
            } else if (key instanceof Unit2) {
                units = new EnumMap(Unit2.class);
                units.put((Unit2) key, 1.0);
            }
            if (units != null) {
                boolean merged = true;
                for (Iterator it1 = units.entrySet().iterator(); it1.hasNext();) {
                    Map.Entry entry1 = (Map.Entry) it1.next();
                    Double currentExponent = (Double) exponents.get(entry1.getKey());
                    if (currentExponent == null) {
                        merged = false;
                        break;
                    }
                    // Same sign of unit exponent and factor exponent: the remaining exponent must
                    // be at least the unit's, so a remaining 1 cannot host a base unit with
                    // exponent 2.
                    if (((Double) entry1.getValue() * v > 0) && (currentExponent < (Double) entry1.getValue())) {
                        merged = false;
                        break;
                    }
                    // Opposite signs: the remaining exponent must be at most the unit's.
                    if (((Double) entry1.getValue() * v < 0) && (currentExponent > (Double) entry1.getValue())) {
                        merged = false;
                        break;
                    }
                }
                if (!merged) {
                    continue;
                }
                for (Iterator it1 = units.entrySet().iterator(); it1.hasNext();) {
                    Map.Entry entry1 = (Map.Entry) it1.next();
                    double currentExponent = (Double) exponents.get(entry1.getKey());
                    currentExponent -= (Double) entry1.getValue() * v;
                    Object key1 = entry1.getKey();
                    if (currentExponent == 0) {
                        exponents.remove(key1);
                    } else {
                        exponents.put(key1, currentExponent);
                    }
                }
            }
            Double v2 = (Double) getFactors().get(key);
            Double v3;
            if (v2 != null) {
                v3 = v2 + (Double) entry.getValue();
            } else {
                v3 = (Double) entry.getValue();
            }
            // The exponent is summed with any existing one. A zero sum, or a Unit2 key already
            // held in unitExponents, removes the factor.
            if (v3 != 0 && !((key instanceof Unit2) && unitExponents.containsKey(key))) {
                getFactors().put(key, v3);
            } else {
                getFactors().remove(key);
            }
        }
    }

    /**
     * Adds map times scalar into accumulator and drops keys that reach 0: {m:1, s:-2} at scalar 2
     * adds m:2 and s:-4.
     */
    private static void addScaledFactors(Map accumulator, Map map, double scalar) {
        // accumulates scaled unit counters to accumulator
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            Double v = (Double) accumulator.get(entry.getKey());
            if (v == null) {
                v = 0.0;
            }
            Double v2 = v + (Double) entry.getValue() * scalar;
            Object key = entry.getKey();
            if (v2 == 0) {
                accumulator.remove(key);
            } else {
                accumulator.put(key, v2);
            }
        }
    }

    /**
     * Return the quotient of two quantities.<br>
     * The result is a <code>Quantity2</code> where the numeric value and the
     * units are the division of their corresponding values.
     *
     * @param multiplicant The dividend
     * @param multiplier   The divisor
     * @return The quotient
     */
    public static Quantity2 divide(Quantity2 multiplicant, Quantity2 multiplier) {
        if (multiplier == NEUTRAL) {
            return multiplicant;
        }
        if (multiplier == ONE) {
            return multiplicant;
        }
        if (multiplicant == NEUTRAL) {
            multiplicant = ONE;
        }
        return new Quantity2(multiplicant, multiplier, true);

    }

    public static String formatNumber(double value) {
        String num = value + "";
        if (num.endsWith(".0")) {
            num = num.substring(0, num.length() - 2);
        }
        return num;
    }

    private void accumulateAll(Map factors) {
        for (Iterator it = factors.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            accumulateFactor((Quantity) entry.getKey(), entry);
        }
    }

    /**
     * Splits a text starting with a unit key into its exponent part and the rest
     *
     * @param data The text to split
     * @return The exponent part followed by the rest of the text or null if no unit key is found
     */
    private static String[] splitExponent(String data) {
        for (int i = Unit2.maxKeyLength; i > 0; --i) {
            if (data.length() >= i) {
                String key = data.substring(0, i);
                Unit2 binding = (Unit2) Unit2.getByKey().get(key);
                if (binding != null) {
                    Pattern pattern = Pattern.compile("^" + binding.getKey() + "([\\^\u2191][0-9]?)?(.*)");
                    Matcher matcher = pattern.matcher(data);
                    if (matcher.find()) {
                        return new String[]{matcher.group(1), matcher.group(2)};
                    }
                }
            }
        }
        for (int i = UnitRegistry.unitsMaxLength; i > 0; --i) {
            if (data.length() >= i) {
                String key = data.substring(0, i);
                Unit binding1 = (Unit) UnitRegistry.getUnits().get(key);
                if (binding1 != null) {
                    Pattern pattern = Pattern.compile("^" + key + "([\\^\u2191\u221A][0-9]?)?(.*)");
                    Matcher matcher = pattern.matcher(data);
                    if (matcher.find()) {
                        return new String[]{matcher.group(1), matcher.group(2)};
                    }
                }
            }
        }
        return null;
    }

    /**
     * Parses a leading number followed by units, matched in this order: binary units, a bare Unit2
     * key, a prefix, registry units, other units, then Unit2 keys with exponents. Returns the
     * quantity with a null remainder when the whole text is consumed, or with the unmatched rest
     * when a round consumes nothing. Text that is only "+" returns what was parsed so far; text
     * that is only "-" returns MINUS_ONE.
     */
    public static LabeledValue parseWithRemainder(String text) {
        Quantity2 quantity = NEUTRAL;
        text = text.trim();
        while (!"-".equals(text)) {
            if ("+".equals(text)) {
                return new LabeledValue(quantity, null);
            }
            String trimmed = text;
            // The plus sign is dropped only from trimmed. text keeps it, so this round still
            // counts as progress.
            if (text.charAt(0) == '+') {
                trimmed = text.substring(1).trim();
            }
            Matcher matcher = NUMBER_PATTERN.matcher(trimmed);
            String grp1;
            if (matcher.find()) {
                grp1 = matcher.group(1);
                String grp3 = matcher.group(3);
                double d = Double.parseDouble(grp1);
                // Exact 1, -1 and 0 map to the shared constants, because multiply, add, divide and
                // raiseTo recognise those only by identity.
                if (d == 1) {
                    quantity = ONE;
                } else if (d == -1) {
                    quantity = MINUS_ONE;
                } else if (d == 0) {
                    quantity = ZERO;
                } else {
                    quantity = new Quantity2(d);
                }
                trimmed = grp3;
                trimmed = trimmed.trim();
                // A bare number such as "42" ends here with no remainder.
                if (trimmed.length() == 0) {
                    return new LabeledValue(quantity, null);
                }
            }

            Map binaryUnits = UnitRegistry.getBinaryUnits();
            AtomicReference valueHolder = new AtomicReference(trimmed);
            AtomicReference quantityHolder = new AtomicReference(quantity);
            // On a partial match the holders carry the product and the unmatched rest, which are
            // read back below.
            LabeledValue labeledValue = matchPrefixedUnit(quantityHolder, valueHolder, binaryUnits, UnitRegistry.binaryMaxLength);
            if (labeledValue != null) {
                return labeledValue;
            }
            quantity = (Quantity2) quantityHolder.get();
            trimmed = (String) valueHolder.get();
            Unit2 measure = (Unit2) Unit2.getByKey().get(trimmed);
            if (measure != null) {
                Quantity2 exponent = new Quantity2(1, null, measure, 1);
                return new LabeledValue(multiply(quantity, exponent), null);
            }
            Map prefixes = Prefix.getByKey();
            for (int i = Math.min(Prefix.maxKeyLength, trimmed.length()); i > 0; i--) {
                Prefix prefix = (Prefix) prefixes.get(trimmed.substring(0, i));
                // A prefix key equal to the whole rest is not taken as a prefix, so a key shared
                // by a prefix and a unit still parses as the unit. The prefix is accepted only
                // when a unit key follows it.
                if ((prefix != null) && trimmed.startsWith(prefix.getKey()) && (!prefix.getKey().equals(trimmed))) {
                    String[] suffix = splitExponent(trimmed.substring(prefix.getKey().length()));
                    if (suffix == null) {
                        continue;
                    }
                    Quantity2 unit1 = new Quantity2(1, prefix, null);
                    unit1.setSingleFactor(prefix, 1);
                    // The prefix contributes only its exponent, with value 1 and itself as the
                    // single factor so that it shows in formatting.
                    quantity = quantity.times(unit1);
                    trimmed = (trimmed.substring(prefix.getKey().length())).trim();
                    if (trimmed.length() == 0) {
                        return new LabeledValue(quantity, null);
                    }
                    break;
                }
            }
            Map units = UnitRegistry.getUnits();
            valueHolder.set(trimmed);
            quantityHolder.set(quantity);
            labeledValue = matchPrefixedUnit(quantityHolder, valueHolder, units, UnitRegistry.unitsMaxLength);
            if (labeledValue != null) {
                return labeledValue;
            }
            labeledValue = matchPrefixedUnit(quantityHolder, valueHolder, UnitRegistry.getOtherUnits(), UnitRegistry.otherMaxLength);
            if (labeledValue != null) {
                return labeledValue;
            }
            quantity = (Quantity2) quantityHolder.get();
            trimmed = (String) valueHolder.get();
            for (int i = Math.min(Unit2.maxKeyLength, trimmed.length()); i > 0; i--) {
                String key = trimmed.substring(0, i);
                measure = (Unit2) Unit2.getByKey().get(key);
                if (measure != null) {
                    Pattern pattern = Pattern.compile("^" + measure.getKey() + "([\\^\u2191]([-+]?\\d+(\\.\\d+)?))?(.*)");
                    Matcher matcher1 = pattern.matcher(trimmed);
                    if (matcher1.find()) {
                        String grp22 = matcher1.group(2);
                        String grp4 = matcher1.group(4);
                        double d = 1;
                        if (grp22 != null) {
                            d = Double.parseDouble(grp22);
                        }
                        Quantity2 pow = new Quantity2(1, null, measure, d);
                        pow.setSingleFactor(measure, d);
                        quantity = quantity.times(pow);
                        if (grp4 != null) {
                            grp4 = grp4.trim();
                            if (grp4.length() == 0) {
                                return new LabeledValue(quantity, null);
                            }
                            trimmed = grp4;
                            // Setting i to 0 before continue ends this key loop, since the
                            // decrement makes it -1. The outer loop then restarts matching on the
                            // rest.
                            i = 0;
                            continue;
                        }
                        return new LabeledValue(quantity, null);
                    }
                }
            }
            // Reference comparison on purpose. When no step consumed anything, trimmed is still
            // the very String object held in text (trim returns the same instance when there is
            // nothing to strip), so the unparsed rest is handed back as the remainder. A change
            // that rebuilds the string without consuming input would make this loop run forever.
            if (text == trimmed) {
                return new LabeledValue(quantity, trimmed);
            }
            text = trimmed;
        }
        // Reached only when the text, at the start or after consumption, is exactly "-".
        return new LabeledValue(MINUS_ONE, null);
    }

    /**
     * Returns true if both quantities have the same unit exponents
     *
     */
    public static boolean sameDimensions(Quantity2 a, Quantity2 b) {
        Map exponentsA = a.getUnitExponents();
        Map exponentsB = b.getUnitExponents();
        return exponentsA.equals(exponentsB);
    }

    /**
     * Returns the multiplication of two quantities<br>
     * The result is a new <code>Quantity2</code> where the numeric value is the
     * multiplication the respective values.
     *
     */
    public static Quantity2 multiply(Quantity2 multiplicant, Quantity2 multiplier) {
        if ((multiplicant == ONE) || (multiplicant == NEUTRAL)) {
            return multiplier;
        }
        if ((multiplier == ONE) || (multiplier == NEUTRAL)) {
            return multiplicant;
        }
        return new Quantity2(multiplicant, multiplier);
    }

    /**
     * Returns a quantity raised to the power of an exponent<br>
     * The result is a new <code>Quantity2</code> where the quantity is raised
     * to the value of the exponent.
     *
     * @param quantity The base quantity
     * @param raised   The raised quantity
     * @return The new quantity
     */
    public static Quantity2 raiseTo(Quantity2 quantity, Quantity2 raised) {
        if ((raised == ONE) || (raised == NEUTRAL)) {
            return quantity;
        }
        if (raised == ZERO) {
            return ONE;
        }
        return Quantity2.pow(quantity, raised.getValue());
    }

    /**
     * Subtraction of a quantity from this one.<br>
     * The result is a <code>Quantity2</code> where the numeric value and units
     * are the subtraction of their corresponding values.
     *
     * @param subtrahend The value to subtract with
     * @return The subtraction
     */
    public static Quantity2 subtract(Quantity2 subtractor, Quantity2 subtrahend) {
        if (subtrahend != NEUTRAL && subtractor != NEUTRAL && !subtractor.unitExponents.equals(subtrahend.unitExponents)) {
            if (subtractor.isTemperature() && subtrahend.isTemperature()) {
                return subtract(subtractor.toPreferredUnit(), subtrahend.toPreferredUnit());
            }
            throw new IllegalArgumentException("Units does not match");
        }
        if (subtrahend == NEUTRAL) {
            return subtractor;
        }
        if (subtractor == NEUTRAL) {
            subtractor = ZERO;
        }
        double newValue = subtractor.doubleValue() - subtrahend.doubleValue();
        Quantity2 result = new Quantity2(newValue, 0, 0, subtrahend.getUnitExponents());
        result.replaceFactors(subtractor.getFactors());
        return result;
    }

    /**
     * Sums each unit exponent into this quantity, so opposite exponents cancel and vanish.
     */
    private void addUnitsFrom(Quantity2 multiplier) {
        for (Iterator it = multiplier.unitExponents.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            double exponent1 = (Double) entry.getValue();
            Unit2 unit = (Unit2) entry.getKey();
            addUnitExponent(unit, exponent1);
        }
    }

    /**
     * Returns the quantity converted to Fahrenheit degrees.
     * <p/>
     * If the quantity does not represent a temperature then it returns the quantity itself.
     *
     * @return The quantity converted to Fahrenheit degrees
     */
    public Quantity2 kelvinToFahrenheit() {
        if (unitExponents.containsKey(Unit2.Kelvin)) {
            if (((Double) unitExponents.get(Unit2.Kelvin)) == 1) {
                Map exp = new EnumMap(unitExponents);
                Double power = (Double) exp.remove(Unit2.Kelvin);
                exp.put(Unit2.Fahrenheit, power);
                return new Quantity2((doubleValue() - 273.15) * 1.8 + 32, 0, 0, exp);
            }
        }
        return this;
    }

    /**
     * Returns the quantity converted to Rankine degrees.
     * <p/>
     * If the quantity does not represent a temperature then it returns the quantity itself.
     *
     * @return The quantity converted to Rankine degrees
     */
    public Quantity2 kelvinToRankine() {
        if (unitExponents.containsKey(Unit2.Kelvin)) {
            if (((Double) unitExponents.get(Unit2.Kelvin)) == 1) {
                Map exp = new HashMap(unitExponents);
                Double power = (Double) exp.remove(Unit2.Kelvin);
                exp.put(Unit2.Rankine, power);
                return new Quantity2(getValue() * 1.8, decimalExponent, binaryExponent, exp);
            }
        }
        return this;
    }

    /**
     * Returns the quantity converted to Réaumur degrees.
     * <p/>
     * If the quantity does not represent a temperature then it returns the quantity itself.
     *
     * @return The quantity converted to Réaumur degrees
     */
    public Quantity2 kelvinToReaumur() {
        if (unitExponents.containsKey(Unit2.Kelvin)) {
            if (((Double) unitExponents.get(Unit2.Kelvin)) == 1) {
                Map exp = new EnumMap(unitExponents);
                Double power = (Double) exp.remove(Unit2.Kelvin);
                exp.put(Unit2.Réaumur, power);
                return new Quantity2((doubleValue() - 273.15) * 0.8, 0, 0, exp);
            }
        }
        return this;
    }

    /**
     * Returns the quantity converted to Römer degrees.
     * <p/>
     * If the quantity does not represent a temperature then it returns the quantity itself.
     *
     * @return The quantity converted to Römer degrees
     */
    public Quantity2 kelvinToRomer() {
        if (unitExponents.containsKey(Unit2.Kelvin)) {
            if (((Double) unitExponents.get(Unit2.Kelvin)) == 1) {
                Map exp = new EnumMap(unitExponents);
                Double power = (Double) exp.remove(Unit2.Kelvin);
                exp.put(Unit2.Rømer, power);
                return new Quantity2((doubleValue() - 273.15) * 21 / 40 + 7.5, 0, 0, exp);
            }
        }
        return this;
    }

    /**
     * Returns the quantity converted from Rankine to Kelvin degrees.
     * <p/>
     * If the quantity does not represent a temperature then it returns the quantity itself.
     *
     * @return The quantity converted to Kelvin degrees
     */
    public Quantity2 rankineToKelvin() {
        if (unitExponents.containsKey(Unit2.Rankine)) {
            if (((Double) unitExponents.get(Unit2.Rankine)) == 1) {
                Map exp = new EnumMap(unitExponents);
                Double power = (Double) exp.remove(Unit2.Rankine);
                exp.put(Unit2.Kelvin, power);
                return new Quantity2(getValue() * 5 / 9, decimalExponent, binaryExponent, exp);
            }
        }
        return this;
    }

    /**
     * Each power of percent moves the decimal exponent down by 2, so 5 % becomes value 5 with
     * decimal exponent -2, i.e. 0.05. The percent entry is removed from the new quantity's own
     * map; this one is unchanged.
     */
    public Quantity2 withoutPercent() {
        Double powerRef = (Double) unitExponents.get(Unit2.Percent);
        if (powerRef != null) {
            Quantity2 unit = new Quantity2(getValue(), decimalExponent - 2 * powerRef, binaryExponent, unitExponents);
            unit.unitExponents.remove(Unit2.Percent);
            return unit;
        }
        return this;
    }

    /**
     * Returns the quantity converted to kelvins degrees.
     * <p/>
     * If the quantity does not represent a temperature then it returns the quantity itself.
     *
     * @return The quantity converted to kelvins degrees
     */
    public Quantity2 reaumurToKelvin() {
        if (unitExponents.containsKey(Unit2.Réaumur)) {
            if (((Double) unitExponents.get(Unit2.Réaumur)) == 1) {
                Map exp = new EnumMap(unitExponents);
                Double power = (Double) exp.remove(Unit2.Réaumur);
                exp.put(Unit2.Kelvin, power);
                return new Quantity2(doubleValue() * 1.25 + 273.15, 0, 0, exp);
            }
        }
        return this;
    }

    /**
     * Returns the quantity converted to kelvins degrees.
     * <p/>
     * If the quantity does not represent a temperature then it returns the quantity itself.
     *
     * @return The quantity converted to kelvins degrees
     */
    public Quantity2 romerToKelvin() {
        if (unitExponents.containsKey(Unit2.Rømer)) {
            if (((Double) unitExponents.get(Unit2.Rømer)) == 1) {
                Map exp = new EnumMap(unitExponents);
                Double power = (Double) exp.remove(Unit2.Rømer);
                exp.put(Unit2.Kelvin, power);
                return new Quantity2((doubleValue() - 7.5) * 40 / 21 + 273.15, 0, 0, exp);
            }
        }
        return this;
    }

    /**
     * Returns the quantity converted to Kelvin degrees.
     * <p/>
     * Returns this if no temperature unit is found
     *
     * @return The quantity converted to Kelvin degrees
     */
    public Quantity2 toKelvin() {
        if (unitExponents.containsKey(Unit2.Celsius)) {
            return celsiusToKelvin();
        }
        if (unitExponents.containsKey(Unit2.Kelvin)) {
            return this;
        }
        if (unitExponents.containsKey(Unit2.Fahrenheit)) {
            return fahrenheitToKelvin();
        }
        if (unitExponents.containsKey(Unit2.Rankine)) {
            return rankineToKelvin();
        }
        if (unitExponents.containsKey(Unit2.Réaumur)) {
            return reaumurToKelvin();
        }
        if (unitExponents.containsKey(Unit2.Rømer)) {
            return romerToKelvin();
        }
        if (unitExponents.containsKey(Unit2.Delisle)) {
            return delisleToKelvin();
        }
        return this;
    }

    /**
     * Returns the double value of this <code>Quantity2</code>
     *
     *
     * @param autoScale If true, the value is divided by each factor's value raised to its exponent
     * @return The value
     */
    public double scaledValue(boolean autoScale) {
        double newValue = doubleValue();
        if (!autoScale) {
            return newValue;
        }
        for (Iterator it = factors.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            double exponent = (Double) entry.getValue();
            Quantity q = (Quantity) entry.getKey();
            newValue = newValue / Math.pow(q.doubleValue(), exponent);
        }
        return newValue;
    }

    /**
     * Returns the quantity converted to kelvins degrees.
     * <p/>
     * If the quantity does not represent a temperature then it returns the quantity itself.
     *
     * @return The quantity converted to kelvins degrees
     */
    public Quantity2 celsiusToKelvin() {
        if (unitExponents.containsKey(Unit2.Celsius)) {
            if (((Double) unitExponents.get(Unit2.Celsius)) == 1) {
                Map exp = new EnumMap(unitExponents);
                Double power = (Double) exp.remove(Unit2.Celsius);
                exp.put(Unit2.Kelvin, power);
                return new Quantity2(doubleValue() + 273.15, 0, 0, exp);
            }
        }
        return this;
    }

    /**
     * Returns this quantity raised to the given power.<br>
     * The result is a <code>Quantity2</code> where the numeric value and the
     * units are raised accordingly.
     *
     * @param exp The exponent to raise to
     * @return The raised quantity
     */
    public Quantity2 raisedTo(double exp) {
        if (exp == 1) {
            return this;
        }
        if (exp == 0) {
            return ONE;
        }
        return Quantity2.pow(this, exp);
    }

    /**
     * Conversion of a Kelvin quantity to fahrenheit/celsius/kelvin/delisle/rankine/ro/re units
     * <p/>
     * The result is a quantity with the corresponding {@link Unit2} inside.
     *
     * @param unit The destination {@link Unit2}
     * @return The converted quantity
     * @see #kelvinToCelsius()
     * @see #kelvinToDelisle()
     * @see #kelvinToRankine()
     * @see #kelvinToFahrenheit()
     * @see #kelvinToRomer()
     * @see #kelvinToReaumur()
     */
    public Quantity2 convertTo(Unit2 unit) {
        Quantity2 result;
        switch (unit) {
            case Fahrenheit:
                result = this.kelvinToFahrenheit();
                break;
            case Celsius:
                result = this.kelvinToCelsius();
                break;
            case Delisle:
                result = this.kelvinToDelisle();
                break;
            case Rankine:
                result = this.kelvinToRankine();
                break;
            case Rømer:
                result = this.kelvinToRomer();
                break;
            case Réaumur:
                result = this.kelvinToReaumur();
                break;
            case Kelvin:
                result = this;
                break;
            default:
                result = null;
        }
        return result;
    }

    /**
     * Return the addition of this value with the given augend.<br>
     * The result is a new <code>Quantity2</code> where the numeric value is the
     * addition of the values.
     *
     * @param augend The value to add with
     * @return The addition
     */
    public Quantity2 plus(Quantity2 augend) {
        return Quantity2.add(this, augend);
    }

    /**
     * The number shown is this × R ÷ L, and the unit text is L's key over R's key. toString passes
     * the normalized unit as L.
     */
    public String formatRatio(Quantity2 ratioUnitL, Quantity2 ratioUnitR, NumberFormat formatter) {
        Quantity2 newValue;
        if (ratioUnitR != null) {
            newValue = times(ratioUnitR);
        } else {
            newValue = this;
        }
        if (ratioUnitL != null) {
            newValue = newValue.dividedBy(ratioUnitL);
        }
        if (newValue == NEUTRAL) {
            return "";
        }
        boolean exponentAffectsValue = !((ratioUnitL != null) && (((ratioUnitL.getDecimalExponent() == 0) || (ratioUnitL.getBinaryExponent() == 0))));
        return newValue.formatParts(
                ratioUnitL != null ? ratioUnitL.getKey() : "",
                ratioUnitR != null ? ratioUnitR.getKey() : "",
                exponentAffectsValue,
                formatter);
    }

    public String formatParts(String unitsNumerator, String unitsDenominator, boolean exponentAffectsValue, NumberFormat formatter) {
        return formatPartsMarkup(unitsNumerator, unitsDenominator, exponentAffectsValue, formatter, false);
    }

    /**
     * Builds the value and unit text. A leading "1.0 " on either unit string is cut, keeping its
     * trailing space.
     */
    public String formatPartsMarkup(String unitsNumerator, String unitsDenominator, boolean exponentAffectsValue, NumberFormat formatter, boolean markup) {
        String opposite = unitsDenominator;
        String same = unitsNumerator;
        int n;
        if (unitsNumerator != null) {
            if (unitsNumerator.startsWith("1.0 ")) {
                same = unitsNumerator.substring(3);
            }
        }
        if (unitsDenominator != null) {
            if (unitsDenominator.startsWith("1.0 ")) {
                opposite = unitsDenominator.substring(3);
            }
        }
        if (opposite == null) {
            opposite = "";
        }
        // A '/' outside markup in the numerator moves its tail to the denominator, and one in the
        // denominator moves its tail up. "m/s" over "" becomes "m" over "s".
        if (same != null) {
            n = indexOfOutsideAngles(same, '/');
            if (n >= 0) {
                opposite = same.substring(n + 1) + opposite;
                same = same.substring(0, n);
            }
        }
        n = indexOfOutsideAngles(opposite, '/');
        if (n >= 0) {
            same = opposite.substring(n + 1) + same;
            opposite = opposite.substring(0, n);
        }
        StringBuilder sb = new StringBuilder();
        double newValue = getValue();
        if (exponentAffectsValue && !unitExponents.isEmpty()) {
            if (!unitExponents.containsKey(Unit2.Bit)) {
                double newBinaryExponent = binaryExponent;
                double newDecimalExponent = decimalExponent;
                // The binary exponent is folded into the value, so only a decimal exponent is left
                // to express as prefixes.
                if (newBinaryExponent != 0) {
                    newValue *= Math.pow(2, binaryExponent);
                }
                if (newDecimalExponent != 0) {
                    // Java's remainder keeps the sign, so ajust lies between -2 and 2 and the
                    // remaining exponent becomes a multiple of 3. Value 2.5 with exponent 4
                    // becomes 25 with exponent 3.
                    double ajust = newDecimalExponent % 3;
                    if (ajust >= -3) {
                        newValue *= Math.pow(10, ajust);
                        newDecimalExponent -= ajust;
                    }
                }
                // Brings the magnitude into [1, 1000) in steps of 10↑3: 12500 with exponent 0
                // becomes 12.5 with exponent 3.
                while ((newValue >= 1000) || (newValue <= -1000)) {
                    newDecimalExponent += 3;
                    newValue = newValue / 1000;
                }
                // The zero check keeps this loop from running forever on a zero value.
                while (newValue < 1 && newValue > -1 && newValue != 0) {
                    newDecimalExponent -= 3;
                    newValue = newValue * 1000;
                }
                sb.append(formatValue(newValue, formatter));
                // now search prefixes
                Prefix[] prefixes = Prefix.values();
                // Every common base-10 prefix that fits is appended in enum order and subtracted.
                // Whatever the prefixes cannot cover is printed as 10↑n.
                for (int i = 0; i < prefixes.length; i++) {
                    Prefix prefix = prefixes[i];
                    if (prefix.getBase() == 10) {
                        if (prefix.isCommon()) {
                            if ((prefix.getExponent() <= newDecimalExponent) && (newDecimalExponent > 0) && (prefix.getExponent() > 0)) {
                                if (sb.length() > 0) {
                                    sb.append(' ');
                                }
                                if (markup) {
                                    HtmlFormatter.appendVariable(sb, prefix);
                                } else {
                                    sb.append(prefix.getKey());
                                }
                                newDecimalExponent -= prefix.getExponent();
                            }
                            if ((prefix.getExponent() >= newDecimalExponent) && (newDecimalExponent < 0) && (prefix.getExponent() < 0)) {
                                if (sb.length() > 0) {
                                    sb.append(' ');
                                }
                                if (markup) {
                                    HtmlFormatter.appendVariable(sb, prefix);
                                } else {
                                    sb.append(prefix.getKey());
                                }
                                newDecimalExponent -= prefix.getExponent();
                            }
                        }
                    }
                }
                // still not resolved?
                if (newDecimalExponent != 0) {
                    sb.append(" 10\u2191");
                    sb.append(newDecimalExponent);
                    sb.append(" ");
                }
            } else {
                // With bits the decimal exponent is folded into the value, and powers of 1024
                // become binary prefixes: 3072 becomes 3 with binary exponent 10. A value of
                // exactly 1 is not printed.
                double newDecimalExponent = decimalExponent;
                double newBinaryExponent = binaryExponent;
                if (newDecimalExponent != 0) {
                    newValue *= Math.pow(10, newDecimalExponent);
                }

                while (newValue >= 1024) {
                    newBinaryExponent += 10;
                    newValue = newValue / 1024;
                }
                if (newValue != 1) {
                    sb.append(newValue);
                    sb.append(" ");
                }
                // now search prefixes
                Prefix[] prefixes = Prefix.values();
                for (int i = 0; i < prefixes.length; i++) {
                    Prefix prefix = prefixes[i];
                    if ((prefix.getBase() == 2) && (prefix.getExponent() <= newBinaryExponent) && (newBinaryExponent > 0) && (prefix.getExponent() > 0)) {
                        if (sb.length() > 0) {
                            sb.append(' ');
                        }
                        if (markup) {
                            HtmlFormatter.appendVariable(sb, prefix);
                        } else {
                            sb.append(prefix.getKey());
                        }
                        newBinaryExponent -= prefix.getExponent();
                    }
                }
                // still not resolved?
                if (newBinaryExponent != 0) {
                    sb.append(" 2\u2191");
                    sb.append(newBinaryExponent);
                    sb.append(" ");
                }
            }
        } else {
            double actualValue = doubleValue();
            if (markup) {
                sb.append("<font color=#000044>");
                sb.append(formatValue(actualValue, formatter));
                sb.append("</font>");
            } else {
                sb.append(formatValue(actualValue, formatter));
            }
        }
        if ((same != null) && (same.length() > 0)) {
            sb.append(same);
        }
        boolean hasNeg = false;
        // Non-negative unit exponents go to the numerator, with ↑n unless n is 1.
        for (Iterator it = unitExponents.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            if (((Double) entry.getValue()) >= 0) {
                Object key1 = entry.getKey();
                if (markup) {
                    HtmlFormatter.appendConstantUnit(sb, (Unit2) key1);
                } else {
                    sb.append(key1);
                }
                if (((Double) entry.getValue()) != 1) {
                    sb.append("\u2191"); sb.append(formatValue((Double) entry.getValue(), null)); sb.append(" ");
                }

            } else if (((Double) entry.getValue()) < 0) {
                hasNeg = true;
            }
        }
        // A denominator is written when any unit exponent is negative or a denominator string
        // remains.
        if (hasNeg || ((opposite != null) && !("".equals(opposite)))) {
            sb.append("/");
            if (opposite != null) {
                sb.append(opposite);
            }
            for (Iterator it = unitExponents.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                // Only exponents of -1 or below are listed here, with ↑n shown beyond -1.
                if (((Double) entry.getValue()) <= -1) {
                    String numb1 = formatNumber(-(Double) entry.getValue());
                    if (markup) {
                        HtmlFormatter.appendConstantUnit(sb, (Unit2) entry.getKey());
                        if (((Double) entry.getValue()) != -1) {
                            HtmlFormatter.appendSuperscript(sb, numb1);
                        }
                    } else {
                        sb.append(entry.getKey());
                        if (((Double) entry.getValue()) < -1) {
                            sb.append("\u2191"); sb.append(numb1); sb.append(" ");
                        }
                    }
                }
            }
        }
        String rawResult = sb.toString().trim();
        // An empty result is shown as "1".
        if (rawResult.length() == 0) {
            rawResult = "1";
        }
        return rawResult;
    }

    /**
     * Like toString, but numbers go through formatter.
     */
    public String formatValue(NumberFormat formatter) {
        if (this == NEUTRAL) {
            return "";
        }
        Quantity2 resolved = normalize();
        String key = formatRatio(resolved, null, formatter);
        return key;
    }

    /**
     * Overwrites the exponent without summing, and keeps it even when it is 0.
     */
    public final void setFactor(Quantity symbol, double newExponent) {
        getFactors().put(symbol, newExponent);
    }

    /**
     * newFactors must not be this quantity's own factor map: it is cleared first, so nothing would
     * be copied back. Entries whose exponent is 0 are not kept.
     */
    public void replaceFactors(Map newFactors) {
        getFactors().clear();
        accumulateAll(newFactors);
    }

    /**
     * Compare this value to the given unc value numerically.<br>
     * <blockquote>
     * <table>
     * <tr><td>-1</td><td>this value is less than the given unc value</td></tr>
     * <tr><td> 0</td><td>this value is equals the given unc value</td></tr>
     * <tr><td> 1</td><td>this value is greater than the given unc value</td></tr>
     * </table>
     * </blockquote>
     *
     * @param object The value to be compared
     * @return The value -1, 0, or 1 as the value of this <code>Quantity</code>
     *         is numerically less than, equal to, or greater than the unc <code>Quantity</code>
     */
    public int compareValue(Quantity2 object) {
        Map units = unitExponents;
        Map units2 = object.unitExponents;
        if ((units == units2) || (units.equals(units2))) {
            double val1 = doubleValue();
            double val2 = object.doubleValue();
            if (val1 == val2) {
                return 0;
            }
            return (val1 < val2) ? ((int) -1) : ((int) 1);
        }
        if (!unitExponents.isEmpty()) {
            if (!object.unitExponents.isEmpty()) {
                throw new IllegalArgumentException("Values with different units can not be compared");
            }
        }
        // then, only one has units
        double val1 = scaledValue(true);
        double val2 = object.scaledValue(true);
        if (val1 == val2) {
            return 0;
        }
        return (val1 < val2) ? ((int) -1) : ((int) 1);
    }

    /**
     * Tries each converter to Kelvin in turn and returns the first result that is a new object.
     * This relies on each converter returning this when it does not apply. Kelvin itself, or no
     * temperature, returns this.
     */
    public Quantity2 toPreferredUnit() {
        Quantity2 r = celsiusToKelvin();
        if (r != this) {
            return r;
        }
        r = fahrenheitToKelvin();
        if (r != this) {
            return r;
        }
        r = rankineToKelvin();
        if (r != this) {
            return r;
        }
        r = reaumurToKelvin();
        if (r != this) {
            return r;
        }
        r = romerToKelvin();
        if (r != this) {
            return r;
        }
        r = delisleToKelvin();
        if (r != this) {
            return r;
        }
        return this;
    }

    /**
     * Replaces every factor with the one given.
     */
    public void setSingleFactor(Quantity symbol, double newExponent) {
        getFactors().clear();
        getFactors().put(symbol, newExponent);
    }

    /**
     * Returns the quantity converted to kelvins degrees.
     * <p/>
     * If the quantity does not represent a temperature then it returns the quantity itself.
     *
     * @return The quantity converted to kelvins degrees
     */
    public Quantity2 delisleToKelvin() {
        if (unitExponents.containsKey(Unit2.Delisle)) {
            if (((Double) unitExponents.get(Unit2.Delisle)) == 1) {
                Map exp = new EnumMap(unitExponents);
                Double power = (Double) exp.remove(Unit2.Delisle);
                exp.put(Unit2.Kelvin, power);
                return new Quantity2(373.15 - doubleValue() * 2 / 3, 0, 0, exp);
            }
        }
        return this;
    }

    /**
     * Return the quotient of this one by the given multiplier.<br>
     * The result is a new <code>Quantity</code> where the numeric value and the
     * units object are the division of their corresponding values by the given
     * ones.
     *
     * @param dividend The divisor
     * @return The quotient
     */
    public Quantity2 dividedBy(Quantity2 dividend) {
        return Quantity2.divide(this, dividend);
    }

    @Override
    public Quantity2 clone() {
        return new Quantity2(this);
    }

    /**
     * Compare this value to the given unc value numerically.<br>
     * <blockquote>
     * <table>
     * <tr><td>-1</td><td>this value is less than the given unc value</td></tr>
     * <tr><td> 0</td><td>this value is equals the given unc value</td></tr>
     * <tr><td> 1</td><td>this value is greater than the given unc value</td></tr>
     * </table>
     * </blockquote>
     *
     * @param o The value to be compared
     * @return The value -1, 0, or 1 as the value of this <code>Quantity</code>
     *         is numerically less than, equal to, or greater than the unc <code>Quantity</code>
     */
    @Override
    public int compareTo(Object o) {
        return compareValue((Quantity2) o);
    }

    /**
     * Returns the quantity converted to kelvins degrees.
     * <p/>
     * If the quantity does not represent a temperature then it returns the quantity itself.
     *
     * @return The quantity converted to kelvins degrees
     */
    public Quantity2 fahrenheitToKelvin() {
        if (unitExponents.containsKey(Unit2.Fahrenheit)) {
            if (((Double) unitExponents.get(Unit2.Fahrenheit)) == 1) {
                Map exp = new EnumMap(unitExponents);
                Double power = (Double) exp.remove(Unit2.Fahrenheit);
                exp.put(Unit2.Kelvin, power);
                return new Quantity2((doubleValue() + 459.67) * 5 / 9, 0, 0, exp);
            }
        }
        return this;
    }

    /**
     * Return the multiplication of this value with the given multiplier.<br>
     * The result is a new <code>Quantity2</code> where the numeric value is the
     * multiplication of the values.
     *
     * @param multiplier The value to multiply with
     * @return The multiplication
     */
    public final Quantity2 times(Quantity2 multiplier) {
        return Quantity2.multiply(this, multiplier);
    }

    @Override
    public double doubleValue() {
        double r = getValue();
        if (decimalExponent != 0) {
            r *= Math.pow(10, decimalExponent);
        }
        if (binaryExponent != 0) {
            r *= Math.pow(2, binaryExponent);
        }
        return r;
    }

    public double getDecimalExponent() {
        return decimalExponent;
    }

    /**
     * Subtraction of a quantity from this one.<br>
     * The result is a <code>Quantity2</code> where the numeric value and units
     * are the subtraction of their corresponding values.
     *
     * @param subtrahend The value to subtract with
     * @return The subtraction
     */
    public Quantity2 minus(Quantity2 subtrahend) {
        return Quantity2.subtract(this, subtrahend);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (Quantity2.class != obj.getClass()) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        final Quantity2 other = (Quantity2) obj;
        if (this.isNeutral() || other.isNeutral()) {
            return false;
        }
        if (!((this.unitExponents == other.unitExponents) || ((this.unitExponents != null) && this.unitExponents.equals(other.unitExponents)))) {
            return false;
        }
        if (!(this.doubleValue() == other.doubleValue())) {
            return false;
        }
        return true;
    }

    public double getBinaryExponent() {
        return binaryExponent;
    }

    @Override
    public float floatValue() {
        return (float) doubleValue();
    }

    @Override
    public String getKey() {
        StringBuilder sb = new StringBuilder();
        StringBuilder opposite = new StringBuilder();
        Quantity2 normalized = normalize();
        Map factorsAndPrefixes = new LinkedHashMap(getFactors());
        Map newUnits = new EnumMap(unitExponents);
        for (Iterator it = normalized.unitExponents.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            newUnits.remove(entry.getKey());
        }
        factorsAndPrefixes.putAll(newUnits);
        boolean anyPos = false;
        boolean anyNeg = false;
        for (Iterator it1 = factorsAndPrefixes.entrySet().iterator(); it1.hasNext();) {
            Map.Entry entry = (Map.Entry) it1.next();
            double currentExponent1 = (Double) entry.getValue();
            if (currentExponent1 > 0) {
                if (anyPos) {
                    sb.append(' ');
                }
                boolean hasPrint = true;
                if (currentExponent1 == 1) {
                    hasPrint = false;
                }
                if (hasPrint) {
                    double rex = 1 / currentExponent1;
                    double rrex = Math.rint(rex);
                    // Tolerance of 1e-6 on 1/e: 1.0/3 renders as 3√key, while 0.3 (1/0.3 ≈ 3.33)
                    // stays key↑0.3.
                    if ((currentExponent1 <= 0.5) && (Math.abs(rex - rrex) <= 0.000001)) {
                        sb.append(formatNumber(rrex));
                        sb.append('\u221A');
                        sb.append(((Quantity) entry.getKey()).getKey());
                    } else {
                        sb.append(((Quantity) entry.getKey()).getKey());
                        sb.append("\u2191");
                        sb.append(formatNumber((Double) entry.getValue()));
                    }
                } else {
                    sb.append(((Quantity) entry.getKey()).getKey());
                }
                // only a term with a printed exponent is separated from the next one
                anyPos = hasPrint;
            } else if (currentExponent1 < 0) {
                if (anyNeg) {
                    opposite.append(' ');
                }
                boolean hasPrint2 = true;
                if (currentExponent1 == -1) {
                    hasPrint2 = false;
                }
                if (hasPrint2) {
                    double rex = 1 / -currentExponent1;
                    double rrex = Math.rint(rex);
                    if ((currentExponent1 <= 0.5) && (Math.abs(rex - rrex) <= 0.000001)) {
                        opposite.append(formatNumber(rrex));
                        opposite.append('\u221A');
                        opposite.append(((Quantity) entry.getKey()).getKey());
                    } else {
                        opposite.append(((Quantity) entry.getKey()).getKey());
                        opposite.append("\u2191");
                        opposite.append(formatNumber(-(Double) entry.getValue()));
                    }
                } else {
                    opposite.append(((Quantity) entry.getKey()).getKey());
                }
                anyNeg = hasPrint2;

            }
        }
        if (opposite.length() == 0) {
            return sb.toString();
        }
        return sb.toString() + "/" + opposite.toString();
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // equals compares doubleValue, which folds in both exponents; NEUTRAL has no value to fold.
        double v = isNeutral() ? value : doubleValue();
        hash = 79 * hash + ((int) (Double.doubleToLongBits(v) ^ (Double.doubleToLongBits(v) >>> 32)));
        hash = 79 * hash + (this.unitExponents != null ? this.unitExponents.hashCode() : 0);
        return hash;
    }

    @Override
    public int intValue() {
        return (int) doubleValue();
    }

    @Override
    public long longValue() {
        return (long) doubleValue();
    }

    /**
     * HTML form of the factors. It uses the same radical rule as getKey, puts negative exponents
     * after '/' with the sign dropped, and returns "" when no factor has a non-zero exponent.
     */
    public String formatFactors() {
        StringBuilder sb = new StringBuilder();
        StringBuilder opposite = new StringBuilder();
        for (Iterator iterator1 = getFactors().entrySet().iterator(); iterator1.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator1.next();
            double currentExponent = (Double) entry.getValue();
            Quantity symbol = (Quantity) entry.getKey();
            String key = symbol.getKey();
            if (currentExponent > 0) {
                double rex = 1 / currentExponent;
                double rrex = Math.rint(rex);
                if ((currentExponent <= 0.5) && (Math.abs(rex - rrex) <= 0.000001)) {
                    HtmlFormatter.appendRadical(sb, formatNumber(rrex), key);
                } else if (currentExponent != 1) {
                    HtmlFormatter.appendExponent(sb, key, formatNumber(currentExponent));
                } else {
                    HtmlFormatter.appendNamed(sb, symbol);
                }
            } else if (currentExponent < 0) {
                currentExponent = -currentExponent;
                double rex = 1 / currentExponent;
                double rrex = Math.rint(rex);
                if ((currentExponent <= 0.5) && (Math.abs(rex - rrex) <= 0.000001)) {
                    HtmlFormatter.appendRadical(opposite, formatNumber(rrex), key);
                } else if (currentExponent != 1) {
                    HtmlFormatter.appendExponent(opposite, key, formatNumber(currentExponent));
                } else {
                    opposite.append(key);
                }
            }
        }
        if (opposite.length() == 0) {
            if (sb.length() == 0) {
                return "";
            }
            return sb.toString();
        }
        return sb.toString() + "/" + opposite.toString();
    }

    /**
     * Normalizes this quantity
     *
     * @return The normalized quantity
     */
    public Quantity2 normalize() {
        EnumMap normalizedUnits = new EnumMap(Unit2.class);
        double newValue = 1;
        double newDecimalExponent = 0;
        double newBinaryExponent = 0;
        for (Iterator it = factors.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            Double currentExponent2 = (Double) entry.getValue();
            if (entry.getKey() instanceof Prefix) {

                Prefix prefix = (Prefix) entry.getKey();
                if (prefix.getBase() == 10) {
                    newDecimalExponent += prefix.getExponent() * currentExponent2;
                } else {
                    newBinaryExponent += prefix.getExponent() * currentExponent2;
                }
            } else if (entry.getKey() instanceof Unit) {
                Quantity2 measure = ((Unit) entry.getKey()).getMeasure();
                if (currentExponent2 == 1) {
                    newValue *= measure.getValue();
                } else if (currentExponent2 == -1) {
                    newValue /= measure.getValue();
                } else {
                    newValue *= Math.pow(measure.getValue(), currentExponent2);
                }
                addScaledFactors(normalizedUnits, measure.unitExponents, currentExponent2);
                newDecimalExponent += measure.decimalExponent * currentExponent2;
                newBinaryExponent += measure.binaryExponent * currentExponent2;

            } else if (entry.getKey() instanceof Unit2) {
                Unit2 key = (Unit2) entry.getKey();
                Double currentExponent1 = (Double) normalizedUnits.get(key);
                if (currentExponent1 == null) {
                    currentExponent1 = 0.0;
                }
                currentExponent1 = currentExponent1 + currentExponent2;
                normalizedUnits.put(key, currentExponent1);
            }
        }
        Quantity2 results = new Quantity2(newValue, newDecimalExponent, newBinaryExponent);
        results.accumulateAll(factors);
        results.unitExponents.putAll(normalizedUnits);
        // Returns the shared ONE so identity shortcuts still apply to a dimensionless unit of 1.
        if (results.equals(ONE)) {
            return ONE;
        }

        return results;
    }

    public Map getFactors() {
        if (factors == null) {
            // factors is assigned before parsing so that replaceFactors below, which goes through
            // getFactors, finds a map instead of recursing. pendingUnits is cleared so the text is
            // parsed once.
            factors = new LinkedHashMap();
            if (pendingUnits != null) {
                final Quantity2 quantity = parse(pendingUnits);
                pendingUnits = null;
                replaceFactors(quantity.getFactors());
            }
        }
        return factors;
    }

    /**
     * The live map, not a copy: changes made through it alter this quantity, the shared constants
     * included.
     */
    public Map getUnitExponents() {
        return unitExponents;
    }

    @Override
    public String toString() {
        if (this == NEUTRAL) {
            return "";
        }
        Quantity2 resolved = normalize();
        String key = formatRatio(resolved, null, null);
        return key;
    }

    /**
     * NEUTRAL has no usable number, and this throw keeps its stored value from being read.
     */
    public double getValue() {
        if (isNeutral()) {
            throw new NumberFormatException("Neutrals does not have a value");
        }
        return value;
    }

    public boolean isNeutral() {
        return this == NEUTRAL;
    }

    public boolean hasPercent() {
        return unitExponents.containsKey(Unit2.Percent);
    }

    /**
     * Returns if some of the units are temperatures
     */
    public boolean isTemperature() {
        if (unitExponents.containsKey(Unit2.Kelvin)) {
            if (((Double) unitExponents.get(Unit2.Kelvin)) == 1) {
                return true;
            }
        }
        if (unitExponents.containsKey(Unit2.Celsius)) {
            if (((Double) unitExponents.get(Unit2.Celsius)) == 1) {
                return true;
            }
        }
        if (unitExponents.containsKey(Unit2.Fahrenheit)) {
            if (((Double) unitExponents.get(Unit2.Fahrenheit)) == 1) {
                return true;
            }
        }
        if (unitExponents.containsKey(Unit2.Rankine)) {
            if (((Double) unitExponents.get(Unit2.Rankine)) == 1) {
                return true;
            }
        }
        if (unitExponents.containsKey(Unit2.Rømer)) {
            if (((Double) unitExponents.get(Unit2.Rømer)) == 1) {
                return true;
            }
        }
        if (unitExponents.containsKey(Unit2.Réaumur)) {
            if (((Double) unitExponents.get(Unit2.Réaumur)) == 1) {
                return true;
            }
        }
        if (unitExponents.containsKey(Unit2.Delisle)) {
            if (((Double) unitExponents.get(Unit2.Delisle)) == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a quantity converted to Celsius degrees.
     * <p/>
     * If the quantity does not represent a temperature then it returns the quantity itself.
     *
     * @return quantity converted to Celsius degrees
     */
    public Quantity2 kelvinToCelsius() {
        if (unitExponents.containsKey(Unit2.Kelvin)) {
            if (((Double) unitExponents.get(Unit2.Kelvin)) == 1) {
                Map exp = new EnumMap(unitExponents);
                Double power = (Double) exp.remove(Unit2.Kelvin);
                exp.put(Unit2.Celsius, power);
                return new Quantity2(doubleValue() - 273.15, 0, 0, exp);
            }
        }
        return this;
    }

    /**
     * Returns a quantity converted to Delisle degrees.
     * <p/>
     * If the quantity does not represent a temperature then it returns the quantity itself.
     *
     * @return A new <code>Quantity2</code> where the quantity converted to Delisle
     */
    public Quantity2 kelvinToDelisle() {
        if (unitExponents.containsKey(Unit2.Kelvin)) {
            if (((Double) unitExponents.get(Unit2.Kelvin)) == 1) {
                Map exp = new EnumMap(unitExponents);
                Double power = (Double) exp.remove(Unit2.Kelvin);
                exp.put(Unit2.Delisle, power);
                return new Quantity2((373.15 - doubleValue()) * 1.5, 0, 0, exp);
            }
        }
        return this;
    }
}
