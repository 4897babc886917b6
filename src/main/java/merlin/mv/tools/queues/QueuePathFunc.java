/*
 * Mouse handling for QueuePathTool: moving or left-pressing tracks the snapped location, releasing
 * the left button adds that location as a path point, and releasing the right button commits the
 * whole path and ends the tool.
 */
package merlin.mv.tools.queues;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import merlin.MerlinApp;
import merlin.mv.tools.RoomSnapConstraint;

import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.picking.ISnapConstraint;

/**
 * Tool function for add a queue path point.
 */
class QueuePathFunc extends AToolFunction<QueuePathTool>
{
  @Override
  public Cursor getCursor(final QueuePathTool tool)
  {
    return null;
  }//getCursor

  @SuppressWarnings("synthetic-access")
  @Override
  public ISnapConstraint getSnapConstraint(final QueuePathTool tool)
  {
    // A new room snap constraint over the application's data is built on each call.
    return new RoomSnapConstraint(MerlinApp.getAppData(), null);
  }//getSnapConstraint

  @Override
  public void mouseDragged(final QueuePathTool tool, final MouseEvent e)
  {
  }//mouseDragged

  @Override
  public void mouseMoved(final QueuePathTool tool, final MouseEvent e)
  {
    tool.updateLocation();
  }//mouseMoved

  @Override
  public void mousePressed(final QueuePathTool tool, final MouseEvent e)
  {
    // Only the left button refreshes the location on press, so the matching release commits a
    // fresh point.
    if (e.getButton() != MouseEvent.BUTTON1) {
      return;
    }
    tool.updateLocation();
  }//mousePressed

  @Override
  public void mouseReleased(final QueuePathTool tool, final MouseEvent e)
  {
    // Right release commits only while the builder is valid; otherwise the tool stays active.
    // Other buttons do nothing.
    switch (e.getButton()) {
    case MouseEvent.BUTTON1:
      tool.props().commitLoc();
      break;
    case MouseEvent.BUTTON3:
      if (tool.props().isValid()) {
        tool.props().commit(e.getComponent());
        tool.finish();
      }
      break;
    default:
      break;
    }
  }//mouseReleased

}//class
