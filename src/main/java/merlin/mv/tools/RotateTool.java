/*
 * Adapts the generic rotate tool to a RotateManip: every transform that the base tool reports is
 * copied into the manip as a base point, axis and angle in Geometry units. A TransformToolHelper
 * is activated and deactivated together with the tool and decides how cancel proceeds.
 */
package merlin.mv.tools;

import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.manip.RotateManip;
import merlin.mv.ModelView;

import thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.tools.transform.RotateTool.RotInfo;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class RotateTool extends thunderheadeng.scene3d.tools.transform.RotateTool {

  private final TransformToolHelper<RotateManip> d_helper;

  public RotateTool(MerlinData md, ModelView view, RotateManip props, ModelScene scene, INativeDisplayProps dProps) {
    super(view, props, scene, dProps, new MerlinToolHooks(md));
    d_helper = new TransformToolHelper<>(this, props);
  }

  @Override
  public void activate() {
    // Activation runs super first, then the helper; deactivation mirrors this order.
    super.activate();
    d_helper.activate();
  }

  @Override
  public void deactivate() {
    d_helper.deactivate();
    super.deactivate();
  }

  @Override
  public boolean cancel() {
    // The helper decides whether super.cancel runs at all.
    return d_helper.tryCancel(() -> super.cancel());
  }

  @Override
  protected void setTransform(RotateTool.RotInfo ri) {
    RotateManip p = d_helper.getProps();
    // Pausing brackets the three property updates; a null base or axis, or a NaN angle, leaves
    // that property's existing value in place.
    p.pause();

    super.setTransform(ri);

    if (ri.base != null) {
      p.setBase(new UnitPoint3D(ri.base, Geometry.LENGTH_UNIT));
    }

    if (ri.axis != null) {
      p.setRotateAxis(ri.axis);
    }

    if (!Double.isNaN(ri.angle)) {
      p.setAngle(new UnitDouble(ri.angle, Geometry.ANGLE_UNIT));
    }

    p.resume();
  }

}
