/*
 * Shows preview agents for an AgentDropper, with one DropperTestDisplay per AgentDisplayType, all
 * reading the same weak dropper reference. setProps points that reference at a dropper and
 * refreshes every display. The observer callback reacts only to location or profile changes: it
 * sets visibility from canCreate, refreshes with updates paused, then repaints the surface.
 * addToScene and removeFromScene hand the list to the AgentRenderer, and the renderer hears about
 * changes only while the displays are added.
 */
package merlin.mv.displays;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import merlin.builders.AgentDropper;
import merlin.util.MerlinProps;

public class AgentDropperDisplay implements Observer, IPropsDisplay<AgentDropper> {
	private final MerlinProps.WeakRef<AgentDropper> d_dropper = new MerlinProps.WeakRef<AgentDropper>(this);
	
	private final Component d_surface;
	private final AgentRenderer d_renderer;

	private final List<DropperTestDisplay> d_displays;
	
	/**
	 * Keeps the same displays from being added to or removed from the renderer twice.
	 */
	private boolean d_added = false;
	
	public AgentDropperDisplay(Component surface, AgentRenderer renderer) {
		d_surface = surface;
		d_displays = new ArrayList<DropperTestDisplay>(AgentDisplayType.values().length);
		for (AgentDisplayType type : AgentDisplayType.values()) {
			d_displays.add(new DropperTestDisplay(d_dropper, type));
		}
		d_renderer = renderer;
	}
	
	public void addToScene() {
		if (!d_added) {
			d_added = true;
			d_renderer.addDisplays(d_displays);
		}
	}
	
	public void removeFromScene() {
		if (d_added) {
			d_renderer.removeDisplays(d_displays);
			d_added = false;
		}
	}

	public IMerlinDisplay getDisplay() {
		return null;
	}

	public void setProps(AgentDropper dropper) {
		d_dropper.set(dropper);
		this.update();
	}

	@Override
	public void update(Observable o, Object arg) {
		if ( d_dropper.val().aPropChanged(AgentDropper.LOC_CHANGED, AgentDropper.PROFILE_CHANGED)) {
			// Pausing first lets the visibility and data changes land together before
			// resumeUpdates.
			pauseUpdates();
			setVisible(d_dropper.val().canCreate());
			update();
			resumeUpdates();
			d_surface.repaint();
		}
	}
	
	public Object getSelectionObj() {
		return null;
	}

	private void setVisible(boolean b) {
		d_displays.forEach(adisp -> adisp.setVisible(b));
	}
	private void pauseUpdates() {
		d_displays.forEach(adisp -> adisp.pauseUpdates());
	}
	private void resumeUpdates() {
		d_displays.forEach(adisp -> adisp.resumeUpdates());
	}

	public void update() {
		d_displays.forEach(AAgentDisplay::update);
		if (d_added) {
			d_renderer.agentsUpdated(d_displays, AgentRenderer.CHANGE_GENERAL);
		}
	}
}
