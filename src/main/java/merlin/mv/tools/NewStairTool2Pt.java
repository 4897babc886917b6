/*
 * Adds no behavior of its own; it binds the two-point corridor tool to StairBuilder and hands the
 * view to the superclass.
 */
package merlin.mv.tools;

import merlin.builders.StairBuilder;
import merlin.mv.ModelView;

/**
 * Creates a stair the way NewCorrTool2Pt creates a corridor: the StairBuilder given with the
 * tool's props turns the picked points on two edges into the new stair.
 */
public class NewStairTool2Pt extends NewCorrTool2Pt<StairBuilder>
{
    public NewStairTool2Pt(ModelView view)
    {
        super(view);
    }
}
