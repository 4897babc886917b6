/*
 * Lets the user place one agent: moving the mouse keeps the agent on a room under the cursor, a
 * left drag turns it to face the drag point, and a left release creates it. The nested Func
 * receives mouse events and calls updateLocation or updateOrentation, which write into the shared
 * AgentDropper while it is paused. Outside a left drag, snapping runs through Constraint, which
 * replaces each candidate point with the room point that findRoom returns, under a read lock on
 * the model data. A right release cancels and resets the dropper.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.builders.AgentDropper;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.mv.ModelView;
import merlin.util.MerlinUtil;

import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.CachedFunction;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class NewAgentTool extends MerlinTool<AgentDropper>
{

//
//   Members:
//

   final MerlinData  d_md;



//
//   Constructor:
//

   public NewAgentTool(ModelView p)
   {
      super(p, new Func());

      d_md = p.getData();

      // Two-pass filtered snapping with the default filter; outside a left drag,
      // Func.getSnapConstraint adds a Constraint on top of this.
      setSnapInfo(SnapMode.FILTERED_TWO_PASS, new DefaultFilter());
   }



   /**
    * Update the properties builder with the current agent orientation.
    */
   final void updateOrentation()
   {
      props().pause();
      // get agent location
      UnitPoint3D p = props().getLocation();
      // The agent faces from its current location toward the final drag snap, or toward the
      // reference snap when no final snap exists.
      Point3d     m = getP1().getFinalSnapLocation();
      if (m == null) m = getP1().referenceSnap;

      UnitDouble o = GeomUtil.getOccOrient(p.getPoint3dValue(Geometry.LENGTH_UNIT), m);
      props().setOrientation(o);

      props().resume();
   }

   final void updateLocation()
   {
      props().pause();

      Runnable updMove = () ->
      {
         IsectInfo r = getP1().getFinalSnap();

         // A room hit comes from Constraint, whose hits carry findRoom's room as their object;
         // with no hit, the room is set to null and the location follows the cursor's reference
         // snap.
         if ((r != null) && (r.obj instanceof IEgressOccupiable))
            ((AgentDropper)props()).setLocation((IEgressOccupiable)r.obj, new UnitPoint3D(r.isectPoint, Geometry.LENGTH_UNIT));
         else
         {
            // no room under mouse
            assert (r == null) : "result should be null or have an IEgressOccupiable as the object";

            ((AgentDropper)props()).setLocation(null, new UnitPoint3D(getP1().referenceSnap, Geometry.LENGTH_UNIT));
         }

      };


      updMove.run();
      props().resume();

   }



//
//   Tool implementation:
//

   public boolean cancel()
   {
      // The dropper is reset after cancelling so the next placement starts without stale values.
      boolean c = super.cancel();
      props().reset();
      return c;
   }

   public void activate()
   {
      super.activate();
      // always reset so we don't get leftover info
      props().reset();
   }



/**
 * To ensure that an agent is placed properly, it is considered to exist as a
 * degenerate IEgressOccupiable, and is only allowed to snap to rooms.
 */
public static class Constraint implements ISnapConstraint
{

//
//   Constructor:

   final NewAgentTool   tool;

   /**
    * Func.getSnapConstraint creates a new Constraint on each call.
    */
   public Constraint(NewAgentTool t)
   {
      tool  = t;
   }



   
   /**
    * Ray snaps are not adjusted by this constraint and return null.
    */
   @Override
   public Pair<Point3d, Collection<IsectInfo>> snapRay(Runnable cancelCheck,
      Point3d testOrigin, Vector3d direction
   ) { return null; }

   @Override
   public Collection<IsectInfo> snapPoint(Runnable cancelCheck, Point3d locIns)
   {
      // The read lock is held for the room search and released by try-with-resources, even if
      // findRoom throws.
      try (MerlinData.ReadLock dl = tool.d_md.lockRead())
      {
         // findRoom gets an unbounded search distance; v1 is the room and v2 the point in it, and
         // a null result means no snap.
         Pair<? extends IEgressOccupiable, UnitPoint3D> s = ((AgentDropper)tool.props())
            .findRoom(MerlinUtil.getUPoint3D(locIns), Double.POSITIVE_INFINITY);

         if (s == null) return null;
         else
         {
            Point3d p3d = s.v2.getPoint3dValue(Geometry.LENGTH_UNIT);
            return Collections.singleton(
               new IsectInfo(GeomType.FACE, s.v1, p3d));
         }
      }
   }

   @Override
   public Collection<IsectInfo> snapPoint(Runnable cancelCheck,
      Collection<IsectInfo> locOuts, Vector3d direction
   ) {
      try (MerlinData.ReadLock dl = tool.d_md.lockRead())
      {
         AgentDropper mats = tool.props();
         // Each candidate hit is mapped to a FACE hit on the room found for its point; cancelCheck
         // runs before each lookup so the caller can abort between candidates.
         CachedFunction<IsectInfo, IsectInfo> f = new CachedFunction<>((IsectInfo r) ->
         {
            cancelCheck.run();

            Pair<? extends IEgressOccupiable, UnitPoint3D> s = mats
                  .findRoom(MerlinUtil.getUPoint3D(r.isectPoint), Double.POSITIVE_INFINITY);

            if (s == null) return null;
            else
            {
               Point3d p3d = s.v2.getPoint3dValue(Geometry.LENGTH_UNIT);

               return new IsectInfo(GeomType.FACE, s.v1, p3d);
            }
         });

         // Candidates with no room map to null and are dropped; for example, three hits of which
         // one finds no room give two results.
         return theUtil.filter(theUtil.map(locOuts, f), (IsectInfo r) -> (r != null));
      }
   }

   /**
    * The room search does not depend on the transform, so the same constraint is returned.
    */
   public ISnapConstraint transform(Matrix4d xform) { return this; }


}



public static class Func extends AToolFunction<NewAgentTool>
{

//
//   Constructor:

   protected Func() { }



   @Override
   public Cursor getCursor(NewAgentTool tool) { return null; }

   @Override
   public void mousePressed(NewAgentTool tool, MouseEvent e)
   {
      if (e.getButton() != MouseEvent.BUTTON1) return;

      tool.updateLocation();


   }

   @Override
   public void mouseDragged(NewAgentTool tool, MouseEvent e)
   {
      // Orientation changes only once a left drag passes the zero tolerance, so a plain click
      // keeps the current orientation.
      if (!(tool.isDragging(MouseEvent.BUTTON1) && tool.dragAboveTolerance(0))) return;


      tool.updateOrentation();

   }

   @Override
   public void mouseReleased(NewAgentTool tool, MouseEvent e)
   {
      // A right release abandons the placement; cancel also resets the dropper.
      if (e.getButton() == MouseEvent.BUTTON3 )
      {
         tool.cancel();
         return;
      }

      if (e.getButton() != MouseEvent.BUTTON1) return;

      // The agent is created from the dropper's current location and orientation, and then the
      // tool finishes.
      tool.props().createAndAddAgent(e.getComponent());

      tool.finish();


   }

   @Override
   public void mouseMoved(NewAgentTool tool, MouseEvent e)
   {
      tool.updateLocation();
   }

   @Override
   public ISnapConstraint getSnapConstraint(NewAgentTool tool)
   {
      ISnapConstraint c;

      // During a left drag the drag point is unconstrained because it only sets the facing;
      // otherwise snaps are limited to rooms.
      if (tool.isDragging(MouseEvent.BUTTON1)) c = null;
      else c = new Constraint(Objects.requireNonNull(tool));

      return c;
   }
}
}
