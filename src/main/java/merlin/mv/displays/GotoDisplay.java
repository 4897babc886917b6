/*
 * Draws a goto waypoint as a circle point whose label is its 1-based position within the waypoint
 * list of its parent behavior.
 */
package merlin.mv.displays;

import merlin.MerlinApp;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoWaypoint;

import thunderheadeng.scene3d.nativebuffered.TextRenderer;

public class GotoDisplay extends ACirclePointDisplay<GotoWaypoint> {

	private final GotoWaypoint d_waypoint;

	public GotoDisplay(MerlinDispProps props, GotoWaypoint wp, TextRenderer textRenderer) {
		super(props, textRenderer, wp);
		d_waypoint = wp;
		// update() runs only after d_waypoint is assigned, because the overrides below read that
		// field.
		update();
	}
	
	@Override
	public String getLabelText() {
		int index = getIndex();
		// For example, index 2 gives the label "3", and -1 gives an empty label.
		return (index >= 0) ? Integer.toString(index + 1) : "";
	}
	
	@Override
	public void updateTextLocation() {
		d_text.setLocation(d_waypoint.getLocation(), null);
	}
	
	private int getIndex() {
		Object parent = MerlinApp.getApp().getData().hierarchy.getParent(d_waypoint);
		if (parent instanceof Behavior) {
			Behavior parBh = (Behavior) parent;

			int index = 0;
			for (GotoWaypoint other : parBh.getMembers(GotoWaypoint.class)) {
				// Matching is by identity, and the count includes only GotoWaypoint members.
				if (other == d_waypoint) {
					return index;
				}
				++index;
			}
		}
		// Returned when the parent is not a Behavior, including when there is none, or when the
		// waypoint is not among its members.
		return -1;
	}
	
}
