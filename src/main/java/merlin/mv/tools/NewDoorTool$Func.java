/*
 * Maps mouse events onto NewDoorTool: hovering previews a one-point door, pressing and dragging
 * preview a two-point door, and release adds a valid door and then finishes the tool.
 */
package merlin.mv.tools;

import java.awt.event.MouseEvent;

import thunderheadeng.scene3d.navtools.AToolFunction;

public class NewDoorTool$Func extends AToolFunction<NewDoorTool>
{
    protected NewDoorTool$Func()
    {
    }

    @Override
    public java.awt.Cursor getCursor(NewDoorTool tool)
    {
        return null;
    }

    @Override
    public void mouseMoved(NewDoorTool tool, MouseEvent e)
    {
        if (!tool.isDragging()) tool.createDoorOnePoint();
    }

    @Override
    public void mouseDragged(NewDoorTool tool, MouseEvent e)
    {
        tool.createDoorTwoPoint();
    }

    @Override
    public void mousePressed(NewDoorTool tool, MouseEvent e)
    {
        tool.createDoorTwoPoint();
    }

    @Override
    public void mouseReleased(NewDoorTool tool, MouseEvent e)
    {
        tool.props().pause();

        // A release without enough drag reverts to the one-point door.
        if (!tool.aboveTolerance(0)) tool.createDoorOnePoint();
        if (tool.props().isValidDoor())
        {
            tool.props().addDoor(e.getComponent());
        }

        tool.props().resume();
        // The tool finishes on every release, whether or not a door was added.
        tool.finish();
    }
}
