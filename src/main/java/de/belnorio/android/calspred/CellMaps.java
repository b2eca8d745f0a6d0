package de.belnorio.android.calspred;

import app.math.expr.BinaryExpression;
import app.math.expr.Expression;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This encapsulates individual maps that hold values associated to cells
 *
 */
public class CellMaps {

    /**
     * The user function definitions, by name and parameter count
     */
    public final HashMap<String, BinaryExpression> functionDefinitions = new HashMap<>();
    /**
     * The results from previous evaluations per cell
     */
    public final HashMap<String, Expression> cellResults = new HashMap<>();
    /**
     * The latest sensor values, by sensor type and value index
     */
    public final ConcurrentHashMap<CellKey, Float> sensorValues = new ConcurrentHashMap<>();

    /**
     * The first line fetched from each URL, with the time it was fetched
     */
    public final HashMap<String, CellKey> fetchedLines = new HashMap<>();
}
