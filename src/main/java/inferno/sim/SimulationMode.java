/*
 * Selects one of two movement models for occupants.
 */
package inferno.sim;

/**
 * How occupants move: by reactive steering, or by the SFPE flow model (no collisions between
 * occupants; door flow rates limit movement).
 */
public enum SimulationMode {
	STEERING,
	SFPE;
}
