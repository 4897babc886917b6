/*
 * Turns each selected egress agent into an occupant target at the agent's location and initial
 * orientation. Target groups are created on demand to mirror the agent hierarchy, so each target
 * sits in groups named after its agent's ancestors. The user first chooses whether to delete the
 * source agents. The optional deletion and the insertion of the new targets then run as one undo
 * step under the data write lock.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.agents.OccTargetComp;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.framework.Deletion;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;
import thunderheadeng.gui.framework.Deletion$DelStatus;

public class AddOccTargetsFromOccs extends AMerlinOp implements IEventObserver
{
	public static final UIHook		UI_HOOK		= new UIHook(new AddOccTargetsFromOccs(),
														Intl.intl("Create Occupant Targets...,-,Creates occupant target objects based on the selected occupants."));

	public AddOccTargetsFromOccs()
	{
		// Selection changes involving egress agents re-run update, and the direct call sets the
		// enabled state at construction.
		SelectionObserver.add(this, EgressAgent.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		MerlinData data = MerlinApp.getApp().getData();
		this.setEnabled(!data.selection.flatten(EgressAgent.class).isEmpty());
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		boolean deleteOccs;
		int r = data.ui(() -> JOptionPane.showConfirmDialog(app.getActiveFrame(), Intl.intl("Would you like to delete the selected occupants?"),
				Intl.intl("Delete selected occupants?"), JOptionPane.YES_NO_CANCEL_OPTION));
		// Cancel or closing the dialog returns here before anything is changed or deleted.
		switch (r)
		{
			case JOptionPane.NO_OPTION:
				deleteOccs = false;
				break;
			case JOptionPane.YES_OPTION:
				deleteOccs = true;
				break;
			default:
				return;
		}

		// A no-op default lets the undo block always call delAction, whether or not a deletion was
		// requested and succeeded.
		Runnable delAction = () -> {};
		Collection<EgressAgent> agents = MerlinApp.getApp().getData().selection.flatten(EgressAgent.class);
		if (deleteOccs)
		{
			// The returned Runnable is only run later inside the undo block, so the deletion and
			// the new targets share one undo entry; a status other than CANCELLED or SUCCESS still
			// creates the targets but keeps the agents.
			Pair<Deletion$DelStatus, Runnable> result = Delete.startUiDelete(app, data, agents, false);
			if (result.v1 == Deletion$DelStatus.CANCELLED)
				return;
			else if (result.v1 == Deletion$DelStatus.SUCCESS)
				delAction = result.v2;
		}

		try (MerlinData.WriteLock lock = data.lockWrite())
		{
			// Keyed by identity of hierarchy nodes, so each ancestor node maps to exactly one
			// target group however many agents share it.
			Map<Object, OccTargetComp> groups = new IdentityHashMap<>();
			List<IMerlinObj> roots = new ArrayList<>();
			List<OccTarget> orphans = new ArrayList<>();
			for (EgressAgent occ : agents)
			{
				UnitDouble orient = occ.toOccValue(OccProfile.PROP_INIT_ORIENT);
				OccTarget target = new OccTarget(String.format(Intl.intl("OccTarget: %s"), occ.getName()));
				target.set(OccTarget.LOCATION, occ.getLocPoint());
				target.set(OccTarget.ORIENT, orient);

				Object[] path = data.hierarchy.getPath(occ, data.agents, false);
				// With one element or fewer there is no ancestor to mirror; otherwise index length
				// - 2 is the agent's parent, e.g. path [A, B, occ] gives B, and the helper first
				// creates A as a root and then B inside it.
				if (path.length <= 1)
					orphans.add(target);
				else
				{
					OccTargetComp parent = getParentGroup(groups, path, path.length - 2, roots);
					assert parent != null;
					parent.add(target);
				}
			}
			// Ungrouped targets are appended after all top-level groups, so groups come first at
			// the top level.
			roots.addAll(orphans);

			Undo.begin(Intl.intl("Add Occupant Targets"));
			delAction.run();
			AddObject.add(data, data.occTargets, (List) roots);
			Undo.end(data);
		}
	}

	/**
	 * Finds or creates the group matching the hierarchy element at the given index of the path.
	 * 
	 * @param roots
	 *            ordered list of root groups
	 */
	private static OccTargetComp getParentGroup(Map<Object, OccTargetComp> map, Object[] path, int ind, List<? super OccTargetComp> roots)
	{
		// A negative index means the walk has passed the top of the path, which the caller takes
		// as "this group is a root".
		if (ind < 0)
			return null;
		else
			return map.computeIfAbsent(path[ind], obj -> {
				OccTargetComp comp = new OccTargetComp(obj instanceof IMerlinObj ? MerlinUtil.getName(((IMerlinObj) obj)) : Intl.intl("Group"));
				// Resolving the ancestor before linking means parents always exist first, and root
				// groups enter roots in the order they are first met.
				OccTargetComp compParent = getParentGroup(map, path, ind - 1, roots);
				if (compParent == null)
					roots.add(comp);
				else
					compParent.add(comp);
				return comp;
			});
	}

}
