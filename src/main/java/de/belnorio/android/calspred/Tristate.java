/*
 * A three-valued setting: No, Yes, or the third state Fixed.
 */
package de.belnorio.android.calspred;

public enum Tristate {
        No, Yes, Fixed
    }
