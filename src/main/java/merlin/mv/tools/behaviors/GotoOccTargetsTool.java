/*
 * Picks occupant-target faces that pass the given predicate and appends each one to the goto
 * builder's occupant targets.
 */
package merlin.mv.tools.behaviors;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.function.Predicate;

import merlin.data.egress.agents.OccTarget;
import merlin.mv.ModelView;

import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.util.Sets;

public class GotoOccTargetsTool extends AGotoSetTool<OccTarget> {

  public GotoOccTargetsTool(ModelView view, Predicate<? super OccTarget> p) {
    super(view, new OccTargetFilter(OccTarget.class, GeomType.FACE, p));
  }

  @Override
  protected void add(OccTarget t) {
    final Collection<OccTarget> oldCol = props().getOccTargets();
    LinkedHashSet<OccTarget> col = Sets.appendLHS(oldCol, t);
    // The extended set replaces the builder's targets rather than being added to them in place.
    props().setOccTargetsDest(col);
  }

}
