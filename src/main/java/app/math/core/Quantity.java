package app.math.core;

/**
 * This is the common view of prefixes and units: a numeric factor plus a display key.
 */
public interface Quantity {
    /**
     * Zahlenwert
     * @return Zahlenwert
     */
    double doubleValue();

    /**
     * Darstellungslabel
     * @return nie null oder leerstring
     */
    String getKey();
}
