package merlin.mv.tools.queues;

import merlin.builders.AQueueElementBuilder;
import merlin.mv.ModelView;
import merlin.mv.tools.MerlinTool;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.IToolFunction;

/**
 * Tool that helps create an {@link AQueueElementBuilder}.
 */
public class QueueElementTool <T extends AQueueElementBuilder>extends MerlinTool<T>
{
  /** construct for specific model view */
  public QueueElementTool(final ModelView origmv, final IToolFunction<? extends CursorTool> tmr)
  {
    super(origmv, tmr);
  }

  @Override
  public boolean cancel()
  {
    // The builder is cancelled before the tool itself. When the builder reports CANCELLED,
    // propsChanged calls only the base cancel, so the two never call each other in a loop.
    props().cancel();
    return super.cancel();
  }//cancel

  @Override
  protected void propsChanged(final T propch, final Object src)
  {
    if (propch.aPropChanged(AQueueElementBuilder.CANCELLED)) {
      super.cancel();// don't call own - we've already cancelled
    } else if (propch.aPropChanged(AQueueElementBuilder.COMMITTED)) {
      // A commit on the builder ends the tool, whichever control triggered the commit.
      finish();
    }
  }//propsChanged

}//class
