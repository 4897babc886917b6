package merlin.data.animation;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * AnimationTransform is an immutable object that retains scale, rotation and translation values
 * together to represent a 3D transformation.
 */
public class AnimationTransform implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private final UnitDouble d_scale; // scale factor (no units)
	private final UnitDouble d_rotation; // rotation angle
	private final Vector3d d_rotAxis; // axis to rotate about (no units)
	private final UnitPoint3D d_translation;
	
	/**
	 * Default constructor with identity transformation.
	 */
	public AnimationTransform() {
		d_scale = new UnitDouble(1.0, Unit.ONE);
		d_rotation = new UnitDouble(0, SI.RADIAN);
		// The identity is scale 1 with no units, 0 rad about +Z, and no translation in meters.
		d_rotAxis = new Vector3d(0,0,1);
		d_translation = new UnitPoint3D(0, 0, 0, SI.METER);
	}
	
	/**
	 * Constructs an animation transformation from given component values.
	 */
	public AnimationTransform(UnitDouble scale, UnitDouble rotation, Vector3d axis, UnitPoint3D translate) {
		// The arguments are stored without copying.
		d_scale = scale;
		d_rotation = rotation;
		d_rotAxis = axis;
		d_translation = translate;
	}
	
	/**
	 * Copy constructor; the component values are shared.
	 */
	public AnimationTransform(AnimationTransform other) {
		d_translation = other.d_translation;
		d_rotation = other.d_rotation;
		// The axis is a mutable Vector3d shared with other, so changing it through getRotationAxis
		// affects both transforms.
		d_rotAxis = other.d_rotAxis;
		d_scale = other.d_scale;
	}

	public UnitDouble getScale() {
		return d_scale;
	}

	public UnitDouble getRotation() {
		return d_rotation;
	}

	public Vector3d getRotationAxis() {
		return d_rotAxis;
	}

	public UnitPoint3D getTranslation() {
		return d_translation;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		// An exact class match is required, so a subclass instance never equals a base instance.
		if (o == null || !o.getClass().equals(getClass())) 
			return false;
		
		AnimationTransform other = (AnimationTransform) o;
		return this.d_scale.equals(other.d_scale) &&
			this.d_rotation.equals(other.d_rotation) &&
			this.d_rotAxis.equals(other.d_rotAxis) &&
			this.d_translation.equals(other.d_translation);
	}
}
