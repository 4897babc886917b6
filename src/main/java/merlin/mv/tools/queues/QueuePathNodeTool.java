/*
 * Places a single queue path node: the picked point, converted to Geometry.LU units, becomes the
 * builder's destination along with its object and normal.
 */
package merlin.mv.tools.queues;

import merlin.builders.queues.QueuePathNodeBuilder;
import merlin.mv.ModelView;
import merlin.mv.tools.RoomLocFunc;

import results.nativebuffered.Geometry;

import thunderheadeng.units.UnitPoint3D;

/**
 * Tool that helps create an {@link QueuePathNodeBuilder}.
 */
public class QueuePathNodeTool extends QueueElementTool<QueuePathNodeBuilder>
{
  /** construct for specific model view */
  public QueuePathNodeTool(final ModelView origmv)
  {
    // The second callback commits and finishes only when the builder is valid; otherwise the tool
    // keeps running.
    super(origmv, new RoomLocFunc<QueuePathNodeTool>((t, o, n, p) ->
    {
      t.props().setDestination(new UnitPoint3D(p, Geometry.LU), o, n);
    }, (t, comp) ->
    {
      if (t.props().isValid()) {
        t.props().commit(comp);
        t.finish();
      }
    }));
    clearSnapInfo();
  }

}//class
