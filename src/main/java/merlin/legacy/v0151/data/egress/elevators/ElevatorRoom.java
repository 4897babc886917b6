/*
 * Reads an older elevator room from a serialized stream and, through readResolve, swaps it for the
 * current ElevatorRoom built from its name, geometry and doors. readObject runs before
 * readResolve, so the door list handed over is never null.
 */
package merlin.legacy.v0151.data.egress.elevators;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.legacy.v0151.data.egress.geom.EgressRoom;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.units.UnitDouble;

/**
 * Legacy form of the elevator room, kept for deserialization.
 */
public class ElevatorRoom extends EgressRoom implements IEgressOccupiable
{
static final long serialVersionUID = 723492347132409l;

private List<ElevatorDoor> d_doors;

// d_doors may be missing from the stream
private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException 
{
	in.defaultReadObject();
	// A stream that lacks this field leaves it null; an empty list keeps the constructor in
	// readResolve from receiving null.
	if(d_doors == null)
		d_doors = Collections.emptyList();
}


private Object readResolve() throws ObjectStreamException
{
	merlin.data.egress.elevators.ElevatorRoom r = new merlin.data.egress.elevators.ElevatorRoom(
		getName(),
		d_geometry,
		d_doors
	);
	
	// Passes the new room to the inherited initData before it replaces this object in the stream.
	initData(r);
	
	return r;
}

/**
 * These interface methods only return null or false or do nothing; the usable room is the one
 * returned by readResolve.
 */
@Override public UnitDouble getArea()
	{ return null; }
@Override public Occupancy getOccupancy()
	{ return null; }
@Override public boolean isWalkable(Point3d p)
	{ return false; }
@Override public boolean getOccupantsAllowed()
	{ return false; }
@Override public Set<EgressAgent> getOccupants()
	{ return null; }
@Override public Set<GotoWaypoint> getWaypoints()
	{ return null; }
@Override public IOccCount getCapacity()
	{ return null; }
@Override public void setCapacity(IOccCount c)
	{ }
@Override public boolean getCapacityEnabled()
	{return false; }
@Override public void setCapacityEnabled(boolean c)
	{ }
@Override public Model getModel()
	{ return null; }
@Override public boolean isModelCached()
	{ return  false;}
@Override public Set<String> getOccTags()
	{ return null; }
}
