/*
 * Tool that draws a corridor from mouse input by driving a CorridorBuilder, with event handling in
 * NewCorrTool2Pt$Func and snapping limited by NewCorrTool2Pt$SnapFilter in two-pass mode. Whenever
 * the builder reports a cancel, width change or point set, the preview in the first tool scene is
 * rebuilt; when it reports completion, the tool finishes. At most one preview object is held in
 * d_lastDisplay, and it is removed before any new one is added and when the tool deactivates.
 */
package merlin.mv.tools;

import javax.vecmath.Point3d;

import merlin.builders.CorridorBuilder;
import merlin.data.egress.geom.EgressCorridor;
import merlin.mv.ModelView;
import merlin.mv.displays.MerlinDispProps;

import thunderheadeng.scene3d.nativebuffered.GenericActor;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.IRenderable;
import thunderheadeng.scene3d.nativebuffered.ISceneObject;
import thunderheadeng.scene3d.navtools.SnapMode;

public class NewCorrTool2Pt<T extends CorridorBuilder> extends MerlinTool<T>
{
    /**
     * The single preview currently added to tool scene 0, or null; either a GenericActor line or a
     * GeomDisplay.
     */
    private IDisplayable d_lastDisplay;

    public NewCorrTool2Pt(ModelView view)
    {
        super(view, new NewCorrTool2Pt$Func<T>());
        setSnapInfo(SnapMode.FILTERED_TWO_PASS, new NewCorrTool2Pt$SnapFilter(this));
    }

    @Override
    protected void propsChanged(T b, Object o)
    {
        if (props().aPropChanged(CorridorBuilder.CANCELLED, CorridorBuilder.WIDTH_CHANGED, CorridorBuilder.POINT_SET))
        {
            regenDisplay();
            repaintSurface();
        }
        if (props().aPropChanged(CorridorBuilder.COMPLETED))
        {
            // Checked separately from the redraw, so one notification can both refresh the preview
            // and end the tool.
            finish();
        }
    }

    @Override
    public void deactivate()
    {
        removeLastDisplay();
        super.deactivate();
        repaintSurface();
    }

    @Override
    public boolean cancel()
    {
        // The builder is cancelled first, so its CANCELLED change reaches propsChanged before the
        // tool's own cancel logic runs.
        props().cancel();
        return super.cancel();
    }

    @Override
    protected void toggleModifier()
    {
        // The modifier key flips the sign of the width.
        props().setWidth(props().getWidth().negate());
    }

    private void removeLastDisplay()
    {
        if (d_lastDisplay != null)
        {
            getModelView().getToolScenes()[0].removeObjects(new IDisplayable[] { d_lastDisplay });
            d_lastDisplay = null;
        }
    }

    /**
     * Rebuilds the preview: nothing without point 0, the built corridor when build() succeeds,
     * otherwise just the start line.
     */
    private void regenDisplay()
    {
        removeLastDisplay();

        if (props().getPoint(0) == null)
        {
            return;
        }

        EgressCorridor c = props().build();
        if (c == null)
        {
            // no full corridor yet: show just the start line
            Point3d[] data = props().getPoint(1) != null ? props().getStartPoints3() : props().getStartPoints2();

            if (data != null)
            {
                GenericActor ga = new GenericActor();
                ga.resetData();
                ga.setLineWidth(6.0);
                ga.setEdgeColor(MerlinDispProps.CORRIDOR_COLOR);
                ga.addLine(data[0], data[1]);
                ga.finalizeData();

                d_lastDisplay = ga;
                getModelView().getToolScenes()[0].addRenderableObjects(new IRenderable[] { (IRenderable) d_lastDisplay });
            }
        }
        else
        {
            // Once build() yields a corridor, it is shown with the view's display properties as a
            // scene object instead of a line.
            d_lastDisplay = new GeomDisplay(((ModelView) getModelView()).getDisplayProps(), c);

            getModelView().getToolScenes()[0].addSceneObjects(new ISceneObject[] { (ISceneObject) d_lastDisplay });
        }
    }
}
