/*
 * Two kinds only: lengths and times.
 */
package results.api;

/**
 * Kinds of values whose display unit the host supplies through {@link ICallbacks#getUnit(UnitType)}.
 */
public enum UnitType {
	LENGTH,
	TIME
}
