/*
 * Lets the user drag one corner of a four-point corridor boundary along the line of the edge that
 * corner lies on, rebuilding the corridor as it moves. The two flags choose the corner: edge1 with
 * point1 is boundary[0], edge1 alone is boundary[1], and without edge1 it is boundary[2] or
 * boundary[3]. On each modify the pointer is projected onto that edge's line, and a segment of the
 * current width is measured from the projected point. The corridor is then rebuilt against the
 * opposite edge with CorridorUtil.findBoundaryCorr and stored, oriented to the owner's direction.
 * end returns the last stored geometry.
 */
package merlin.data.egress.geom;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.builders.CorridorUtil;
import merlin.data.MerlinData.ReadLock;
import merlin.data.egress.geom.EgressCorridor$CorridorGeom;
import merlin.geom.Geometry;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.ICurve.Orient;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.LineConstraint;
import thunderheadeng.util.Pair;

/**
 * Handle that allow node locations of corridors to be edited. Operations are
 * generally constrained to finding valid edges to connect to.
 */
public class EdgeLocHandle implements IHandle {
   /**
    * Starts as the passed-in data and is replaced only by a successful modify, so a failed step
    * leaves the previous shape in place.
    */
   private EgressCorridor$CorridorGeom d_geom;
   private final boolean d_edge1;
   private final boolean d_point1;

   /**
    * Only its dirVec is read, to orient every rebuilt geometry.
    */
   final EgressCorridor$CorridorGeom owner;

   public EdgeLocHandle(final EgressCorridor$CorridorGeom owner, final EgressCorridor$CorridorGeom data,
         final boolean edge1, final boolean point1) {
      this.owner = owner;
      d_geom = data;
      d_edge1 = edge1;
      d_point1 = point1;
   }

   @Override
   public boolean equals(final Object obj) {
      // Compares only the corner flags, so handles on the same corner of different corridors are
      // equal.
      return (obj == this) || (obj instanceof EdgeLocHandle
            && ((EdgeLocHandle) obj).d_edge1 == d_edge1 && (((EdgeLocHandle) obj).d_point1 == d_point1));
   }

   @Override
   public IGeomNode getGeom() {
      return GeomNodeUtil.newNode(new Point(getLocation()));
   }

   protected Point3d getLocation() {
      final Point3d[] pts = d_geom.getBoundary();
      if (d_edge1)
         return d_point1 ? pts[0] : pts[1];
      else
         return d_point1 ? pts[2] : pts[3];
   };

   @Override
   public ISnapConstraint getConstraint(final Point3d point) {
      // The drag is limited to the infinite line through the edge's start point along its tangent,
      // matching the projection done in modify.
      if (d_edge1)
         return new LineConstraint(d_geom.edge1.p1, d_geom.edge1.getTangent(0.0, Orient.POSITIVE, true));
      else
         return new LineConstraint(d_geom.edge2.p1, d_geom.edge2.getTangent(0.0, Orient.POSITIVE, true));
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
      // The model read lock is held for the whole rebuild, and try-with-resources releases it even
      // when ManipException is thrown.
      try (ReadLock readLock = MerlinApp.getApp().getData().lockRead()) {
         LineSeg baseEdge = d_geom.edge1;
         LineSeg otherEdge = d_geom.edge2;
         double baseWidth = d_geom.boundary[0].distance(d_geom.boundary[1]);
         double otherWidth = d_geom.boundary[2].distance(d_geom.boundary[3]);
         // Swaps edges and widths so that the rest of the method always treats the edge holding
         // the dragged corner as the base edge.
         if (!d_edge1) {
            final LineSeg tmp = baseEdge;
            baseEdge = otherEdge;
            otherEdge = tmp;
            final double tmpW = baseWidth;
            baseWidth = otherWidth;
            otherWidth = tmpW;
         }
         final Point3d baseALoc = Inter3D.nearestPointOnLine(baseEdge.p1,
               baseEdge.getTangent(0.0, Orient.POSITIVE, false), point);
         final Vector3d tangent = baseEdge.getTangent(0.0, Orient.POSITIVE, false);

         final double baseT = Util3D.tOnLine(baseEdge.p1, tangent, baseALoc);
         // Converts the width into edge-parameter units. For example, a width of 2 on an edge of
         // length 10 gives 0.2.
         final double baseTWidth = baseWidth / baseEdge.length();
         // A point1 corner extends toward lower parameters. With baseT 0.5 and width 0.2, point1
         // requests 0.5 to 0.3; the other corner requests 0.5 to 0.7.
         final double mult = d_point1 ? -1.0 : 1.0;
         final double[] baseTs = Geometry.getEdgeSegment(baseEdge, baseT, baseT + mult * baseTWidth, 0.0, 1.0, 0.0,
               true);
         // A null result means no usable segment at this position, so the step is rejected.
         if (baseTs == null) throw new ManipException();
         // The opposite edge and both door widths come unchanged from the current geometry, so
         // only the base segment's position changes.
         EgressCorridor$CorridorGeom newGeom = CorridorUtil.findBoundaryCorr(null, baseEdge, baseTs[0], baseTs[1],
               null, otherEdge, d_geom.door1Width, d_geom.door2Width, baseWidth, otherWidth,
               Double.MAX_VALUE, true);
         // getLocation indexes corners 0 to 3, so any other boundary size is refused.
         if (newGeom == null || newGeom.boundary.length != 4) throw new ManipException();
         // When edge2 was used as the base, the result has its edges swapped, and reverse restores
         // the edge1/edge2 order.
         if (!d_edge1) {
            newGeom = newGeom.reverse();
            if (newGeom == null) throw new ManipException();
         }
         d_geom = newGeom.setDirection(owner.dirVec);
         return d_geom;

      }
   }

   @Override
   public Object end() {
      // If every modify failed, this is still the geometry given to the constructor.
      return d_geom;
   }
}
