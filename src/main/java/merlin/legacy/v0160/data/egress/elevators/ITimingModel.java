/*
 * Serializable timing models, each of which turns itself into the matching IElevatorTimingModel
 * through fromLegacy. AccelModel passes on its acceleration and top speed, VelModel its speed, and
 * LegacyModel its distance-to-time map as a DistModel. The door times held in AModel are not
 * passed on by either subclass.
 */
package merlin.legacy.v0160.data.egress.elevators;

import common.data.IElevatorTimingModel;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

public interface ITimingModel
{
    IElevatorTimingModel fromLegacy();
    
    abstract class AModel implements Serializable, ITimingModel
    {
	static final long serialVersionUID = 1L;
	
	public double openDoorTime;
	public double closeDoorTime;
    }
    
    class AccelModel extends AModel implements Serializable, ITimingModel
    {
	static final long serialVersionUID = 2L;
	
	public double accel, maxVel;
	
	@Override
	public IElevatorTimingModel fromLegacy()
	{
	    return new IElevatorTimingModel.AccelModel(accel, maxVel);
	}
    }
    
    class LegacyModel implements Serializable, ITimingModel
    {
	static final long serialVersionUID = 4L;
	
	public Map<Double,Double> timeMap;
	public double defaultVel;
	
	@Override
	public IElevatorTimingModel fromLegacy()
	{
	    // A zero defaultVel is replaced by the speed at the largest distance key: {10: 5, 30: 12}
	    // gives 30 / 12 = 2.5. An empty timeMap makes Collections.max throw
	    // NoSuchElementException.
	    double maxVel = defaultVel;
	    if (maxVel == 0)
	    {
		final double maxDist = Collections.max(timeMap.keySet());
		maxVel = maxDist / timeMap.get(maxDist);
	    }
	    return new IElevatorTimingModel.DistModel(timeMap, maxVel);
	}
    }
    
    class VelModel extends AModel implements Serializable, ITimingModel
    {
	static final long serialVersionUID = 3L;
	
	public double vel;
	
	@Override
	public IElevatorTimingModel fromLegacy()
	{
	    return new IElevatorTimingModel.VelModel(vel);
	}
    }
}
