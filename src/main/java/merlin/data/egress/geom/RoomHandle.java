/*
 * Lets the user drag the free end of a corridor onto a nearby room edge while the other end stays
 * fixed. The handle appears at the midpoint of the moving end. On each modify the fixed end's two
 * corners are turned into parameters on the fixed edge, and candidate edges near the pointer are
 * fetched from CorridorUtil.getPotentialEdgeLocs. The first candidate for which
 * CorridorUtil.findBoundaryCorr returns a four-point boundary becomes the new geometry. If edge2
 * is the fixed side, that result is reversed, and it is then oriented to the owner's direction.
 */
package merlin.data.egress.geom;

import java.util.Collection;

import javax.vecmath.Point3d;

import merlin.MerlinApp;
import merlin.builders.CorridorUtil;
import merlin.builders.CorridorUtil.EdgeLoc;
import merlin.data.MerlinData.ReadLock;
import merlin.data.egress.geom.EgressCorridor$CorridorGeom;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;

/**
 * Handle that allow node locations of corridors to be edited. Operations are
 * generally constrained to finding valid edges to connect to.
 */
public class RoomHandle implements IHandle {
   private EgressCorridor$CorridorGeom d_geom;
   private final boolean d_edge1Fixed;

   final EgressCorridor$CorridorGeom owner;

   public RoomHandle(final EgressCorridor$CorridorGeom owner, final EgressCorridor$CorridorGeom data, final boolean edge1Fixed) {
      this.owner = owner;
      d_geom = data;
      d_edge1Fixed = edge1Fixed;
   }

   @Override
   public boolean equals(final Object obj) {
      // Compares only which edge is fixed, not the geometry or owner.
      return (obj == this) || (obj instanceof RoomHandle && ((RoomHandle) obj).d_edge1Fixed == d_edge1Fixed);
   }

   @Override
   public IGeomNode getGeom() {
      return GeomNodeUtil.newNode(new Point(getLocation()));
   }

   /**
    * The handle marks the moving end: with edge1 fixed, corners 2 and 3 move, so their midpoint is
    * shown.
    */
   protected Point3d getLocation() {
      final Point3d[] pts = d_geom.getBoundary();
      if (d_edge1Fixed)
         return Util3D.getMidPoint(pts[2], pts[3]);
      else
         return Util3D.getMidPoint(pts[0], pts[1]);
   };

   @Override
   public ISnapConstraint getConstraint(final Point3d point) {
      // TODO could do better
      return null;
   }

   @Override
   public Pair<SnapMode, IIsectFilter> getPickFilter() {
      return new Pair<>(SnapMode.FILTERED_TWO_PASS,
            (IIsectFilter) new DefaultFilter(IEgressOccupiable.class, GeomType.FACE_EDGE));
   }

   @Override
   public void begin(final Point3d point, final ISnapConstraint constraint) {
      // start doesn't do much
   }

   @Override
   public Object modify(final Point3d point) throws ManipException {
      try (ReadLock readLock = MerlinApp.getApp().getData().lockRead()) {
         final Point3d[] pts = d_geom.getBoundary();
         final LineSeg baseEdge = d_edge1Fixed ? d_geom.edge1 : d_geom.edge2;
         // bI is 0 or 2, so (bI + 1) % 4 is 1 or 3 and picks the fixed end's second corner.
         final int bI = d_edge1Fixed ? 0 : 2;
         final Point3d baseP1 = pts[bI];
         final Point3d baseP2 = pts[(bI + 1) % 4];
         // These parameters keep the fixed end's corners exactly where they are on the base edge
         // during the rebuild.
         final double baseT1 = Inter3D.nearestTOnLineSeg(baseEdge.p1, baseEdge.p2, baseP1);
         final double baseT2 = Inter3D.nearestTOnLineSeg(baseEdge.p1, baseEdge.p2, baseP2);

         EgressCorridor$CorridorGeom bestGeom = null;
         final double maxAngle = CorridorUtil.DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);
         final Collection<EdgeLoc> edgeLocs = CorridorUtil.getPotentialEdgeLocs(MerlinApp.getApp().getData(), point,
               1e-6, maxAngle, 0);

         if (!edgeLocs.isEmpty()) {
            // The first candidate that yields a four-point boundary wins, so the collection's
            // order decides which edge is chosen.
            for (final EdgeLoc ed2Loc : edgeLocs) {
               // UI has fixed corridor width at all times
               final double width2 = EgressCorridor.getMaxWidth(d_geom.boundary);
               final EgressCorridor$CorridorGeom trial = CorridorUtil.findBoundaryCorr(null, baseEdge, baseT1, baseT2, ed2Loc.room,
                     ed2Loc.edge, d_geom.door1Width, d_geom.door2Width, width2, maxAngle, false);

               if (trial != null && trial.boundary.length == 4) {
                  bestGeom = trial;
                  break;
               }
            }
         }
         // If there are no candidates or none succeeds, d_geom is left unchanged and the step
         // fails.
         if (bestGeom == null) throw new ManipException();
         // reverse undoes the edge swap caused by building from edge2, and a null result is also
         // treated as failure.
         if (!d_edge1Fixed) {
            bestGeom = bestGeom.reverse();
            if (bestGeom == null) throw new ManipException();
         }
         d_geom = bestGeom.setDirection(owner.dirVec);
         return d_geom;

      }
   }

   @Override
   public Object end() {
      // Returns the last geometry that was accepted, or the original data if no step succeeded.
      return d_geom;
   }
}
