/*
 * Picks queue elements. For each one, it adds the nearest QueueObject ancestor in the domain
 * hierarchy to the goto builder's queue destinations.
 */
package merlin.mv.tools.behaviors;

import java.util.Collection;
import java.util.LinkedHashSet;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.queues.IGotoQueueDestination;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.mv.ModelView;

import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.util.Sets;

public class GotoQueuesTool extends AGotoSetTool<IQueueElement> {

  public GotoQueuesTool(ModelView view) {
    super(view, new DefaultFilter(IQueueElement.class));

  }

  @Override
  protected void add(IQueueElement t) {
    MerlinData d = (MerlinData) t.getDomain();

    // ignore elements without a domain.
    if (d == null) {
      return;
    }

    // The walk climbs one parent per pass, starting above the element itself. The first
    // QueueObject found is appended and the walk stops. For example, element to group to
    // QueueObject takes two passes. If a null parent is reached first, the loop ends and nothing
    // is added.
    Object o = t;
    // look for parent queue.

    do {
      Object tmp = d.hierarchy.getParent(o);

      if (tmp instanceof QueueObject) {
        // add it.

        final Collection<IGotoQueueDestination> oldCol = props().getQueues();
        LinkedHashSet<IGotoQueueDestination> col = Sets.appendLHS(oldCol, (QueueObject)tmp);
        props().setQueueDest(col);
        break;
      }
      o = tmp;
    } while (o != null);

  }

  protected String getStatusMessage() {
    return Intl.intl("Pick the target queues");
  }

}
