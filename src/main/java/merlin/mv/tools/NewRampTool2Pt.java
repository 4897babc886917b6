/*
 * Adds no behavior of its own; it binds the two-point corridor tool to RampBuilder and hands the
 * view to the superclass.
 */
package merlin.mv.tools;

import merlin.builders.RampBuilder;
import merlin.mv.ModelView;

/**
 * Creates a ramp the way NewCorrTool2Pt creates a corridor: the RampBuilder given with the
 * tool's props turns the picked points on two edges into the new ramp.
 */
public class NewRampTool2Pt extends NewCorrTool2Pt<RampBuilder>
{
    public NewRampTool2Pt(ModelView view)
    {
        super(view);
    }
}
