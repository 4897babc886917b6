/*
 * Base for tools that build planar geometry from two points held in an ATwoPointBuilder. Func
 * drives the tool from mouse events. Moving the mouse previews P1 until P1 is committed, then
 * previews P2. A press commits the point under the cursor. A release that ends a drag past the
 * tool's tolerance commits P2 there. Whenever the builder can complete, the release completes it
 * and then finishes the tool. The status line switches between one-point and two-point text as
 * points are committed.
 */
package merlin.mv.tools;

import java.awt.event.MouseEvent;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.builders.ATwoPointBuilder;
import merlin.mv.ModelView;

public abstract class ANewTwoPointTool<T extends ATwoPointBuilder> extends NewPlanarGeomTool<T> {

    /**
     * Tolerance mode that mouseReleased passes to dragAboveTolerance to decide whether a release
     * ends a drag that sets P2.
     */
    protected abstract int getTolMode();

    public ANewTwoPointTool(ModelView mv) {
        this(mv, new Func<T>());
    }

    public ANewTwoPointTool(ModelView mv, Func<T> func) {
        super(mv, func);
    }

    /**
     * overridden for two point distances and/or dragging two endpoints
     */
    @Override
    protected String getStatusMessage() {
        // The P1 location is preferred and the current add location is the fallback, so a point is
        // available even before P1 has a location.
        Point3d lastPt = getLoc(props().getP1());
        if (lastPt == null) {
            lastPt = getAddLoc();
        }
        if (!props().isP1Committed()) {
            return getOnePointMessage(lastPt);
        }
        // With P1 committed but no P2 location yet, the base class message is used instead of a
        // two-point one.
        Point3d lastPt2 = getLoc(props().getP2());
        if (lastPt2 == null) {
            return super.getStatusMessage();
        }
        return getTwoPointMessage(lastPt, lastPt2);
    }

    protected abstract String getOnePointMessage(Point3d firstPoint);

    protected abstract String getTwoPointMessage(Point3d firstPoint, Point3d secondPoint);

    public static class Func<PropT extends ATwoPointBuilder>
            extends NewPlanarGeomTool.Func<PropT, ANewTwoPointTool<PropT>> {

        protected Func() {
        }

        @Override
        public void mousePressed(ANewTwoPointTool<PropT> tool, MouseEvent e) {
            // Current pick loc in 2d coords:
            final Point2d loc = tool.getPlanarAddLoc();
            // Events with no planar pick location, such as a cursor off the drawing plane, are
            // ignored.
            if (loc == null) {
                return;
            }
            // The first press commits P1 and every later press commits P2, so two clicks define
            // both points.
            if (!tool.props().isP1Committed()) {
                // set first point
                tool.props().setP1(loc, true);
            } else {
                // set second point
                tool.props().setP2(loc, true);
            }
        }

        @Override
        public void mouseReleased(ANewTwoPointTool<PropT> tool, MouseEvent e) {
            boolean doCommit = false;
            // Builder changes are batched between pause and resume; finish runs only after resume,
            // so it acts on the updated builder.
            tool.props().pause();
            final Point2d loc = tool.getPlanarAddLoc();
            // After a press commits P1, dragging past tolerance and releasing commits P2 at the
            // release point, so one drag gives both points.
            if (tool.dragAboveTolerance(tool.getTolMode()) && loc != null) {
                tool.props().setP2(loc, true);
            }
            if (tool.props().canComplete()) {
                tool.props().complete(e.getComponent());
                doCommit = true;
            }
            tool.props().resume();
            if (doCommit) {
                tool.finish();
            }
        }

        @Override
        public void mouseMoved(ANewTwoPointTool<PropT> tool, MouseEvent e) {
            // Current pick loc in 2d coords:
            final Point2d loc = tool.getPlanarAddLoc();
            if (loc == null) {
                return;
            }
            // Moves preview the point that is not yet committed, passing false so that it stays
            // uncommitted.
            if (tool.props().isP1Committed()) {
                // set second point
                tool.props().setP2(loc, false);
            } else {
                // set first point
                tool.props().setP1(loc, false);
            }
        }
    }
}
