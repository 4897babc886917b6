/*
 * Manages the GotoDisplay for each goto waypoint and keeps their numbered labels current as
 * behaviors change. All displays share one text renderer, which is set up once and takes its font
 * color from the model view on each full update. Removing any behavior action triggers a full
 * rebuild, while added actions and changed behavior children refresh only the waypoints of the
 * affected behaviors.
 */
package merlin.mv.displays;

import java.util.Collection;
import java.util.Set;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.mv.MerlinColors;
import merlin.mv.ModelView;
import merlin.mv.displays.scenefinders.ISceneProvider;

import thunderheadeng.scene3d.nativebuffered.TextRenderer;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LinkedIdentityHashSet;

public class GotoWaypointActionDispMgr extends AMerlinDispMgr<GotoWaypoint, GotoDisplay> {

	private final ModelView d_mv;
	private final TextRenderer d_textRenderer;

	public GotoWaypointActionDispMgr(MerlinData data, ModelView mv, ISceneProvider<GotoWaypoint> sfp) {
		super(data, GotoWaypoint.class, sfp);
		d_mv = mv;
		// One renderer is shared by every GotoDisplay this manager creates, so these settings
		// apply to all labels.
		d_textRenderer = new TextRenderer();
		d_textRenderer.setFontSize(12);
		d_textRenderer.setLeaderEnabled(false);
		d_textRenderer.setMode(0);
		d_textRenderer.setRenderType(0);
		d_textRenderer.setPadding(new int[]{4, 4, 4, 4});
		updateColors();
	}
	
	private void updateColors() {
		// The color is read again on every updateAll, so a change to the color scheme reaches the
		// labels there.
		d_textRenderer.setFontColor(d_mv.getColors().getColor(MerlinColors.AXIS_TEXT_COLOR));
	}
	
	@Override
	public void updateAll() {
		updateColors();
		super.updateAll();
	}
	
	@Override
	protected GotoDisplay createDisplay(GotoWaypoint waypoint, boolean visible, boolean selected) {
		MerlinDispProps props = d_mv.getDisplayProps();
		GotoDisplay disp = new GotoDisplay(props, waypoint, d_textRenderer);
		disp.setVisible(visible);
		disp.setSelected(selected);
		return disp;
	}

	@Override
	public void update(Events events) {
		super.update(events);
		
		IEventRecord actErec = events.getEvents(IBehaviorAction.class);
		// A removal can shift the position numbers of the remaining waypoints, and the behavior
		// that lost the action can no longer be found through the hierarchy, so everything is
		// rebuilt.
		if (actErec.hasRemovedObjs()) {
			updateAll();
		} else {
			IEventRecord bhvErec = events.getEvents(Behavior.class);
			// The identity set collects each behavior once, even if it gained several actions and
			// also had its children change, so its waypoints are updated only once.
			Set<Behavior> bhvsToPropagate = new LinkedIdentityHashSet<>();
			getParents(actErec.getAddedObjs(), bhvsToPropagate);
			bhvsToPropagate.addAll(bhvErec.getChangedObjs(MerlinData.CHILDREN_CHANGED));
			
			for (Behavior bh : bhvsToPropagate) {
				// Every waypoint of the behavior is updated, not only the new one, because an
				// insertion can change the numbers of its siblings.
				updateDisplays(bh.getMembers(GotoWaypoint.class));
			}
		}
	}
	
	/**
	 * Actions whose parent is not a Behavior, or that have no parent, are skipped.
	 */
	private void getParents(Collection<IBehaviorAction> actions, Collection<Behavior> dst) {
		for (IBehaviorAction act : actions) {
			Object par = getData().hierarchy.getParent(act);
			if (par instanceof Behavior) {
				dst.add((Behavior) par);
			}
		}
	}
}
