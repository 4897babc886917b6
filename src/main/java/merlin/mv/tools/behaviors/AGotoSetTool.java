/*
 * Base for tools that pick destinations for a GotoActionBuilder. GotoSetFunc passes each
 * left-click pick to add. Picks are filtered in one pass, either to faces of the given class or by
 * the supplied filter.
 */
package merlin.mv.tools.behaviors;

import merlin.builders.GotoActionBuilder;
import merlin.data.IMerlinObj;
import merlin.mv.ModelView;

import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;

public abstract class AGotoSetTool<T extends IMerlinObj> extends BehaviorActionTool<GotoActionBuilder> {

  protected abstract void add(T t);

  public AGotoSetTool(ModelView view, Class<T> cl) {
    super(view, new GotoSetFunc<T>());
    setSnapInfo(SnapMode.FILTERED_ONE_PASS, new DefaultFilter(cl, GeomType.FACE));
  }

  public AGotoSetTool(ModelView view, IIsectFilter filter) {
    super(view, new GotoSetFunc<T>());
    setSnapInfo(SnapMode.FILTERED_ONE_PASS, filter);
  }
}
