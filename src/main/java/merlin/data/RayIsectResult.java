/*
 * Gets candidate objects from the geometry locator's search and, for each one of the requested
 * type, picks exact face hits along the ray. Each hit goes into the caller's map keyed by squared
 * distance from start. RayIsectCollector fills d_points during each pick, and the list is reused
 * for each object.
 */
package merlin.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.geometry.RayAABoxTest;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.util.Pair;

/**
 * I pick the face intersections of the ray with each found object of the given
 * type, keyed by squared distance from the ray start.
 */
class RayIsectResult implements IResult<IDisplayableGeomSrc> {
  List<Point3d> d_points;
  IIsectCollector d_isects;
  DefaultFilter d_filter;

  final Class type;
  final Point3d start;
  final Vector3d rayDir;
  final double maxDist;
  final RayAABoxTest tester;
  final Map isects;

  RayIsectResult(Class type, Point3d start, Vector3d rayDir, double maxDist, RayAABoxTest tester,
      Map isects) {
    this.type = type;
    this.start = start;
    this.rayDir = rayDir;
    this.maxDist = maxDist;
    this.tester = tester;
    this.isects = isects;

    d_points = new ArrayList<>();
    d_isects = new RayIsectCollector(this);
    // Restricts picking to faces.
    d_filter = new DefaultFilter(new GeomType[] { GeomType.FACE });
  }

  @Override
  public void mark(IDisplayableGeomSrc t, Containment cType) {
    if (!type.isInstance(t)) {
      return;
    }

    // Cleared for each object, so only that object's hits are paired with it.
    d_points.clear();
    ((IMerlinGeomSrc) type.cast(t)).pickPoints(d_isects, d_filter, start, rayDir, maxDist, (ITest) tester);
    for (Point3d pnt : d_points) {
      final double DIST = start.distanceSquared(pnt);

      // Squared distance keeps the order without a square root; an equal key replaces the earlier
      // entry.
      isects.put(DIST, new Pair<IMerlinGeomSrc, Point3d>((IMerlinGeomSrc) type.cast(t), pnt));
    }
  }
}
