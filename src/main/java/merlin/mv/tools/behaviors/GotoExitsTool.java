/*
 * Picks exit doors, filtered through ExitFilter, and appends each one to the goto builder's exit
 * destinations.
 */
package merlin.mv.tools.behaviors;

import java.util.Collection;
import java.util.LinkedHashSet;

import merlin.Intl;
import merlin.data.egress.geom.EgressDoor;
import merlin.mv.ModelView;

import thunderheadeng.util.Sets;

public class GotoExitsTool extends AGotoSetTool<EgressDoor> {

  public GotoExitsTool(ModelView view) {
    super(view, new ExitFilter(EgressDoor.class));
  }
  
  @Override
  protected void add(EgressDoor t) {
    final Collection<EgressDoor> oldCol = props().getExits();
    // appendLHS gives a LinkedHashSet of the old exits plus the pick, so a door picked twice is
    // kept once.
    LinkedHashSet<EgressDoor> col = Sets.appendLHS(oldCol, t);
    props().setExitsDest(col);
  }

  protected String getStatusMessage() {
    return Intl.intl("Pick the target exits");
  }

}
