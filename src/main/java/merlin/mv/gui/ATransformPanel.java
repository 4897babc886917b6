/*
 * Base property panel for transform manipulators. The constructor builds the completion buttons
 * using the subclass's transform name. When copies are allowed, it adds a mode section first.
 * Subclasses call addCompletionPanel to put the buttons last.
 */
package merlin.mv.gui;

import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.manip.ATransformManip;

public abstract class ATransformPanel<T extends ATransformManip> extends APropEditPanel<T> {
	private static final long serialVersionUID = -7914506295464486913L;
	
	private final MerlinData d_data;
	private final ModePanel d_modePnl;
	private final CompletionPanel d_completionPanel;
	
	public ATransformPanel(MerlinData data, int maxCopies) {
		d_data = data;
		// getXformName runs here, before any subclass constructor body, so its result must not
		// rely on subclass fields.
		d_completionPanel = new CompletionPanel(getXformName());
		if(maxCopies > 0)  {
			d_modePnl = new ModePanel(d_data, maxCopies);
			addSection(d_modePnl);
		} else {
			d_modePnl = null;
		}
	}
	
	protected void addCompletionPanel() {
		addSeparator();
		addSection(d_completionPanel);
	}
	
	protected abstract String getXformName(); // Translate

}
