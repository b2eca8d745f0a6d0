/*
 * Holds a person's name and orders people by it, ignoring case.
 */
package de.belnorio.android.monitor;

public class Person implements Comparable {

    public Person(String name) {
        this.name = name;
    }

    public int compareIgnoreCase(Person other) {
        // For example, "anna" and "Bernd" compare as "anna" and "bernd", so Anna sorts first.
        return this.name.toLowerCase().compareTo(other.name.toLowerCase());
    }

    public String getName() {
        return this.name;
    }

    @Override
    public int compareTo(Object compareObject) {
        // A non-Person argument causes a ClassCastException.
        return compareIgnoreCase((Person) compareObject);
    }

    String name;
}
