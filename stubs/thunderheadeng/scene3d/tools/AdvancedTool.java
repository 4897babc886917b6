// Stand-in for the maker's native renderer (drawing tools): pure geometry is computed, nothing is drawn.
package thunderheadeng.scene3d.tools;

import java.awt.event.KeyEvent;

import javax.vecmath.Matrix4d;

import org.jscience.physics.units.Unit;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.navtools.IToolFunction;
import thunderheadeng.units.IUnitSrc;

/**
 * A cursor tool that works with the application through a hook: working height, units, and keys
 * that undo and redo its clicked points. M is the kind of model it edits.
 */
public class AdvancedTool<M> extends CursorTool implements IAdvancedTool {
	/** What the tool needs of the application. */
	public interface IAppHook {
		void init(AdvancedTool tool);

		boolean isToolUndoEvent(AdvancedTool tool, KeyEvent e, MouseHistory history);

		boolean isToolRedoEvent(AdvancedTool tool, KeyEvent e, MouseHistory history);

		/** The height of the working plane. */
		double getWorkingZLocation(AdvancedTool tool);

		Unit getNativeLengthUnit();

		IUnitSrc getLengthUnitSrc();

		Unit getNativeAngleUnit();
	}

	private final IAppHook d_hook;
	private final M d_model;
	private final MouseHistory d_history = new MouseHistory();

	public AdvancedTool(IToolController ctrl, IToolFunction<? extends CursorTool> func, M model, IAppHook hook) {
		super(ctrl, func);
		d_hook = hook;
		d_model = model;
		if (hook != null) hook.init(this);
	}

	public M getModel() { return d_model; }

	public MouseHistory getHistory() { return d_history; }

	/** No angle snapping frame. */
	@Override
	public Matrix4d getAngledSnapBasis() {
		return null;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (d_hook != null && d_hook.isToolUndoEvent(this, e, d_history)) {
			d_history.undo();
			repaintSurface();
			return;
		}
		if (d_hook != null && d_hook.isToolRedoEvent(this, e, d_history)) {
			d_history.redo();
			repaintSurface();
			return;
		}
		super.keyPressed(e);
	}

	@Override
	public void reset() {
		super.reset();
		d_history.reset();
	}
}
