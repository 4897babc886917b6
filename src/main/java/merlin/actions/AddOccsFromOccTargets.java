/*
 * Creates one occupant for each selected occupant target, using a profile and behavior drawn from
 * distributions the user chooses, at the target's location and orientation. A profile gets up to
 * ten placement attempts, each with a fresh seed. A target may try up to ten profiles in total,
 * and profiles that fail are kept pending for later targets. Targets that cannot be placed are
 * reported, and the user may go on with the rest and then choose whether to delete the targets.
 * New occupants are grouped to mirror the target hierarchy, and the optional deletion and the
 * additions form one undo step under the write lock.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.scripting.Behavior;
import merlin.geom.Geometry;
import merlin.gui.DistributionEditor;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.framework.Deletion;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Tuple3;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.InfiniteUrn;
import thunderheadeng.gui.framework.Deletion$DelStatus;

public class AddOccsFromOccTargets extends AMerlinOp implements IEventObserver
{
	public static final UIHook						UI_HOOK	= new UIHook(new AddOccsFromOccTargets(),
																Intl.intl("Create occupants from targets...,-,Creates occupants based on the selected occupant targets."));
	/**
	 * The fixed seed makes draws repeat for a new instance; as a field it continues its sequence
	 * across runs rather than restarting.
	 */
	private final Random							rnd		= new Random(598927l);

	/**
	 * Both editors are built on first use and kept, so choices made in the dialog carry over to
	 * later runs.
	 */
	private DistributionEditor<OccProfile>	profEd;
	private DistributionEditor<Behavior>	behaviorEd;

	public AddOccsFromOccTargets()
	{
		SelectionObserver.add(this, OccTarget.class);
		update(null);
	}

	@Override
	public void update(Events events)
	{
		MerlinData data = MerlinApp.getApp().getData();
		this.setEnabled(!data.selection.flatten(OccTarget.class).isEmpty());
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		// Bounds both the seeds tried per profile and the profiles tried per target.
		final int MAX_TRIES = 10;
		Runnable delAction = () -> {};

		List<EgressAgentComp> groups = new ArrayList<>();
		List<EgressAgent> roots = new ArrayList<>();

		// Null means the user dismissed the distribution dialog, so nothing is created.
		Pair<IDistributedVal<OccProfile>, IDistributedVal<Behavior>> distributions = data.ui(() -> getDistributions(app, data));
		if (distributions == null)
			return;

		// Keeps selection order and drops duplicate entries by identity; the set is later trimmed
		// before deletion.
		Collection<OccTarget> targets = new LinkedIdentityHashSet<>(data.selection.flatten(OccTarget.class));
		Map<Object, EgressAgentComp> host2group = new IdentityHashMap<>();
		List<OccTarget> badTargets = new ArrayList<>();

		IDistributedVal<OccProfile> occDst = distributions.v1;
		IDistributedVal<Behavior> behDst = distributions.v2;
		LinkedList<OccProfile> penders = new LinkedList<>();
		next_target: for (OccTarget target : targets)
		{
			double orient = target.get(OccTarget.ORIENT).get(Geometry.ANGLE_UNIT);
			// The behavior is drawn once per target, before placement, so even failed targets
			// advance the random sequence.
			Behavior beh = behDst.getValue(rnd);

			// A location counts only if it lies in a room and does not overlap walls. The result
			// is paired with the seed that produced it, or is null after ten failures.
			Function<OccProfile, Pair<OccLocation, Long>> shufAction = occ -> {
				for (int j = 0; j < MAX_TRIES; j++)
				{
					long newSeed = MerlinUtil.newSeed();
					OccLocation loc = data.findValidOccLocation(occ, newSeed, target.get(OccTarget.LOCATION), orient, 0, Predicates.alwaysTrue());
					if (loc.room == null || loc.overlapsWalls)
						continue;
					else
						return new Pair<>(loc, newSeed);
				}
				return null;
			};

			// Pending and new profiles share one budget: with three pending profiles that all
			// fail, only seven new draws remain. New profiles that fail join the pending list, so
			// a drawn profile can still be used at a later target.
			Tuple3<OccProfile, OccLocation, Long> shuffleRes = ((Supplier<Tuple3<OccProfile, OccLocation, Long>>) () -> {
				int shufTries = 0;

				// retry pending profiles before spawning new ones
				Iterator<OccProfile> pendingItr = penders.iterator();
				while (pendingItr.hasNext() && shufTries < MAX_TRIES)
				{
					shufTries++;
					OccProfile prof = pendingItr.next();
					Pair<OccLocation, Long> shufResult = shufAction.apply(prof);
					if (shufResult != null)
					{
						pendingItr.remove();
						return new Tuple3<>(prof, shufResult.v1, shufResult.v2);
					}
				}

				// keep trying new profiles until the tries are used up or one is successful
				while (shufTries < MAX_TRIES)
				{
					shufTries++;
					OccProfile prof = occDst.getValue(rnd);
					Pair<OccLocation, Long> shufResult = shufAction.apply(prof);
					if (shufResult != null)
						return new Tuple3<>(prof, shufResult.v1, shufResult.v2);
					else
						penders.add(prof);
				}
				return null;
			}).get();

			// The failed target is recorded and gets no occupant.
			if (shuffleRes == null)
			{
				badTargets.add(target);
				continue next_target;
			}
			else
			{
				// The occupant gets its own copy of the chosen profile and keeps the seed that
				// found its location.
				EgressAgent occ = new EgressAgent(new OccProfile(shuffleRes.v1), beh, shuffleRes.v3);
				occ.setName(String.format(Intl.intl("Occupant: %s"), target.getName()));
				occ.setLocation(shuffleRes.v2);
				occ.setOrient(orient);

				Object[] path = data.hierarchy.getPath(target, data.occTargets, false);
				EgressAgentComp parent = null;
				// Top-level occupants, and any whose parent lookup gives null, go to roots;
				// otherwise the group chain is built as in the target helper.
				if (path.length <= 1 || (parent = getParentGroup(host2group, path, path.length - 2, groups)) == null)
					roots.add(occ);
				else
					parent.add(occ);
			}
		}

		// check for occ placement failures
		if (!badTargets.isEmpty())
		{
			int r = data.ui(() -> {
				// A partial failure asks whether to continue. A total failure only warns and
				// returns CANCEL_OPTION, which stops the action below.
				if (badTargets.size() != targets.size()) // partial failure
				{
					String message = "<html>";
					if (badTargets.size() == 1)
						message += String.format(Intl.intl("An occupant cannot be created for %s."), badTargets.get(0).getName());
					else
						message += String.format(Intl.intl("%d occupants cannot be created."), badTargets.size());
					message += "<br>";
					message += Intl.intl("Would you like to create occupants for the remaining targets?");
					return JOptionPane.showConfirmDialog(app.getActiveFrame(), message, Intl.intl("Cannot create all occupants"),
							JOptionPane.YES_NO_OPTION);
				}
				else
				{
					JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("Cannot create occupants for any of the occupant targets."),
							Intl.intl("Cannot create occupants"), JOptionPane.WARNING_MESSAGE);
					return JOptionPane.CANCEL_OPTION;
				}
			});
			// Anything but Yes discards all occupants built so far; the model has not been touched
			// yet.
			if (r != JOptionPane.YES_OPTION)
				return;
		}

		boolean deleteTargets;
		int r = data.ui(() -> JOptionPane.showConfirmDialog(app.getActiveFrame(), Intl.intl("Would you like to delete the selected occupant targets?"),
				Intl.intl("Delete selected occupant targets?"), JOptionPane.YES_NO_CANCEL_OPTION));
		switch (r)
		{
			case JOptionPane.NO_OPTION:
				deleteTargets = false;
				break;
			case JOptionPane.YES_OPTION:
				deleteTargets = true;
				break;
			default:
				return;
		}

		if (deleteTargets)
		{
			// Only targets that received an occupant are deleted, so failed targets stay in the
			// model.
			targets.removeAll(badTargets);
			Pair<Deletion$DelStatus, Runnable> result = Delete.startUiDelete(app, data, targets, false);
			if (result.v1 == Deletion$DelStatus.CANCELLED)
				return;
			else if (result.v1 == Deletion$DelStatus.SUCCESS)
				delAction = result.v2;
		}

		try (MerlinData.WriteLock lock = data.lockWrite())
		{
			Undo.begin(Intl.intl("Add Occupants"));
			delAction.run();
			// groups holds only top-level groups, because nested groups are added to their parents
			// by the helper; groups are added before ungrouped occupants.
			AddObject.add(data, data.agents, groups);
			AddObject.add(data, data.agents, roots);
			Undo.end(data);
		}
	}

	private Pair<IDistributedVal<OccProfile>, IDistributedVal<Behavior>> getDistributions(MerlinApp app, MerlinData data)
	{
		if (profEd == null || behaviorEd == null)
		{
			profEd = new DistributionEditor<>(data, Intl.intl("Profile"), data.profiles, OccProfile.class, null);
			behaviorEd = new DistributionEditor<>(data, Intl.intl("Behavior"), data.behaviors, Behavior.class, null);
		}
		// With exactly one profile and one behavior available, the dialog is skipped and each is
		// wrapped in an InfiniteUrn.
		if (profEd.getAvailable().size() == 1 && behaviorEd.getAvailable().size() == 1)
			return new Pair<>(new InfiniteUrn<>(profEd.getAvailable().get(0)), new InfiniteUrn<>(behaviorEd.getAvailable().get(0)));

		// open dialog for distributions
		guiDialog dia = new guiDialog(app.getActiveFrame(), Intl.intl("Choose Distributions"), 9);
		GridBagHelper pane = new GridBagHelper(dia.getDialogPane());
		pane.addRow(new Object[] { Intl.intl("Profile:"), profEd, 1d, 0 });
		pane.addRow(new Object[] { Intl.intl("Behavior:"), behaviorEd, 1d, 0 });
		pane.finalizeRows();

		int result = dia.doModal();
		// Any result other than 1 is treated as cancel, and the null makes run abort.
		if (result != 1)
			return null;
		return new Pair<>(profEd.getValue(), behaviorEd.getValue());
	}

	/**
	 * Finds or creates the group matching the hierarchy element at the given index of the path.
	 * 
	 * @param roots
	 *            ordered list of root groups
	 */
	private static EgressAgentComp getParentGroup(Map<Object, EgressAgentComp> map, Object[] path, int ind, List<? super EgressAgentComp> roots)
	{
		// Same find-or-create walk as for targets: a negative index marks a root, and ancestors
		// are created before their children.
		if (ind < 0)
			return null;
		else
			return map.computeIfAbsent(path[ind], obj -> {
				EgressAgentComp comp = new EgressAgentComp(obj instanceof IMerlinObj ? MerlinUtil.getName(((IMerlinObj) obj)) : Intl.intl("Group"));
				EgressAgentComp compParent = getParentGroup(map, path, ind - 1, roots);
				if (compParent == null)
					roots.add(comp);
				else
					compParent.add(comp);
				return comp;
			});
	}

}
