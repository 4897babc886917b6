/*
 * Pick filter for occupiable room faces that rejects ElevatorRoom types and applies a predicate to
 * each remaining object.
 */
package merlin.mv.tools.behaviors;

import java.util.function.Predicate;

import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;

class RoomFilter extends DefaultFilter {

  final Predicate<? super IEgressOccupiable> filter;
  
  RoomFilter(Class<? extends IEgressOccupiable> class1, GeomType faces, Predicate<? super IEgressOccupiable> filter) {
    super(class1, faces);
    this.filter = filter;
  }

  @Override
  public boolean acceptPickObjType(Class<?> type) {
    // ElevatorRoom and its subtypes are rejected on top of the base class check.
    return super.acceptPickObjType(type) && !ElevatorRoom.class.isAssignableFrom(type);
  }
  
  @Override
  public boolean acceptPickObject(Object obj) {
    // The predicate sees only objects the base check has already accepted.
    return super.acceptPickObject(obj) && filter.test((IEgressOccupiable)obj);
  }
}
