/*
 * Turns a serialized elevator with this field layout into a merlin.data.egress.elevators.Elevator
 * that keeps the stored elevator type. readObject restores the fields and then reads each egress
 * member's topology from the same stream. readResolve copies the settings across, takes the timing
 * model from one level's ITimingModel or falls back to DEF_MODEL, and passes each level's door
 * times and delay to the new object. LevelData.readObject fills in door times that are absent and
 * clears that level's timing model.
 */
package merlin.legacy.v0160.data.egress.elevators;

import common.data.ElevatorType;
import common.data.IElevatorTimingModel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.data.GeomComposite;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.elevators.ElevatorRoom;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public class Elevator extends GeomComposite<ElevatorRoom> implements Serializable
{
    static final long serialVersionUID = 2273482934324398172L;
    // Mapping from rooms to room level data
    private Map<ElevatorRoom,LevelData> d_roomLevelData;
    private ElevatorRoom d_dischargeRoom;
    private List<ElevatorRoom> d_levelPriority;
    private UnitDouble d_openDelay; // Door timings for analysis
    private UnitDouble d_closeDelay; // Door timings for analysis
    private UnitDouble d_nominalLoad;
    private boolean d_doubleDeck;
    private UnitDouble d_callDistance;
    private ElevatorRoom d_initRoom;
    private ElevatorType d_type;
    
    private Elevator(final String name)
    {
	super(name);
    }
    
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException
    {
	// EVAC is set before defaultReadObject. A stream that carries a type overwrites it, and one
	// without a type leaves EVAC in place.
	d_type = ElevatorType.EVAC;
	in.defaultReadObject();
	
	// The topology data follows the default fields in the stream, so it must be read after
	// defaultReadObject and in the order getDeepMembers returns the members.
	final Collection<IEgressObj> groups = getDeepMembers(IEgressObj.class);
	for (final IEgressObj group : groups)
	    group.readTopology(in); // deserialize the topology graphs
    }
    
    /**
     * Serialization hands callers the returned elevator in place of this object.
     */
    private Object readResolve() throws ObjectStreamException
    {
	final merlin.data.egress.elevators.Elevator newElev = new merlin.data.egress.elevators.Elevator(getName(), d_type);
	newElev.addAll(getMembers());
	newElev.setCallDistance(d_callDistance);
	newElev.setDischargeRoom(d_dischargeRoom);
	newElev.setDoubleDeck(d_doubleDeck);
	newElev.setLevelPriority(d_levelPriority);
	newElev.setDoorDelays(d_openDelay, d_closeDelay);
	newElev.setInitRoom(d_initRoom);
	newElev.setNominalLoad(d_nominalLoad);
	newElev.setResultsId(getResultsId());
	newElev.setVisible(isVisible());
	// The whole elevator takes the timing model of the first level only. With no levels, or no
	// timing model on the first level, DEF_MODEL is used.
	newElev.setTimingModel(d_roomLevelData.isEmpty() || d_roomLevelData.values().iterator().next().timingModel == null ?
		IElevatorTimingModel.DEF_MODEL : d_roomLevelData.values().iterator().next().timingModel.fromLegacy());
	// pass down level data
	final Map<ElevatorRoom,LevelData> roomLevelData = d_roomLevelData;
	// Only the open, close and delay times go into each level. Pickup, discharge and the per-level
	// timing models are not passed on.
	for (final ElevatorRoom room : roomLevelData.keySet())
	{
	    final LevelData levelData = roomLevelData.get(room);
	    newElev.setLevelData(room, new merlin.data.egress.elevators.Elevator.LevelData(levelData.openTime, levelData.closeTime, levelData.delay));
	}
	return newElev;
    }
    
    public static class LevelData implements Serializable
    {
	static final long serialVersionUID = 525324190123487L;
	/**
	 * The fields are final, so readObject can change them only through theUtil.assignFinalField.
	 */
	public final UnitDouble openTime, closeTime, pickupTime, dischargeTime, delay;
	public final ITimingModel timingModel;
	
	public LevelData(final UnitDouble openTime, final UnitDouble closeTime, final UnitDouble pickupTime,
		final UnitDouble dischargeTime, final UnitDouble delay, final ITimingModel timingModel)
	{
	    this.openTime = openTime;
	    this.closeTime = closeTime;
	    this.pickupTime = pickupTime;
	    this.dischargeTime = dischargeTime;
	    this.delay = delay;
	    this.timingModel = timingModel;
	}
	
	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException
	{
	    in.defaultReadObject();
	    // A missing openTime sets both door times to 3.5 s and subtracts their 7 s sum from pickup
	    // and discharge, with a floor of zero: discharge 9 s becomes 2 s. The timing model is set
	    // to null, so if this is the first level the elevator gets DEF_MODEL. If an assignment
	    // throws, the trace is printed and the fields keep the values set so far.
	    if (openTime == null)
		try
		{
		    theUtil.assignFinalField(this, LevelData.class, "openTime", new UnitDouble(3.5, SI.SECOND));
		    theUtil.assignFinalField(this, LevelData.class, "closeTime", new UnitDouble(3.5, SI.SECOND));
		    final UnitDouble combinedTime = this.openTime.add(this.closeTime);
		    final UnitDouble newPickupTime =
			    combinedTime.compareTo(pickupTime) <= 0 ? pickupTime.sub(combinedTime) : new UnitDouble(0.0, SI.SECOND);
		    final UnitDouble newDischargeTime =
			    combinedTime.compareTo(dischargeTime) <= 0 ? dischargeTime.sub(combinedTime) : new UnitDouble(0.0, SI.SECOND);
		    theUtil.assignFinalField(this, LevelData.class, "pickupTime", newPickupTime);
		    theUtil.assignFinalField(this, LevelData.class, "dischargeTime", newDischargeTime);
		    theUtil.assignFinalField(this, LevelData.class, "timingModel", null);
		} catch (final Exception e)
		{
		    e.printStackTrace();
		}
	}
    }
}
