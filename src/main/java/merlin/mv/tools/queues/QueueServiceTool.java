/*
 * Places a single queue service: the picked point, converted to Geometry.LU units, becomes the
 * builder's destination along with its object and normal.
 */
package merlin.mv.tools.queues;

import merlin.builders.queues.QueueServiceBuilder;
import merlin.mv.ModelView;
import merlin.mv.tools.RoomLocFunc;

import results.nativebuffered.Geometry;

import thunderheadeng.units.UnitPoint3D;

/**
 * Tool that helps create an {@link QueueServiceBuilder}.
 */
public class QueueServiceTool extends QueueElementTool<QueueServiceBuilder>
{
  /** construct for specific model view */
  public QueueServiceTool(final ModelView origmv)
  {
    super(origmv, new RoomLocFunc<QueueServiceTool>((t, o, n, p) ->
    {
      t.props().setDestination(new UnitPoint3D(p, Geometry.LU), o, n);
    }, (t, comp) ->
    {
      // A commit happens only for a valid builder, and finish follows it; otherwise the tool stays
      // active.
      if (t.props().isValid()) {
        t.props().commit(comp);
        t.finish();
      }
    }));
    clearSnapInfo();
  }

}//class
