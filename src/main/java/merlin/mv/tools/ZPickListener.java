/*
 * Chooses snapping for point picks from the camera. In an orthographic view looking straight along
 * plus or minus Z, snaps are filtered in one pass with grid snappers ignored. Any other camera or
 * direction allows any snap, with no filter.
 */
package merlin.mv.tools;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.Pair;

public abstract class ZPickListener implements IPointPickListener {

  @Override
  public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool cursorTool) {
    final Camera v = cursorTool.getView().getCamera();
    if (v instanceof OrthoCamera) {
      final Vector3d n = Util3D.normalize(v.getViewVector());
      // The view vector is normalized first, so a component off by more than 1e-6 counts as not
      // looking along Z.
      if (n.epsilonEquals(GeomConstants.VEC3D_ZPOS, 1e-6) || n.epsilonEquals(GeomConstants.VEC3D_ZNEG, 1e-6)) {
        return new Pair<>(SnapMode.FILTERED_ONE_PASS, new IgnoreSnapGridFilter());
      }
    }
    return new Pair<>(SnapMode.ANY, null);
  }
}
