/*
 * Draws a queue path point by point: QueuePathFunc drives updateLocation and commits from mouse
 * events, and pressing Enter commits the whole path.
 */
package merlin.mv.tools.queues;

import java.awt.event.KeyEvent;

import merlin.builders.queues.QueuePathBuilder;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.mv.ModelView;

import results.nativebuffered.Geometry;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.units.UnitPoint3D;

/**
 * Tool that helps create an {@link QueuePathBuilder}.
 */
public class QueuePathTool extends QueueElementTool<QueuePathBuilder>
{
  /** construct for specific model view */
  public QueuePathTool(final ModelView origmv)
  {
    super(origmv, new QueuePathFunc());
    // Two-pass filtered snapping picks the geometry that updateLocation reads through getP1().
    this.setSnapInfo(SnapMode.FILTERED_TWO_PASS, new DefaultFilter());
  }

  /**
   * The hit point and its face normal are used only when the final snap lands on an
   * IEgressOccupiable that has a normal. Otherwise the reference snap point is used, with no
   * object and a +Z normal.
   */
  final void updateLocation()
  {
    final IsectInfo isect = getP1().getFinalSnap();
    if (isect != null && (isect.obj instanceof IEgressOccupiable) && isect.getFaceNormal != null) {
      props().setTempLocation(new UnitPoint3D(isect.isectPoint, Geometry.LU), (IEgressOccupiable) isect.obj,
          isect.getFaceNormal.get());
    } else {
      props().setTempLocation(new UnitPoint3D(getP1().referenceSnap, Geometry.LU), null, GeomConstants.VEC3D_ZPOS);
    }
  }//updateLocation

  @Override
  public void keyPressed(final KeyEvent e)
  {
    // Unlike a right-click in QueuePathFunc, Enter commits without checking isValid first.
    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
      props().commit(e.getComponent());
      finish();
    }
  }//keyPressed

}//class
