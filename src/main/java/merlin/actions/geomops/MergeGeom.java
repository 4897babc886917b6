package merlin.actions.geomops;

import static merlin.Intl.intl;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Consumer;

import merlin.actions.ConvertToRoom;
import merlin.actions.ConvertToRoom.ConvertedRoom;
import merlin.actions.UIHook;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * An operation that merges touching {@link IEgressOccupiable EgressOccupiables} into rooms.
 */
public class MergeGeom extends ANewGeomBoolOp
{
	public static final UIHook UI_HOOK = new UIHook(new MergeGeom(),
			intl("&Merge Rooms,M,Merge Selected Rooms,Merge the selected, touching rooms together."));
	
	@Override
	protected String getOpName()
	{
		return intl("Merge");
	}
	
	@Override
	protected boolean removeContainedObjs()
	{
		return false;
	}
	
	@Override
	protected boolean performOp(Set<? extends IEgressOccupiable> selected, Collection<IEgressComp> newObjs, Collection<IEgressOccupiable> consumed, Consumer<EgressRoom> clean)
	{
		// Prepare the temporary set.
		Set<ConvertedRoom> tmpSet = new LinkedIdentityHashSet<>();
		for (IEgressOccupiable o : selected)
		{
			// Each selected object is converted to a room. Objects that cannot be converted (null)
			// are left out and never consumed.
			ConvertedRoom r = ConvertToRoom.convertToRoom(o, true, selected);
			if (r != null)
				tmpSet.add(r);
		}
		
		// Check for quick exit.
		if (tmpSet.size() <= 1)
			return false;
		
		boolean ret = false;
		
		// Merge touching rooms into groups.
		while (!tmpSet.isEmpty())
		{
			// Get the first object and remove it.
			ConvertedRoom biggestFinal = tmpSet.iterator().next();
			tmpSet.remove(biggestFinal);
			
			// Find all other objects that touch.
			Set<ConvertedRoom> convRooms = new LinkedIdentityHashSet<>();
			convRooms.add(biggestFinal);
			
			boolean touched = true;
			// Passes repeat until none adds anything. A room that missed the seed earlier may
			// touch it once another room has grown it. For example, with A–B–C in a chain visited
			// in the order C, B, C is absorbed only on the second pass.
			while (touched)
			{
				touched = false;
				for (Iterator<ConvertedRoom> it = tmpSet.iterator(); it.hasNext(); )
				{
					ConvertedRoom r = it.next();
					// If the seed cannot be modified, nothing merges into it and its group stays
					// at one room.
					if (biggestFinal.room.getModificationsAllowed() && biggestFinal.room.add(r.room))
					{
						touched = true;
						it.remove();
						convRooms.add(r);
					}
				}
			}
			
			// A group of one is left unchanged; its source is not consumed.
			if (convRooms.size() > 1)
			{
				ret = true;
				
				// Set the name and color, etc. from the original object that has the largest area.
				applyProps(biggestFinal.room, convRooms);
				
				// Add the new object.
				newObjs.add(biggestFinal.room);
				
				// Add rooms to be later cleaned.
				clean.accept(biggestFinal.room);
				
				// Consume the original objects, and add new objects.
				for (ConvertedRoom r : convRooms)
				{
					// Every source in the group is consumed, including the seed's. The converted
					// seed room becomes the new object, and the doors produced by each conversion
					// are added too.
					consumed.add(r.source);
					newObjs.addAll(r.doors);
				}
			}
		}
		
		return ret;
	}
	
	private static void applyProps(IEgressOccupiable dest, Collection<ConvertedRoom> rooms)
	{
		IEgressOccupiable source = getBaseGeom(rooms);
		
		// Get name right away since we have the base object.
		dest.setName(source.getName());
		
		// Copy the appearance from the base object.
		dest.setColor(source.getColor());
		dest.setOpacity(source.getOpacity());
		dest.setVisible(source.isVisible());
	}
	
	private static IEgressOccupiable getBaseGeom(Collection<ConvertedRoom> rooms)
	{
		IEgressOccupiable ret = null;
		
		// Starting at -MAX_VALUE lets any room, even one with zero area, replace the initial
		// value.
		double area = -Double.MAX_VALUE;
		for (ConvertedRoom r : rooms)
		{
			// Only rooms are considered for the largest area.
			if (!(r.source instanceof EgressRoom))
				continue;
			
			double a = ((EgressRoom)r.source).getArea().getValue(Geometry.AREA_UNIT);
			if (a > area)
			{
				area = a;
				ret = r.source;
			}
		}
		
		// If no source in the group is an EgressRoom, the first converted room's source is used.
		if (ret != null)
			return ret;
		else
			return rooms.iterator().next().source;
	}
}
