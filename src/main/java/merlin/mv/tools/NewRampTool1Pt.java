/*
 * Adds no behavior of its own; it fixes the corridor tool's builder type to RampBuilder and passes
 * the view through.
 */
package merlin.mv.tools;

import merlin.builders.RampBuilder;
import merlin.mv.ModelView;

/**
 * Creates a ramp the way NewCorrTool1Pt creates a corridor: the RampBuilder given with the
 * tool's props turns the picked point (or dragged pair of points) into the new ramp.
 */
public class NewRampTool1Pt extends NewCorrTool1Pt<RampBuilder>
{
   public NewRampTool1Pt(ModelView p)
   {
      super(p);
   }
}
