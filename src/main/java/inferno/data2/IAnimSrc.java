/*
 * Gives every animation source defaults that describe a source that never moves: no id, a zero
 * offset, the identity rotation and the identity matrix.
 */
package inferno.data2;

import javax.vecmath.Matrix4d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

/**
 * Marks the simulator objects whose state the visualization output animates (nodes and doors,
 * blockages, obscurations, attractors, cameras, appearance changes, animated geometry).
 * <p>
 * Sources moved by a rigid transform (nodes such as elevator cars) carry an animation id and
 * the transform; for the others the id is -1 (none) and the transform is the identity.
 */
public interface IAnimSrc {

	/** Id of the source in the transform animation, or -1 if it has none */
	default int getAnimationId() {
		return -1;
	}

	/**
	 * Sets the id of the source in the transform animation. Sources without a transform of
	 * their own keep none, so the id is not stored.
	 */
	default void setAnimationId(int id) {
		// With assertions enabled only negative ids are accepted; with assertions off, any id is
		// dropped silently.
		assert id < 0 : "only sources with a transform take an animation id";
	}

	/**
	 * Sets the transform: translation by offset, then rotation by rot. Sources without a
	 * transform of their own stay where they are, so only the identity is accepted.
	 */
	default void setAnimationXform(Vector3d offset, Quat4d rot) {
		// Only the offset is checked and rot is ignored; with assertions off, any offset is
		// dropped.
		assert offset.lengthSquared() == 0 : "only sources with a transform can be moved";
	}

	/** Translation of the source */
	default Vector3d getAnimOffset() {
		// A new vector on each call, so callers may change it freely.
		return new Vector3d();
	}

	/** Rotation of the source */
	default Quat4d getAnimRot() {
		return new Quat4d(0, 0, 0, 1);
	}

	/** The whole transform, translation followed by rotation */
	default Matrix4d getAnimXform() {
		Matrix4d m = new Matrix4d();
		// A new Matrix4d is all zeros, so setIdentity is needed to get the identity.
		m.setIdentity();
		return m;
	}
}
