/*
 * Tool for placing occupants by drawing a region. The user drags a box or clicks a polygon. The
 * callback converts the drawn node to an NMT model, intersects it with each occupiable room whose
 * bounds overlap it, and gives the dropper one model per room, built from the intersection faces.
 */
package merlin.mv.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import merlin.Intl;
import merlin.builders.AgentRegionDropper;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;
import merlin.mv.ModelView;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;

public class NewAgentRegionTool extends NewNavMeshRegionTool<AgentRegionDropper>
{
	public NewAgentRegionTool(ModelView view, MerlinData data)
	{
		super(view, data, Intl.intl("Occupant Region"), 
			Intl.intl("Click+drag to create an axis-aligned block region or single-click multiple points to create a polygonal region."), 
			Intl.intl("Release to create an axis-aligned block region."),
			Intl.intl("Continue left-clicking to add more points, or right-click to close the polygon and create the occupants."), 
			(dropper, node) ->
		{
			// Converted once before the loop and reused for every room.
			Model node2 = GeomUtil.toNmtModel(data, node, 0);
			// The read lock covers the locator query and all intersections, and try-with-resources
			// frees it even if one throws.
			try(MerlinData.ReadLock lock = data.lockRead())
			{
				// Only rooms whose bounds overlap the drawn node's bounding box are tested.
				Collection<IEgressOccupiable> rooms = data.geomLocation.getLocator().find(
					node.getBoundingBox(new AABox()), IEgressOccupiable.class, 0);
				
				List<Model> models = new ArrayList<>();
				for(IEgressOccupiable room : rooms)
				{
					GeomUtil.RoomObjectIsectInfo<Object> info = GeomUtil.isectRoomWithObjects(
						room.getModel().clone(), 
						Collections.singleton(node),
						node3 -> node2);
					// Rooms the region overlaps by bounds but not by geometry add no model.
					if(!info.isEmpty())
					{
						Model model = new Model();
						for(Face face : info.getFaces(node))
							model.addFace(face);
						models.add(model);
					}
				}
				
				// When no room intersects the region, the dropper is not called at all.
				if(!models.isEmpty())
					dropper.create(view.getMainPanel(), models);
			}
		});
	}
}
