/*
 * Exposes the opacity through one read-only float getter.
 */
package merlin.data;

/**
 * An opacity value, from 0 (transparent) to 1 (opaque).
 */
public interface IOpacity {

	float getValue();
}
