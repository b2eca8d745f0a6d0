package de.belnorio.android.calspred;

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
    public final HashMap<CellKey, String> cellInputs = new HashMap<>();
    /**
     * The results from previous evaluations per cell
     */
    public final HashMap<CellKey, String> cellResults = new HashMap<>();
    /**
     * Cached results of recent calculations
     */
    public final ConcurrentHashMap<CellKey, String> cellCache = new ConcurrentHashMap<>();

    /**
     * Contains any special format for a cell
     */
    public final HashMap<CellKey, String> cellFormats = new HashMap<>();
}
