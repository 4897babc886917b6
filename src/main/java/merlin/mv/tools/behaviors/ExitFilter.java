/*
 * Pick filter that accepts only objects the default filter accepts and that are EgressDoors marked
 * as exits.
 */
package merlin.mv.tools.behaviors;

import merlin.data.egress.geom.EgressDoor;

import thunderheadeng.scene3d.picking.DefaultFilter;

class ExitFilter extends DefaultFilter {
  
  ExitFilter(Class<?>... classes) {
    super(classes);
  }
  
  @Override
  public boolean acceptPickObject(Object obj) {
    return super.acceptPickObject(obj) && ((EgressDoor) obj).isExit();
  }
}
