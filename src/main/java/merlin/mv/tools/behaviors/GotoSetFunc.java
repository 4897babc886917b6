/*
 * Mouse handler for AGotoSetTool in which only button releases act. A left release adds the first
 * snapped object, and a right release commits the builder. Presses, drags and moves do nothing.
 */
package merlin.mv.tools.behaviors;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collection;

import merlin.data.IMerlinObj;

import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.picking.IsectInfo;

class GotoSetFunc<T extends IMerlinObj> extends AToolFunction<AGotoSetTool<T>> {

  @Override
  public void mousePressed(AGotoSetTool<T> tool, MouseEvent e) {
  }

  @Override
  public void mouseReleased(AGotoSetTool<T> tool, MouseEvent e) {
    if (e.getButton() == MouseEvent.BUTTON1) {
      // Uses the snaps of the tool's first pick point. If there are none, the click is ignored.
      final Collection<? extends IsectInfo> ips = tool.getP1().snaps;

      if (!ips.isEmpty()) {
        tool.add(byType(ips.iterator().next()));
      }
    } else if (e.getButton() == MouseEvent.BUTTON3) {
      tool.props().commit(e.getComponent());
    }
  }

  @SuppressWarnings("unchecked")
  private T byType(IsectInfo ip) {
    // The unchecked cast depends on the tool's pick filter admitting only objects of type T.
    return (T) ip.obj;
  }

  @Override
  public void mouseDragged(AGotoSetTool<T> tool, MouseEvent e) {
  }

  @Override
  public void mouseMoved(AGotoSetTool<T> tool, MouseEvent e) {
  }

  @Override
  public Cursor getCursor(AGotoSetTool<T> tool) {
    return null;
  }

}
