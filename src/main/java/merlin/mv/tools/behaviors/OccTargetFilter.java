/*
 * Pick filter that accepts an object only if the default class and face check passes and the
 * predicate then accepts it.
 */
package merlin.mv.tools.behaviors;

import java.util.function.Predicate;

import merlin.data.egress.agents.OccTarget;

import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;

class OccTargetFilter extends DefaultFilter {

  final Predicate<? super OccTarget> filter;
  
  OccTargetFilter(Class<? extends OccTarget> class1, GeomType faces,
      Predicate<? super OccTarget> filter) {
    super(class1, faces);
    this.filter = filter;
  }

  @Override
  public boolean acceptPickObject(Object obj) {
    // The cast to OccTarget is reached only after the base check passes, because &&
    // short-circuits.
    return super.acceptPickObject(obj) && filter.test((OccTarget)obj);
  }
}
