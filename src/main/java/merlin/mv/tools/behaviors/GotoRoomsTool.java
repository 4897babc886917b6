/*
 * Picks room faces that pass the given predicate, with elevator rooms excluded by RoomFilter, and
 * appends each one to the goto builder's room destinations.
 */
package merlin.mv.tools.behaviors;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.mv.ModelView;

import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.util.Sets;

public class GotoRoomsTool extends AGotoSetTool<IEgressOccupiable> {

  public GotoRoomsTool(ModelView view, Predicate<? super IEgressOccupiable> p) {
    super(view, new RoomFilter(IEgressOccupiable.class, GeomType.FACE, p));
  }

  @Override
  protected void add(IEgressOccupiable t) {
    // The existing rooms plus the pick become a new LinkedHashSet that replaces the builder's
    // rooms and keeps pick order.
    final Collection<IEgressOccupiable> oldCol = props().getRooms();
    LinkedHashSet<IEgressOccupiable> col = Sets.appendLHS(oldCol, t);
    props().setRoomsDest(col);
  }

  protected String getStatusMessage() {
    return Intl.intl("Pick the target rooms");
  }

}
