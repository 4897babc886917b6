/*
 * Holds a movement clip's natural speed and top speed in metres per second, on top of the fields
 * AAnimationClip keeps. equals adds both speeds to the base comparison, and clone resets them to
 * what cloneValue of the matching DisplayProp returns. JsonAnimationParser fills the speeds from
 * "naturalSpeed" and "maxSpeed", and JsonAnimationWriter writes them back under those keys.
 */
package merlin.data.animation;

import java.util.Objects;

import merlin.Intl;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

public class MoveAnimationClip extends AAnimationClip
{
	///
	/// STATIC ///
	///
	
	private static final long serialVersionUID = 0x01;
	
	/**
	 * Editable property descriptors with default, label and help text; clone also goes through
	 * them to produce each speed value.
	 */
	public static final DisplayProp<UnitDouble> NATURAL_SPEED = DisplayProps.build(-1880550362, UnitDouble.class, new UnitDouble(0, SI.METER.divide(SI.SECOND)), Intl.intl("Natural Speed"), Intl.intl("The natural movement speed of this animation.\n"
																				+ "When the occupant is moving at this speed, the animation will be played back at 1x speed.\n"
																				+ "If the occupant is moving at twice this speed, the animation will be played back at 2x speed, etc.")).attrToProp();
	public static final DisplayProp<UnitDouble> TOP_SPEED = DisplayProps.build(-1112093708, UnitDouble.class, new UnitDouble(Double.POSITIVE_INFINITY, SI.METER.divide(SI.SECOND)), Intl.intl("Top Speed"), Intl.intl("The maximum movement speed at which this animation will be used.")).attrToProp();
	
	///
	/// INSTANCE ///
	///
	
	private UnitDouble d_naturalSpeed = new UnitDouble(0, SI.METER.divide(SI.SECOND));//the speed at which the clip was created
	
	private UnitDouble d_topSpeed = new UnitDouble(0, SI.METER.divide(SI.SECOND));//the max speed up to which the clip should be used
	
	@Override
	public boolean equals(Object o)
	{
		if(o == this) return true;
		// Requiring the exact same class means a PivotAnimationClip with identical values is never
		// equal to a MoveAnimationClip, and neither is any subclass.
		if(o != null && o.getClass().equals(getClass()))
		{
			MoveAnimationClip mac = (MoveAnimationClip)o;
			return super.equals(mac)
					&& Objects.equals(d_naturalSpeed, mac.d_naturalSpeed)
					&& Objects.equals(d_topSpeed, mac.d_topSpeed);
		}
		return false;
	}
	
	@Override
	public MoveAnimationClip clone()
	{
		// super.clone() gives the base-class copy; the two speed fields are then reassigned from
		// cloneValue.
		MoveAnimationClip toReturn = (MoveAnimationClip)super.clone();
		toReturn.d_naturalSpeed = NATURAL_SPEED.cloneValue(d_naturalSpeed);
		toReturn.d_topSpeed = TOP_SPEED.cloneValue(d_topSpeed);
		return toReturn;
	}
	
	public UnitDouble getNaturalSpeed()
	{
		return d_naturalSpeed;
	}
	
	/**
	 * Stores the reference as given. The parser passes m/s values, and the writer reads this back
	 * in m/s.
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
