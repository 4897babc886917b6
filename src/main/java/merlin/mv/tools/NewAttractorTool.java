/*
 * Places an attractor in two steps through RoomLocFunc. The first pick sets its room and location.
 * The second point is snapped to the plane through that location with the room's normal, and its
 * distance from the location becomes the influence radius. At the finishing click the builder
 * creates the attractor only if it is valid. The tool ends once the builder reports COMPLETED.
 */
package merlin.mv.tools;

import java.awt.Component;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.builders.AttractorBuilder;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.geom.Geometry;
import merlin.mv.ModelView;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.units.UnitDouble;

public class NewAttractorTool extends MerlinTool<AttractorBuilder>
{

   public NewAttractorTool(ModelView p)
   {
      super(p, new RoomLocFunc<>(
         // pick location
         (MerlinTool<AttractorBuilder> tool, IEgressOccupiable o, Vector3d ph, Point3d loc) ->
            tool.props().setLocation(o, ph, loc),
         // second click plane constraint
         (MerlinTool<AttractorBuilder> tool) ->
         {
            Point3d loc = tool.props().get(Attractor.LOCATION);
            Vector3d phi= tool.props().get(Attractor.ROOM_NORMAL);

            return new Plane3d(phi, loc);
         },
         // second click location
         (MerlinTool<AttractorBuilder> tool, Point3d loc) ->
         {
             Point3d loc_= tool.props().get(Attractor.LOCATION);
             // For a location at (0,0,0) and a second point at (3,4,0), the radius is 5 in the
             // length unit.
             double r = loc_.distance(loc);
             tool.props().set(Attractor.INFLUENCE_RADIUS, new UnitDouble(r, Geometry.LENGTH_UNIT));
         },
         // click finish
         (MerlinTool<AttractorBuilder> tool, Component c) ->
         {
            if (tool.props().isValid()) tool.props().create(c);
         }));

      clearSnapInfo();
   }

   @Override
   protected void propsChanged(AttractorBuilder prop, Object what)
   {
      if (props().aPropChanged(AttractorBuilder.COMPLETED))
      {
         finish();
         return;
      }
   }
}
