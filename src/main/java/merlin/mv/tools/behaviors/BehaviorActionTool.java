/*
 * Base for behavior tools that keeps a behavior action builder and the tool in step. Cancelling
 * the tool cancels the builder, and builder changes cancel or finish the tool.
 */
package merlin.mv.tools.behaviors;

import merlin.builders.ABehaviorActionBuilder;
import merlin.mv.ModelView;
import merlin.mv.tools.MerlinTool;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.IToolFunction;

/**
 * Base class for most behavior editing tools.
 * 
 * A constructor parameter controls whether the tool is drawable.
 */
public class BehaviorActionTool<T extends ABehaviorActionBuilder> extends MerlinTool<T> {
  
  private final boolean d_dummyTool;
  
  public BehaviorActionTool(ModelView view, boolean dummyTool) {
    super(view);
    d_dummyTool = dummyTool;
  }
  
  public BehaviorActionTool(ModelView view, IToolFunction<? extends CursorTool> func) {
    super(view,func);
    d_dummyTool = false;
  }
  
  @Override
  public boolean isDrawable() {
    // dummy tools never draw.
    return d_dummyTool ? false : super.isDrawable();
  }
  
  @Override
  public boolean cancel() {
    // The builder is cancelled before the tool, so both end up cancelled.
    props().cancel();
    return super.cancel();
  }

  @Override
  protected void propsChanged(T merlinProps, Object arg) {
    if (merlinProps.aPropChanged(ABehaviorActionBuilder.CANCELLED)) {
      // Calls the superclass cancel directly, because the builder is already cancelled and this
      // class's cancel would cancel it again. CANCELLED is tested first, so it wins when both
      // flags changed.
      super.cancel();
    } else if (merlinProps.aPropChanged(ABehaviorActionBuilder.COMMITTED)) {
      finish();
    }
  }
  
}
