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
     * Takes units and factors from unit and derives the decimal and binary exponents from its
     * prefix factors. A base-10 prefix of exponent 3 held at power 2 adds 6 to the decimal
     * exponent. Prefixes of other bases are ignored, as are unit's own value and exponents.
     */
    public Quantity2(double value, Quantity2 unit) {
        super();
        this.unitExponents.putAll(unit.unitExponents);
        this.factors.putAll(unit.factors);
        this.value = value;
        double decimalSum = 0;
        double binarySum = 0;
        for (Iterator it = factors.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            if (entry.getKey() instanceof Prefix) {
                Prefix prefix = ((Prefix) entry.getKey());
                if (prefix.getBase() == 2) {

                    binarySum += (prefix.getExponent()) * (Double) entry.getValue();
                } else if (prefix.getBase() == 10) {
                    decimalSum += (prefix.getExponent()) * (Double) entry.getValue();
                }
            }
        }
        this.decimalExponent = decimalSum;
        this.binaryExponent = binarySum;
    }

    /**
     * The map goes into unitExponents, not into factors, so its keys must be Unit2; EnumMap throws
     * ClassCastException otherwise.
     */
    public Quantity2(double value, Map unitExponents) {
        super();
        this.value = value;
        this.decimalExponent = 0;
        this.binaryExponent = 0;
        this.unitExponents.putAll(unitExponents);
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
        if (divide) {
            newValue = multiplicant.value / multiplier.value;
            // The divisor is inverted after its value is used, so the exponent and unit sums below
            // act as a division. Value 6, decimal exponent 3, {m:1} over value 2, {s:1} gives
            // value 3, decimal exponent 3, {m:1, s:-1}.
            multiplier = multiplier.raisedTo(-1);
        } else {
            newValue = multiplicant.value * multiplier.value;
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
            Double piExponent = (Double) multiplicant.getFactors().get(UnitRegistry.PI);
            if (piExponent != null) {
                setFactor(UnitRegistry.PI, piExponent);
            }
            // When both operands carry PI, the multiplier's exponent is the one that stays, since
            // setFactor overwrites.
            piExponent = (Double) multiplier.getFactors().get(UnitRegistry.PI);
            if (piExponent != null) {
                setFactor(UnitRegistry.PI, piExponent);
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
     * Consumes unit keys from the start of textHolder's text, longest key first (up to maxLength
     * characters), each with an optional ^ or ↑ exponent that may be signed and fractional. Both
     * holders are in/out: each matched unit multiplies quantityHolder's quantity, and textHolder is
     * set to the unconsumed rest. A result is returned only when the text is used up. Null means
     * nothing more matched, while the holders keep any progress made.
     */
    private static LabeledValue matchUnits(AtomicReference quantityHolder, AtomicReference textHolder, Map units, int maxLength) {
        String raw = (String) textHolder.get();
        for (int i = Math.min(maxLength, raw.length()); i > 0; --i) {
            String key = raw.substring(0, i);
            Unit unit = (Unit) units.get(key);
            if (unit != null) {
                // With key "m", "m^2 s" gives group 2 = "2" and group 4 = " s".
                Pattern pattern = Pattern.compile("^" + key + "([\\^\u2191]([-+]?\\d+(\\.\\d+)?))?(.*)");
                Matcher matcher = pattern.matcher(raw);
                if (matcher.find()) {
                    String exponentText = matcher.group(2);
                    String rest = matcher.group(4);
                    double exponent = 1;
                    // Copies, so setSingleFactor below touches neither the registry's own measure
                    // nor the shared ONE that raisedTo hands back for exponent 0.
                    Quantity2 quantity = new Quantity2(unit.getMeasure());
                    if (exponentText != null) {
                        exponent = Double.parseDouble(exponentText);
                        quantity = new Quantity2(unit.getMeasure().raisedTo(exponent));
                    }
                    quantity.setSingleFactor(unit, exponent);
                    quantityHolder.set(((Quantity2) quantityHolder.get()).times(quantity));

                    // keep processing
                    if (rest != null) {
                        raw = rest.trim();
                        if (raw.length() != 0) {
                            textHolder.set(raw);
                            // Restarts from the longest key for the rest of the text; the loop's
                            // decrement runs before the next key is taken.
                            i = Math.min(maxLength, raw.length()) + 1;
                            continue;
                        }
                    }
                    return new LabeledValue((Quantity2) quantityHolder.get(), null);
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
     * @param power    The power
     * @return The raised quantity
     */
    public static Quantity2 pow(Quantity2 quantity, double power) {
        if (quantity == NEUTRAL) {
            return quantity;
        }
        double newValue = Math.pow(quantity.getValue(), power);
        double newDecimalExponent = quantity.getDecimalExponent() * power;
        double newBinaryExponent = quantity.getBinaryExponent() * power;
        Map unitExponents = quantity.getUnitExponents();
        Map newUnitExponents = new EnumMap(Unit2.class);
        for (Iterator it = unitExponents.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            newUnitExponents.put(entry.getKey(), ((Double) entry.getValue()) * power);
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
        Quantity2 result = new Quantity2(newValue, newDecimalExponent, newBinaryExponent, newUnitExponents);
        if (decimalPrefix != null) {
            result.setFactor(decimalPrefix, 1);
        }
        if (binaryPrefix != null) {
            result.setFactor(binaryPrefix, 1);
        }
        for (Iterator it = factors.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            Quantity key = (Quantity) entry.getKey();
            if (!(key instanceof Prefix)) {
                result.setFactor(key, (Double) entry.getValue() * power);
            }
        }
        return result;
    }

    /**
     * Return the sum of the addend with the given augend.<br>
     * The result is a new <code>Quantity2</code> where the numeric value is the
     * sum of the values.
     *
     * @param augend The value to add with
     * @return The sum
     */
    public static Quantity2 add(Quantity2 addend, Quantity2 augend) {
        if ((addend == ZERO) || (addend == NEUTRAL)) {
            return augend;
        }
        if ((augend == ZERO) || (augend == NEUTRAL)) {
            return addend;
        }
        if (!addend.unitExponents.equals(augend.unitExponents)) {
            if (addend.isTemperature() && augend.isTemperature()) {
                return add(addend.toPreferredUnit(), augend.toPreferredUnit());
            }
            throw new IllegalArgumentException("Units does not match");
        }
        if (addend.unitExponents.equals(augend.unitExponents)) {
            double newValue = addend.doubleValue() + augend.doubleValue();
            Quantity2 result = new Quantity2(newValue, 0, 0, augend.getUnitExponents());
            result.replaceFactors(addend.getFactors());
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
                units.put(key, 1.0);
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
     * @param dividend The dividend
     * @param divisor  The divisor
     * @return The quotient
     */
    public static Quantity2 divide(Quantity2 dividend, Quantity2 divisor) {
        if (divisor == NEUTRAL) {
            return dividend;
        }
        if (divisor == ONE) {
            return dividend;
        }
        if (dividend == NEUTRAL) {
            dividend = ONE;
        }
        return new Quantity2(dividend, divisor, true);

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
                Unit2 baseUnit = (Unit2) Unit2.getByKey().get(key);
                if (baseUnit != null) {
                    Pattern pattern = Pattern.compile("^" + baseUnit.getKey() + "([\\^\u2191][0-9]?)?(.*)");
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
                Unit unit = (Unit) UnitRegistry.getUnits().get(key);
                if (unit != null) {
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
            String numberText;
            if (matcher.find()) {
                numberText = matcher.group(1);
                String rest = matcher.group(3);
                double number = Double.parseDouble(numberText);
                // Exact 1, -1 and 0 map to the shared constants, because multiply, add, divide and
                // raiseTo recognise those only by identity.
                if (number == 1) {
                    quantity = ONE;
                } else if (number == -1) {
                    quantity = MINUS_ONE;
                } else if (number == 0) {
                    quantity = ZERO;
                } else {
                    quantity = new Quantity2(number);
                }
                trimmed = rest.trim();
                // A bare number such as "42" ends here with no remainder.
                if (trimmed.length() == 0) {
                    return new LabeledValue(quantity, null);
                }
            }

            Map binaryUnits = UnitRegistry.getBinaryUnits();
            AtomicReference textHolder = new AtomicReference(trimmed);
            AtomicReference quantityHolder = new AtomicReference(quantity);
            // On a partial match the holders carry the product and the unmatched rest, which are
            // read back below.
            LabeledValue labeledValue = matchUnits(quantityHolder, textHolder, binaryUnits, UnitRegistry.binaryMaxLength);
            if (labeledValue != null) {
                return labeledValue;
            }
            quantity = (Quantity2) quantityHolder.get();
            trimmed = (String) textHolder.get();
            Unit2 baseUnit = (Unit2) Unit2.getByKey().get(trimmed);
            if (baseUnit != null) {
                Quantity2 unitQuantity = new Quantity2(1, null, baseUnit, 1);
                return new LabeledValue(multiply(quantity, unitQuantity), null);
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
                    Quantity2 prefixQuantity = new Quantity2(1, prefix, null);
                    prefixQuantity.setSingleFactor(prefix, 1);
                    // The prefix contributes only its exponent, with value 1 and itself as the
                    // single factor so that it shows in formatting.
                    quantity = quantity.times(prefixQuantity);
                    trimmed = (trimmed.substring(prefix.getKey().length())).trim();
                    if (trimmed.length() == 0) {
                        return new LabeledValue(quantity, null);
                    }
                    break;
                }
            }
            Map units = UnitRegistry.getUnits();
            textHolder.set(trimmed);
            quantityHolder.set(quantity);
            labeledValue = matchUnits(quantityHolder, textHolder, units, UnitRegistry.unitsMaxLength);
            if (labeledValue != null) {
                return labeledValue;
            }
            labeledValue = matchUnits(quantityHolder, textHolder, UnitRegistry.getOtherUnits(), UnitRegistry.otherMaxLength);
            if (labeledValue != null) {
                return labeledValue;
            }
            quantity = (Quantity2) quantityHolder.get();
            trimmed = (String) textHolder.get();
            for (int i = Math.min(Unit2.maxKeyLength, trimmed.length()); i > 0; i--) {
                String key = trimmed.substring(0, i);
                baseUnit = (Unit2) Unit2.getByKey().get(key);
                if (baseUnit != null) {
                    Pattern pattern = Pattern.compile("^" + baseUnit.getKey() + "([\\^\u2191]([-+]?\\d+(\\.\\d+)?))?(.*)");
                    Matcher unitMatcher = pattern.matcher(trimmed);
                    if (unitMatcher.find()) {
                        String exponentText = unitMatcher.group(2);
                        String rest = unitMatcher.group(4);
                        double exponent = 1;
                        if (exponentText != null) {
                            exponent = Double.parseDouble(exponentText);
                        }
                        Quantity2 unitPower = new Quantity2(1, null, baseUnit, exponent);
                        unitPower.setSingleFactor(baseUnit, exponent);
                        quantity = quantity.times(unitPower);
                        if (rest != null) {
                            rest = rest.trim();
                            if (rest.length() == 0) {
                                return new LabeledValue(quantity, null);
                            }
                            trimmed = rest;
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
     * @param exponent The exponent
     * @return The new quantity
     */
    public static Quantity2 raiseTo(Quantity2 quantity, Quantity2 exponent) {
        if ((exponent == ONE) || (exponent == NEUTRAL)) {
            return quantity;
        }
        if (exponent == ZERO) {
            return ONE;
        }
        return Quantity2.pow(quantity, exponent.getValue());
    }

    /**
     * Subtraction of a quantity from this one.<br>
     * The result is a <code>Quantity2</code> where the numeric value and units
     * are the subtraction of their corresponding values.
     *
     * @param subtrahend The value to subtract with
     * @return The subtraction
     */
    public static Quantity2 subtract(Quantity2 minuend, Quantity2 subtrahend) {
        if (subtrahend != NEUTRAL && minuend != NEUTRAL && !minuend.unitExponents.equals(subtrahend.unitExponents)) {
            if (minuend.isTemperature() && subtrahend.isTemperature()) {
                return subtract(minuend.toPreferredUnit(), subtrahend.toPreferredUnit());
            }
            throw new IllegalArgumentException("Units does not match");
        }
        if (subtrahend == NEUTRAL) {
            return minuend;
        }
        if (minuend == NEUTRAL) {
            minuend = ZERO;
        }
        double newValue = minuend.doubleValue() - subtrahend.doubleValue();
        Quantity2 result = new Quantity2(newValue, 0, 0, subtrahend.getUnitExponents());
        result.replaceFactors(minuend.getFactors());
        return result;
    }

    /**
     * Sums each unit exponent into this quantity, so opposite exponents cancel and vanish.
     */
    private void addUnitsFrom(Quantity2 quantity) {
        for (Iterator it = quantity.unitExponents.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            double exponent = (Double) entry.getValue();
            Unit2 unit = (Unit2) entry.getKey();
            addUnitExponent(unit, exponent);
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
        String denominator = unitsDenominator;
        String numerator = unitsNumerator;
        int slash;
        if (unitsNumerator != null) {
            if (unitsNumerator.startsWith("1.0 ")) {
                numerator = unitsNumerator.substring(3);
            }
        }
        if (unitsDenominator != null) {
            if (unitsDenominator.startsWith("1.0 ")) {
                denominator = unitsDenominator.substring(3);
            }
        }
        if (denominator == null) {
            denominator = "";
        }
        // A '/' outside markup in the numerator moves its tail to the denominator, and one in the
        // denominator moves its tail up. "m/s" over "" becomes "m" over "s".
        if (numerator != null) {
            slash = indexOfOutsideAngles(numerator, '/');
            if (slash >= 0) {
                denominator = numerator.substring(slash + 1) + denominator;
                numerator = numerator.substring(0, slash);
            }
        }
        slash = indexOfOutsideAngles(denominator, '/');
        if (slash >= 0) {
            numerator = denominator.substring(slash + 1) + numerator;
            denominator = denominator.substring(0, slash);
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
                    // Java's remainder keeps the sign, so adjust lies between -2 and 2 and the
                    // remaining exponent becomes a multiple of 3. Value 2.5 with exponent 4
                    // becomes 25 with exponent 3.
                    double adjust = newDecimalExponent % 3;
                    if (adjust >= -3) {
                        newValue *= Math.pow(10, adjust);
                        newDecimalExponent -= adjust;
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
        if ((numerator != null) && (numerator.length() > 0)) {
            sb.append(numerator);
        }
        boolean hasNeg = false;
        // Non-negative unit exponents go to the numerator, with ↑n unless n is 1.
        for (Iterator it = unitExponents.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            if (((Double) entry.getValue()) >= 0) {
                Object unit = entry.getKey();
                if (markup) {
                    HtmlFormatter.appendConstantUnit(sb, (Unit2) unit);
                } else {
                    sb.append(unit);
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
        if (hasNeg || ((denominator != null) && !("".equals(denominator)))) {
            sb.append("/");
            if (denominator != null) {
                sb.append(denominator);
            }
            for (Iterator it = unitExponents.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                // Only exponents of -1 or below are listed here, with ↑n shown beyond -1.
                if (((Double) entry.getValue()) <= -1) {
                    String exponentText = formatNumber(-(Double) entry.getValue());
                    if (markup) {
                        HtmlFormatter.appendConstantUnit(sb, (Unit2) entry.getKey());
                        if (((Double) entry.getValue()) != -1) {
                            HtmlFormatter.appendSuperscript(sb, exponentText);
                        }
                    } else {
                        sb.append(entry.getKey());
                        if (((Double) entry.getValue()) < -1) {
                            sb.append("\u2191"); sb.append(exponentText); sb.append(" ");
                        }
                    }
                }
            }
        }
        String result = sb.toString().trim();
        // An empty result is shown as "1".
        if (result.length() == 0) {
            result = "1";
        }
        return result;
    }

    /**
     * Like toString, but numbers go through formatter.
     */
    public String formatValue(NumberFormat formatter) {
        if (this == NEUTRAL) {
            return "";
        }
        Quantity2 resolved = normalize();
        return formatRatio(resolved, null, formatter);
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
     * Compare this value to the given quantity numerically.<br>
     * <blockquote>
     * <table>
     * <tr><td>-1</td><td>this value is less than the given quantity</td></tr>
     * <tr><td> 0</td><td>this value is equals the given quantity</td></tr>
     * <tr><td> 1</td><td>this value is greater than the given quantity</td></tr>
     * </table>
     * </blockquote>
     *
     * @param other The value to be compared
     * @return The value -1, 0, or 1 as the value of this <code>Quantity2</code>
     *         is numerically less than, equal to, or greater than the given <code>Quantity2</code>
     */
    public int compareValue(Quantity2 other) {
        if ((unitExponents == other.unitExponents) || (unitExponents.equals(other.unitExponents))) {
            double val1 = doubleValue();
            double val2 = other.doubleValue();
            if (val1 == val2) {
                return 0;
            }
            return (val1 < val2) ? -1 : 1;
        }
        if (!unitExponents.isEmpty()) {
            if (!other.unitExponents.isEmpty()) {
                throw new IllegalArgumentException("Values with different units can not be compared");
            }
        }
        // then, only one has units
        double val1 = scaledValue(true);
        double val2 = other.scaledValue(true);
        if (val1 == val2) {
            return 0;
        }
        return (val1 < val2) ? -1 : 1;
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
     * @param divisor The divisor
     * @return The quotient
     */
    public Quantity2 dividedBy(Quantity2 divisor) {
        return Quantity2.divide(this, divisor);
    }

    @Override
    public Quantity2 clone() {
        return new Quantity2(this);
    }

    /**
     * Compare this value to the given quantity numerically.<br>
     * <blockquote>
     * <table>
     * <tr><td>-1</td><td>this value is less than the given quantity</td></tr>
     * <tr><td> 0</td><td>this value is equals the given quantity</td></tr>
     * <tr><td> 1</td><td>this value is greater than the given quantity</td></tr>
     * </table>
     * </blockquote>
     *
     * @param o The value to be compared
     * @return The value -1, 0, or 1 as the value of this <code>Quantity2</code>
     *         is numerically less than, equal to, or greater than the given <code>Quantity2</code>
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
        StringBuilder denominator = new StringBuilder();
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
        for (Iterator it = factorsAndPrefixes.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            double exponent = (Double) entry.getValue();
            if (exponent > 0) {
                if (anyPos) {
                    sb.append(' ');
                }
                boolean exponentShown = true;
                if (exponent == 1) {
                    exponentShown = false;
                }
                if (exponentShown) {
                    double rootIndex = 1 / exponent;
                    double roundedRootIndex = Math.rint(rootIndex);
                    // Tolerance of 1e-6 on 1/e: 1.0/3 renders as 3√key, while 0.3 (1/0.3 ≈ 3.33)
                    // stays key↑0.3.
                    if ((exponent <= 0.5) && (Math.abs(rootIndex - roundedRootIndex) <= 0.000001)) {
                        sb.append(formatNumber(roundedRootIndex));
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
                anyPos = exponentShown;
            } else if (exponent < 0) {
                if (anyNeg) {
                    denominator.append(' ');
                }
                boolean exponentShown = true;
                if (exponent == -1) {
                    exponentShown = false;
                }
                if (exponentShown) {
                    double rootIndex = 1 / -exponent;
                    double roundedRootIndex = Math.rint(rootIndex);
                    if ((exponent <= 0.5) && (Math.abs(rootIndex - roundedRootIndex) <= 0.000001)) {
                        denominator.append(formatNumber(roundedRootIndex));
                        denominator.append('\u221A');
                        denominator.append(((Quantity) entry.getKey()).getKey());
                    } else {
                        denominator.append(((Quantity) entry.getKey()).getKey());
                        denominator.append("\u2191");
                        denominator.append(formatNumber(-(Double) entry.getValue()));
                    }
                } else {
                    denominator.append(((Quantity) entry.getKey()).getKey());
                }
                anyNeg = exponentShown;

            }
        }
        if (denominator.length() == 0) {
            return sb.toString();
        }
        return sb.toString() + "/" + denominator.toString();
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
        StringBuilder denominator = new StringBuilder();
        for (Iterator it = getFactors().entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            double exponent = (Double) entry.getValue();
            Quantity symbol = (Quantity) entry.getKey();
            String key = symbol.getKey();
            if (exponent > 0) {
                double rootIndex = 1 / exponent;
                double roundedRootIndex = Math.rint(rootIndex);
                if ((exponent <= 0.5) && (Math.abs(rootIndex - roundedRootIndex) <= 0.000001)) {
                    HtmlFormatter.appendRadical(sb, formatNumber(roundedRootIndex), key);
                } else if (exponent != 1) {
                    HtmlFormatter.appendExponent(sb, key, formatNumber(exponent));
                } else {
                    HtmlFormatter.appendNamed(sb, symbol);
                }
            } else if (exponent < 0) {
                exponent = -exponent;
                double rootIndex = 1 / exponent;
                double roundedRootIndex = Math.rint(rootIndex);
                if ((exponent <= 0.5) && (Math.abs(rootIndex - roundedRootIndex) <= 0.000001)) {
                    HtmlFormatter.appendRadical(denominator, formatNumber(roundedRootIndex), key);
                } else if (exponent != 1) {
                    HtmlFormatter.appendExponent(denominator, key, formatNumber(exponent));
                } else {
                    denominator.append(key);
                }
            }
        }
        if (denominator.length() == 0) {
            if (sb.length() == 0) {
                return "";
            }
            return sb.toString();
        }
        return sb.toString() + "/" + denominator.toString();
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
        return formatRatio(resolved, null, null);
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
