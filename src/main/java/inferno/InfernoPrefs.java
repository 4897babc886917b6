/*
 * Holds, as shared constants, the typed system-property switches for optional simulator outputs;
 * TypedProps creates each one with its property name and a false default.
 */
package inferno;

import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * System preferences of the simulator. Each switches on an optional output; all are off unless
 * set in the system properties.
 */
public class InfernoPrefs {

	/** Write snapshots of the simulation state at the snapshot interval */
	public static final TypedProp<Boolean> INCLUDE_SNAPSHOT = TypedProps.newProp("inferno.includeSnapshot", false);
	/** Write the performance (timing per stage) output file */
	public static final TypedProp<Boolean> INCLUDE_POUT = TypedProps.newProp("inferno.includePout", false);
	/** Print startup and CPU times in the summary output */
	public static final TypedProp<Boolean> INCLUDE_TOUT = TypedProps.newProp("inferno.includeTout", false);

	/**
	 * Private, so the class serves only as a holder of the constants.
	 */
	private InfernoPrefs() {
	}
}
