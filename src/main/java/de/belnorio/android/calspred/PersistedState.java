package de.belnorio.android.calspred;

import java.io.Serializable;
import java.util.HashMap;

/**
 * This class minimally persists the calculator state.
 * 
 */
public class PersistedState implements Serializable {
	public long startTime;
	public long endTime;
	/**
	 * Keys are CellKey (the sheet) or currency codes, both Serializable, so the map can be serialized
	 * with this object.
	 */
	public final HashMap<Object, Object> entries =
		new HashMap<> ();
}
