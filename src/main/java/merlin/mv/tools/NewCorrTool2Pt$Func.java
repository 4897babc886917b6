/*
 * Turns mouse events into the three-step corridor placement of a CorridorBuilder, reading the
 * builder's current step to decide what each event does. Step 0 places the start point from snap
 * candidates; a left-button drag in step 1 sets the second start point, and release commits it; in
 * step 2, moving and releasing try candidates for the end point. Each multi-candidate search sets
 * trial points between pause() and resume() on the builder, and keeps the first candidate that the
 * builder's validity check accepts.
 */
package merlin.mv.tools;

import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Iterator;

import merlin.builders.CorridorBuilder;

import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.picking.IsectInfo;

public class NewCorrTool2Pt$Func<PropT extends CorridorBuilder> extends AToolFunction<NewCorrTool2Pt<PropT>>
{
    protected NewCorrTool2Pt$Func()
    {
    }
    
    @Override
    public java.awt.Cursor getCursor(NewCorrTool2Pt<PropT> tool)
    {
        return null;
    }

    /**
     * Hover preview: step 0 follows the first snap under the cursor, and step 2 searches for an
     * end point that makes the corridor valid.
     */
    @Override
    public void mouseMoved(NewCorrTool2Pt<PropT> tool, java.awt.event.MouseEvent e)
    {
        if (tool.props().getCurrentStep() == 0)
        {
            Collection<IsectInfo> c = tool.getP1().snaps;
            if (!c.isEmpty())
            {
                // Only the first candidate is used for the start point; no validity check applies
                // in step 0, and with no snaps the preview point is cleared.
                IsectInfo nearest = c.iterator().next();
                tool.props().setPoint(0, nearest.isectPoint, false);
            }
            else
            {
                tool.props().setPoint(0, null, false);
            }
        }
        else if (tool.props().getCurrentStep() == 2)
        {
            // Trial points 2 are set one after another, so the search is kept between pause() and
            // resume().
            tool.props().pause();

            boolean success = false;
            Collection<IsectInfo> c = tool.getP1().snaps;
            for (Iterator<IsectInfo> it = c.iterator(); it.hasNext();)
            {
                IsectInfo nearest = it.next();

                tool.props().setPoint(2, nearest.isectPoint, false);
                if (tool.props().isValid())
                {
                    success = true;
                    break;
                }
            }

            // No candidate gave a valid corridor, so the trial point is cleared rather than left
            // on the last rejected snap.
            if (!success)
            {
                tool.props().setPoint(2, null, false);
            }

            tool.props().resume();
            return;
        }
    }

    @Override
    public void mousePressed(NewCorrTool2Pt<PropT> tool, MouseEvent e)
    {
        // Only the left button places points; other buttons leave the builder unchanged.
        if (e.getButton() != MouseEvent.BUTTON1) return;

        if (tool.props().getCurrentStep() == 0)
        {
            Collection<IsectInfo> c = tool.getP0().snaps;
            if (!c.isEmpty())
            {
                IsectInfo nearest = c.iterator().next();
                // The true flag, unlike the false used for hover previews, is passed only when the
                // user actually clicks a point.
                tool.props().setPoint(0, nearest.isectPoint, true);
            }
        }
    }

    @Override
    public void mouseDragged(NewCorrTool2Pt<PropT> tool, MouseEvent e)
    {
        // Step 1 is driven only by a left-button drag; a plain move in step 1 does nothing.
        if (!tool.isDragging(MouseEvent.BUTTON1)) return;

        if (tool.props().getCurrentStep() == 1)
        {
            Collection<IsectInfo> c = tool.getP1().snaps;
            tool.props().pause();

            boolean success = false;
            for (Iterator<IsectInfo> it = c.iterator(); it.hasNext();)
            {
                IsectInfo nearest = it.next();

                tool.props().setPoint(1, nearest.isectPoint, false);
                // Candidates for point 1 are accepted by areStartPointsValid3, not by the full
                // isValid, since only the start line exists yet.
                if (tool.props().areStartPointsValid3())
                {
                    success = true;
                    break;
                }
            }

            if (!success)
            {
                tool.props().setPoint(1, null, false);
            }

            tool.props().resume();
            return;
        }
    }

    @Override
    public void mouseReleased(NewCorrTool2Pt<PropT> tool, MouseEvent e)
    {
        if (e.getButton() != MouseEvent.BUTTON1) return;

        if (tool.props().getCurrentStep() == 1)
        {
            // A release without enough drag clears point 1 with the true flag; only a drag past
            // the tolerance commits it.
            if (!tool.dragAboveTolerance(0))
            {
                tool.props().setPoint(1, null, true);
            }
            else
            {
                tool.props().commitLastPoint();
            }
        }
        else if (tool.props().getCurrentStep() == 2)
        {
            tool.props().pause();

            Collection<IsectInfo> c = tool.getP1().snaps;
            // Point 2 starts cleared so that, with no snap candidates, no stale end point remains.
            tool.props().setPoint(2, null, false);
            for (Iterator<IsectInfo> it = c.iterator(); it.hasNext();)
            {
                IsectInfo nearest = it.next();

                tool.props().setPoint(2, nearest.isectPoint, false);

                if (tool.props().isValid())
                {
                    // The first valid end point finishes the corridor, passing the event's
                    // component to the builder.
                    tool.props().finish(e.getComponent());
                    break;
                }
                else
                {
                    tool.props().setPoint(2, null, false);
                }
            }

            tool.props().resume();
        }
        // Reached by every left-button release, whatever the step.
        tool.repaintSurface();
    }
}
