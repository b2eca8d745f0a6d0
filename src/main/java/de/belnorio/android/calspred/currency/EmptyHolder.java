/*
 * Declares an empty package-private class with no fields or methods.
 */
package de.belnorio.android.calspred.currency;

class EmptyHolder {}
