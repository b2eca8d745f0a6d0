/*
 * Pairs a row value with a column value so that a cell can serve as a key in hash maps and sorted
 * collections. Equality and hashing compare both parts and allow nulls. Ordering compares rows
 * first and compares columns only when the rows tie.
 */
package de.belnorio.android.calspred;

import java.io.Serializable;
import java.util.Objects;

/** Encapsulates a mapping from row/column to a value */
public class CellKey implements Serializable, Comparable {
    public final Object row;
    public final Object column;

    public CellKey(Object rowval, Object colval) {
        row = rowval;
        column = colval;
    }

    public int compareCell (CellKey o) {
        // Both parts must be Comparable with the other key's parts. A null row or column, or mixed
        // types, throws at runtime, even though equals accepts nulls.
        int c = ((Comparable) getRow()).compareTo(o.getRow());
        if (c == 0) c = ((Comparable) getColumn()).compareTo(o.getColumn());
        return c;
    }

    public Object getRow() { return row; }
    public Object getColumn() { return column; }

    @Override
    public int compareTo (Object o) { return compareCell ((CellKey) o); }

    @Override
    public boolean equals (Object o) {
        if (o == null) return false;
        // The class must match exactly, so an instance of a subclass is never equal to a CellKey.
        if (CellKey.class != o.getClass()) return false;
        CellKey pp = (CellKey) o;
        if (!Objects.equals(row, pp.row)) return false;
        if (!Objects.equals(column, pp.column)) return false;
        return true;
    }
    @Override
    public int hashCode () {
        int hash = 7;
        hash = 47 * hash + (row != null ? row.hashCode() : 0);
        hash = 47 * hash + (column != null ? column.hashCode() : 0);
        return hash;
    }
    
}
