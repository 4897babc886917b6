/*
 * Converts picks into room face intersections and projects a straight segment between two points
 * onto room surfaces. project tries p0 to p1 and, if that fails, p1 to p0. Each attempt is a
 * depth-first search: findProjections locates the rooms around the current point and the model
 * faces containing it, then walks across each face to the nearest bounding edge or to the end
 * point. The node chain of a finished path is flattened into the output. convertToMap then groups
 * those segments by room.
 */
package merlin.mv.tools;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.GeomUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSegRTreeTest;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.theUtil;

/**
 * Helpers for finding room intersections and projecting segments across
 * rooms.
 */
public class RoomToolUtil {

  public static Collection<IsectInfo> findRoomIsects(MerlinData md, Runnable poll, Point3d pt, Vector3d dir) {
    // The search distance is unbounded, so a room at any distance along the ray can be returned.
    Collection<GeomUtil.FindResult> rooms = GeomUtil.findRooms(md, poll, pt, dir, Double.POSITIVE_INFINITY, 0);
    if (rooms.isEmpty()) {
      return Collections.emptyList();
    }

    List<IsectInfo> isects = new ArrayList<>(rooms.size());
    for (GeomUtil.FindResult r : rooms) {
      poll.run();

      final Vector3d n = r.faceNormal;
      // The normal is copied into a final local so each supplier returns its own result's normal.
      IsectInfo isect = new IsectInfo(GeomType.FACE, r.room, r.p, null, () -> n, IPrimElements.NONE, null, null);
      isects.add(isect);
    }
    return isects;
  }

  public static void project(MerlinData md, Point3d p0, Point3d p1, List<RoomToolUtil$Projection> out) {
    // out is not cleared between the two attempts, so a partial forward path flattened on failure
    // stays ahead of the reverse result.
    for (Point3d[] pts : new Point3d[][] { { p0, p1 }, { p1, p0 } }) {
      if (projectOneWay(md, pts[0], pts[1], out)) {
        return;
      }
    }
  }

  private static boolean projectOneWay(MerlinData md, Point3d p, Point3d end, List<RoomToolUtil$Projection> out) {
    Vector3d dir = Util3D.vector(p, end);

    Deque<RoomToolUtil$ProjectionNode> todo = new ArrayDeque<>();

    List<RoomToolUtil$Projection> projections = new ArrayList<>();
    findProjections(md, null, p, end, dir, projections);
    for (RoomToolUtil$Projection proj : projections) {
      todo.addLast(new RoomToolUtil$ProjectionNode(null, proj));
    }

    while (!todo.isEmpty()) {
      RoomToolUtil$ProjectionNode n = todo.pollLast();
      // A segment ending within 1e-6 of end completes the path.
      if (n.projection.seg.p2.epsilonEquals(end, 1e-6)) {
        n.flatten(out);
        return true;
      }

      p = n.projection.seg.p2;
      projections.clear();
      // The current segment is passed along so that a vertical step can continue in the same
      // vertical direction on the next face.
      findProjections(md, n.projection.seg, p, end, Util3D.vector(p, end), projections);

      if (projections.isEmpty() && todo.isEmpty()) {
        n.flatten(out);
        return false;
      }

      for (RoomToolUtil$Projection proj : projections) {
        todo.addLast(new RoomToolUtil$ProjectionNode(n, proj));
      }
    }

    // Also reached when the start point lies in no room face at all.
    return false;
  }

  private static boolean findProjections(MerlinData md, LineSeg curProj, Point3d p, Point3d end, Vector3d dir,
      List<RoomToolUtil$Projection> out) {
    final double SNAP_EPSILON = 1e-6;
    final ArrayList<LineSeg> segs = new ArrayList<>();
    try {
      // Queries rooms whose bounds touch a zero-size box at p, widened by 1e-6; segs is reused and
      // cleared for each room, and every segment is tagged with that room.
      md.geomLocation.getLocator().find(new AABoxTest(new AABox(p, p), SNAP_EPSILON), EgressRoom.class, 0,
          room -> {
              segs.clear();
              findProjections(room.getModel(), curProj, p, end, dir, segs);
              for (LineSeg ls : segs) {
                out.add(new RoomToolUtil$Projection(room, ls));
              }
          });
    } catch (CancellationException e) {
      // Cancellation returns true, but both callers ignore the returned value.
      return true;
    }
    return false;
  }

  private static boolean findProjections(Model model, LineSeg curProj, Point3d p, Point3d end, Vector3d dir,
      List<LineSeg> out) {
    List<Face> faces = findFaces(model, p);
    if (faces.isEmpty()) {
      return false;
    }

    // The midpoint check below confirms that the straight run to end stays on the face, not only
    // its end point.
    Point3d mid = Util3D.getMidPoint(p, end);
    for (Face face : faces) {
      Vector3d[] dirs;
      // A plane z component near zero means a horizontal normal, that is, a vertical wall face.
      if (theUtil.eq0(face.plane.z, 1e-6)) {
        // Vertical face: continue along a vertical projection, otherwise search up and down
        double len = face.getBounds().getHeight() * 1.1;
        // If the previous segment was vertical (same x and y), keep its direction; vectorN
        // normalises it and it is then scaled to len.
        if (curProj != null && eq2d(curProj.p1, curProj.p2, 1e-6)) {
          Vector3d v = Util3D.vectorN(curProj.p1, curProj.p2);
          v.scale(len);
          dirs = new Vector3d[] { v };
        } else {
          dirs = new Vector3d[] { new Vector3d(0.0, 0.0, len), new Vector3d(0.0, 0.0, -len) };
        }
      } else {
        // On a sloped face, x and y of dir are kept and z is solved so the vector lies in the
        // plane; for plane x - z = 0, dir (1,0,0) becomes (1,0,1).
        dirs = new Vector3d[] { projectAlongZ(face.plane, dir) };
      }

      for (Vector3d d : dirs) {
        Point3d far = Util3D.add(p, d);
        List<Edge> edges = model.findEdge(new LineSegRTreeTest(p, far));
        double bestT = Double.MAX_VALUE;
        Point3d hit = null;
        // Nearest boundary edge of this face crossed by the search segment
        for (Edge edge : edges) {
          // Only edges that bound this face can end a walk across it.
          if (!edge.faces.contains(face)) {
            continue;
          }
          double[] isect = Inter3D.getLineSegLineSegIntersection(p, far, edge.curve.get(0.0), edge.curve.get(1.0),
              1e-6, 1e-6);
          // isect[0] is the parameter along p to far; the smallest wins, and a hit near 0 (the
          // edge at p itself) is skipped.
          if (isect != null && !(isect[0] >= bestT) && !theUtil.eq0(isect[0], 1e-6)) {
            bestT = isect[0];
            hit = edge.curve.get(isect[1]);
          }
        }

        // No edge crossed; the end point may lie on this face
        if (hit == null && pointInFace(model, face, end) && pointInFace(model, face, mid)) {
          bestT = 1.0;
          hit = end;
        }

        // The midpoint test rejects segments that leave the face interior between p and the hit.
        if (hit != null && pointInFace(model, face, Util3D.getMidPoint(p, hit))) {
          boolean reachedEnd = hit.epsilonEquals(end, 1e-6);
          if (reachedEnd) {
            // Reaching end drops the other candidates from this model and returns at once,
            // skipping any remaining faces and directions.
            out.clear();
          }
          out.add(new LineSeg(p, hit));
          if (reachedEnd) {
            return true;
          }
        }
      }
    }
    return false;
  }

  private static boolean pointInFace(Model model, Face face, Point3d p) {
    // A point counts as in the face only if projecting it onto the face plane leaves it unchanged
    // and the face's on-face test accepts it.
    Point3d onPlane = face.plane.projectOntoPlane(p);
    if (!Model.compare(onPlane, p)) {
      return false;
    }
    return model.testPointOnFace(face, onPlane).on;
  }

  private static boolean eq2d(Point3d p0, Point3d p1, double eps) {
    // Chebyshev distance in XY only: (0,0,0) and (0,0,5) compare equal, which marks a vertical
    // segment.
    return Math.max(Math.abs(p0.x - p1.x), Math.abs(p0.y - p1.y)) <= eps;
  }

  private static List<Face> findFaces(Model model, Point3d p) {
    List<Face> faces = new ArrayList<>();
    // The bounding-box query finds candidate faces, and pointInFace then keeps only those that
    // actually contain p.
    for (Face face : (List<Face>) (List<?>) model.findFaces(new AABox(p, p))) {
      if (pointInFace(model, face, p)) {
        faces.add(face);
      }
    }
    return faces;
  }

  private static Point3d projectAlongZ(Plane3d plane, Point3d p) {
    // Returns p itself when the plane is vertical or p already lies on it; otherwise p moves in z
    // onto the plane.
    if (plane.z == 0.0) {
      return p;
    }
    double z = -(plane.w + plane.x * p.x + plane.y * p.y) / plane.z;
    if (theUtil.eq(z, p.z, 0.0)) {
      return p;
    }
    return new Point3d(p.x, p.y, z);
  }

  private static Vector3d projectAlongZ(Plane3d plane, Vector3d v) {
    // v is returned as is when it is purely vertical, when the plane is vertical, or when v
    // already lies parallel to the plane.
    if (v.x == 0.0 && v.y == 0.0 || plane.z == 0.0
        || plane.x * v.x + plane.y * v.y + plane.z * v.z == 0.0) {
      return v;
    }
    double z = (-plane.x * v.x - plane.y * v.y) / plane.z;
    if (theUtil.eq(z, v.z, 0.0)) {
      return v;
    }
    return new Vector3d(v.x, v.y, z);
  }

  public static Map<EgressRoom, List<LineSeg>> convertToMap(Collection<RoomToolUtil$Projection> projections) {
    Map<EgressRoom, List<LineSeg>> rv = new LinkedIdentityHashMap<>();
    // Segments for each room keep the order in which they appear in projections.
    for (RoomToolUtil$Projection p : projections) {
      List<LineSeg> lst = rv.get(p.room);
      if (lst == null) {
        rv.put(p.room, (lst = new ArrayList<>()));
      }
      lst.add(p.seg);
    }
    return rv;
  }
}
