/*
 * Converts an occupiable egress object into an EgressRoom together with the doors that should stay
 * attached to it. An existing room passes through with an empty door list, and it is cloned when
 * usePatch is set. Any other object gets a cloned model with its free boundary edges tagged as
 * group 1, and keeps its name, colour, opacity and visibility. A door is kept if it is an exit or
 * reaches a component outside the inBulk set, so a bulk conversion drops doors that join only
 * objects being converted together.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.util.LinkedIdentityHashSet;

public class ConvertToRoom 
{
	@SneakyThrows
	public static ConvertedRoom convertToRoom(IEgressOccupiable iegrGeom, boolean usePatch, Set<? extends IEgressOccupiable> inBulk)
	{
		EgressRoom newRoom;
		
		// Copy the room if required
		if (iegrGeom instanceof EgressRoom)
		{
			newRoom = usePatch ? (EgressRoom)iegrGeom.clone() : (EgressRoom)iegrGeom;
			return new ConvertedRoom(iegrGeom, newRoom, Collections.EMPTY_LIST);
		}				
		
		Model newModel = getModel(iegrGeom);
		// A model without faces cannot form a room, so callers must handle a null result.
		if (newModel == null || newModel.getFaces().isEmpty()) return null;
		
		newRoom = new EgressRoom(iegrGeom.getName(), newModel);

		// Set properties
		newRoom.setColor(iegrGeom.getColor());
		newRoom.setOpacity(iegrGeom.getOpacity());
		newRoom.setVisible(iegrGeom.isVisible());
		
		List<IEgressConnector> allowedDoors = new ArrayList<>();		
		
		// Because the set compares by identity, a connector reported twice is considered only
		// once.
		Set<IEgressConnector> connections = new LinkedIdentityHashSet(2);
		iegrGeom.getConnectors(connections);
		
		for (IEgressConnector oldConn : connections)
		{				
			if (includeDoor(oldConn, inBulk))
				allowedDoors.add(oldConn);				
		}
		
		return new ConvertedRoom(iegrGeom, newRoom, allowedDoors);
	}	

	private static Model getModel(IEgressOccupiable iegrGeom) 
	{
		Model fromModel = iegrGeom.getModel();
		
		// The model is cloned so that tagging does not change the source's edges. An edge is
		// tagged when it is not already in group 1, touches exactly one face and is not an
		// internal edge of that face. On a single rectangular floor, all four border edges are
		// tagged, while an edge shared by two faces is skipped.
		Model newModel = fromModel.clone();		
		// Free edge group
		final int[] groups = new int[] {1};
		
		// Add free edge groupings. Don't add internal edges of faces		
		for (Face face : newModel.getFaces())
			for (FaceLoop fl : face.edgeLoops)
				for (EdgeUse eu : fl.edges)
					if (!eu.edge.partOfGroup(1) && eu.edge.faces.size() == 1 &&
								!face.getInternalEdges().contains(eu.edge))
						eu.edge.groups = groups;
		
		return newModel;
	}

	/**
	 * Returns true if the door is an exit or connects to a component
	 * outside the given set.
	 */
	private static boolean includeDoor(IEgressConnector door, Set<? extends IEgressOccupiable> disallowedComps)
	{
		// A door between A and B, both in the set, is dropped. A door from A to an outside C, or
		// any exit, is kept.
		if (door.isExit()) return true;
		
		for (IEgressOccupiable connector : door.getConnectedComps())
			if (!disallowedComps.contains(connector))
				return true;
			
		return false;
	}

	public static class ConvertedRoom 
	{
		public final IEgressOccupiable source;
		public final EgressRoom room;
		public final List<IEgressConnector> doors;
		
		public ConvertedRoom(IEgressOccupiable source, EgressRoom room, List<IEgressConnector> doors)
		{
			this.source = source;
			this.room = room;
			this.doors = doors;
		}

	}
}
