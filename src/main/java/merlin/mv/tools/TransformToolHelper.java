package merlin.mv.tools;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import merlin.manip.ATransformManip;
import merlin.util.MerlinProps;

import thunderheadeng.scene3d.tools.AdvancedTool;

/**
 * Handles propagation of some transform manip properties into a tool.
 * 
 * Forwards some methods, such as activate, and also handles forwarding some model prop changes to the tool.
 *
 * @param <T> the type of {@link ATransformManip} this helper wraps.
 */
public class TransformToolHelper<T extends ATransformManip> implements Observer {


  private final MerlinProps.WeakRef<T> d_props = new MerlinProps.WeakRef<>(this);
  
  /**
   * Guards against re-entrant cancellation.
   */
  private final Semaphore d_lock = new Semaphore(1);
  
  /**
   * Held weakly so the helper does not keep the tool alive; update() skips tool calls once it has
   * been collected.
   */
  private final WeakReference<AdvancedTool<?>> d_tool;
  
  
  public TransformToolHelper(AdvancedTool<?> tool, T manip) {
    d_tool = new WeakReference<AdvancedTool<?>>(tool);
    d_props.set(manip);
  }
 

  /**
   * @return the current model props, properly cast.
   */
  @SuppressWarnings("unchecked")
  public T getProps() {
    return (T) d_props.val();
  }
  
  public void activate() {
    d_props.val().activate();
  }
  
  public void deactivate() {
    d_props.val().deactivate();
  }
  
  /**
   * Runs cancel only if no other cancel is running through this helper; a nested call, such as the
   * manip's CANCELLED change reaching the tool again, returns false instead of recursing.
   */
  public boolean tryCancel(BooleanSupplier cancel) {
    if (d_lock.tryAcquire()) {
      boolean result = cancel.getAsBoolean();
      d_lock.release();
      return result;
    }
    return false;
  }
  
  @Override
  public void update(Observable o, Object arg) {
    
    final Optional<AdvancedTool<?>> opTool = Optional.ofNullable(d_tool.get());
    final ATransformManip manip = d_props.val();
    
    if (manip.aPropChanged(ATransformManip.OBJS_TRANSFORMED)) {
      opTool.ifPresent(t -> t.finish());
    }
    
    if (manip.aPropChanged(ATransformManip.CANCELLED)) {
      opTool.ifPresent(t -> t.cancel());
    }
    
    // A change to either the transform or the copy mode triggers a repaint.
    if (manip.aPropChanged(ATransformManip.TRANSFORM_CHANGED, ATransformManip.COPY_MODE_CHANGED)) {
      opTool.ifPresent(t -> t.repaintSurface());
    }
    
  }
}
