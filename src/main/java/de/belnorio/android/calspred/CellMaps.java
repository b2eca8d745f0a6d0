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
     * The raw user input per cell
     */
    public final HashMap<String, BinaryExpression> cellInputs = new HashMap<>();
    /**
     * The results from previous evaluations per cell
     */
    public final HashMap<String, Expression> cellResults = new HashMap<>();
    /**
     * Cached results of recent calculations
     */
    public final ConcurrentHashMap<CellKey, Float> cellCache = new ConcurrentHashMap<>();

    /**
     * Contains any special format for a cell
     */
    public final HashMap<String, CellKey> cellFormats = new HashMap<>();
}
