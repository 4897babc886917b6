/*
 * Holds a turning clip's natural speed and top speed in radians per second, beside the fields
 * AAnimationClip keeps. It mirrors the movement clip, with the speeds in angular units. equals
 * adds both speeds to the base comparison, and clone resets them to what cloneValue of the
 * matching DisplayProp returns. JsonAnimationParser fills the speeds from "naturalSpeed" and
 * "maxSpeed", and JsonAnimationWriter writes them back under those keys in rad/s.
 */
package merlin.data.animation;

import java.util.Objects;

import merlin.Intl;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

public class PivotAnimationClip extends AAnimationClip
{
	///
	/// STATIC ///
	///
	
	private static final long serialVersionUID = 0x01;
	
	/**
	 * Editable property descriptors with default, label and help text; clone also goes through
	 * them to produce each speed value.
	 */
	public static final DisplayProp<UnitDouble> NATURAL_SPEED = DisplayProps.build(-1262855578, UnitDouble.class, new UnitDouble(0, SI.RADIAN.divide(SI.SECOND)), Intl.intl("Natural Speed"), Intl.intl("The natural turning speed of this animation.\n"
																						+ "When the occupant is turning at this speed, the animation will be played back at 1x speed.\n"
																						+ "If the occupant is turning at twice this speed, the animation will be played back at 2x speed, etc.")).attrToProp();
	public static final DisplayProp<UnitDouble> TOP_SPEED = DisplayProps.build(-325372069, UnitDouble.class, new UnitDouble(Double.POSITIVE_INFINITY, SI.RADIAN.divide(SI.SECOND)), Intl.intl("Top Speed"), Intl.intl("The maximum movement speed at which this clip will be used.")).attrToProp();
	
	///
	/// INSTANCE ///
	///
	
	private UnitDouble d_naturalSpeed = new UnitDouble(0, SI.RADIAN.divide(SI.SECOND));//the speed at which the clip was created
	
	private UnitDouble d_topSpeed = new UnitDouble(0, SI.RADIAN.divide(SI.SECOND));//the max speed up to which the clip should be used
	
	@Override
	public boolean equals(Object o)
	{
		if(o == this) return true;
		// Requiring the exact same class means a MoveAnimationClip with identical values is never
		// equal to a PivotAnimationClip, and neither is any subclass.
		if(o != null && o.getClass().equals(getClass()))
		{
			PivotAnimationClip mac = (PivotAnimationClip)o;
			return super.equals(mac)
					&& Objects.equals(d_naturalSpeed, mac.d_naturalSpeed)
					&& Objects.equals(d_topSpeed, mac.d_topSpeed);
		}
		return false;
	}
	
	@Override
	public PivotAnimationClip clone()
	{
		// super.clone() gives the base-class copy; the two speed fields are then reassigned from
		// cloneValue.
		PivotAnimationClip toReturn = (PivotAnimationClip)super.clone();
		toReturn.d_naturalSpeed = NATURAL_SPEED.cloneValue(d_naturalSpeed);
		toReturn.d_topSpeed = TOP_SPEED.cloneValue(d_topSpeed);
		return toReturn;
	}
	
	public UnitDouble getNaturalSpeed()
	{
		return d_naturalSpeed;
	}
	
	/**
	 * Stores the reference as given. The parser passes rad/s values, and the writer reads this
	 * back in rad/s.
	 */
	public void setNaturalSpeed(UnitDouble naturalSpeed)
	{
		d_naturalSpeed = naturalSpeed;
	}
	
	public UnitDouble getTopSpeed()
	{
		return d_topSpeed;
	}
	
	public void setTopSpeed(UnitDouble topSpeed)
	{
		d_topSpeed = topSpeed;
	}
}
