/*
 * Adds no behavior of its own; it fixes the corridor tool's builder type to StairBuilder and
 * passes the view through unchanged.
 */
package merlin.mv.tools;

import merlin.builders.StairBuilder;
import merlin.mv.ModelView;

/**
 * Creates a stair the way NewCorrTool1Pt creates a corridor: the StairBuilder given with the
 * tool's props turns the picked point (or dragged pair of points) into the new stair.
 */
public class NewStairTool1Pt extends NewCorrTool1Pt<StairBuilder>
{
   public NewStairTool1Pt(ModelView p)
   {
      super(p);
   }
}
