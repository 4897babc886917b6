/*
 * Adds every intersection point that a pick reports, whether face, non-face or infinite, to the
 * d_points list of the RayIsectResult it was built for; validate never cancels the pick.
 */
package merlin.data;

import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectCollector;

/** I collect all intersection points into the owning result's point list. */
class RayIsectCollector implements IIsectCollector {
  final RayIsectResult d_result;

  RayIsectCollector(RayIsectResult rayIsectResult) {
    d_result = rayIsectResult;
  }

  @Override
  public void validate() throws CancellationException {
  }

  /**
   * Stores the point the same way as the overridden callbacks, whatever the geometry type.
   */
  public void addNonFace(Object ctx, Point3d pnt, GeomType isectType, int faceLoopIndex, IPrimElements primElements) {
    d_result.d_points.add(pnt);
  }

  @Override
  public void addFace(Object ctx, Point3d pnt, int iface, Supplier<IFace> faceProvider,
      Supplier<Vector3d> primNormalProvider, IPrimElements tess, IPrimProps seg) {
    d_result.d_points.add(pnt);
  }

  @Override
  public void addInfinite(Object ctx, Point3d pnt, GeomType type, IPrimitive prim) {
    d_result.d_points.add(pnt);
  }
}
