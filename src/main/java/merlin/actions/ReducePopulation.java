package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theUtil;

/**
 * Lowers the number of occupants among the selected agents and the occupants of selected targets
 * by deleting the surplus.
 */
public class ReducePopulation extends AMerlinOp implements IEventObserver {
	/*-------------------------------------------------------------------------------------
	 * Static Members
	 *-------------------------------------------------------------------------------------*/

	/**
	 * A book-keeping object for standard options.
	 */
	public static final UIHook UI_HOOK =
			new UIHook(new ReducePopulation(), 
					   Intl.intl("Reduce Population...")
					   );

	/*-------------------------------------------------------------------------------------
	 * Setup Methods and Data
	 *-------------------------------------------------------------------------------------*/

	/** 
	 * Default constructor
	 */
	public ReducePopulation() {
		// Any IMerlinObj selection change is observed, because selected targets contribute their
		// occupants too.
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	/*-------------------------------------------------------------------------------------
	 * Control Methods
	 *-------------------------------------------------------------------------------------*/

	/**
	 * An update() method to enable/disable the menu item depending on what is selected.
	 * 
	 * note: this data is read-only when updating the UI to see if this can be done.
	 */
	@Override
	public void update(final Events evts) {
		final MerlinApp appFrame = MerlinApp.getApp();
		final MerlinData data = appFrame.getData();

		// Enabled only when the selection yields at least one agent, either directly or through a
		// target.
		setEnabled(!getSelection(data).isEmpty());
	}

	/**
	 * Access the selected agents, or the agents in the selected targets. Filter out all other objects
	 * 
	 * @param data the data object
	 * @return the selected agents
	 */
	private Collection<EgressAgent> getSelection(final MerlinData data) {
		// get the subtree members that are either agents or targets
		final var structs = data.selection.flatten(IMerlinObj.class, new TypeFilter(EgressAgent.class,IEgressOccupiable.class));

		// A directly selected agent contributes itself, and any other filtered object is an
		// IEgressOccupiable that contributes its occupants.
		return theUtil.flatMap(structs, o -> {
			if (o instanceof EgressAgent) {
				return Collections.singleton((EgressAgent)o);
			} else {
				final IEgressOccupiable target = (IEgressOccupiable)o;
				return target.getOccupants();
			}
		});
	}

	/*-------------------------------------------------------------------------------------
	 * Handle the generate method.
	 *-------------------------------------------------------------------------------------*/

	/**
	 * Randomizer, used to pick random occupants to remove
	 */
	private static final Random s_rand = new Random(4204460082L);

	/*
	 * @see merlin.actions.AMerlinOp#run(merlin.MerlinApp, merlin.data.MerlinData)
	 */
	@Override
	public void run(final MerlinApp appLink, final MerlinData dataLink) {
		// step 1: get the occupants/targets we are querying
		final Collection<EgressAgent> unordered = getSelection(dataLink);
		if (unordered.isEmpty()) return;
		// The copy gives a mutable list that can be shuffled and cut into sublists.
		final List<EgressAgent> agents = new ArrayList<>(unordered);

		// step 2: get the count
		final Pair<Integer, NewCountPosition> acPair = dataLink.ui(()-> {
			// The dialog bounds the count between 0 and agents.size(), so the removal count below
			// is never negative.
			final NewCountDlg dlg = new NewCountDlg(appLink.getActiveFrame(), agents.size());

			if (dlg.doModal() != 1) return null; //cancelled

			return new Pair<>(dlg.getCount(), dlg.getPosition());
		});
		// A null result means the dialog was cancelled.
		if (acPair == null) return;

		// step 3: remove agents as necessary
		final int cnt = agents.size() - acPair.v1;
		// cnt is the number of agents to delete; keeping 7 of 10 gives cnt 3. Keeping everyone
		// deletes nothing.
		if (cnt == 0) return;
		
		List<EgressAgent> deleteList;
		// When every agent is deleted, the chosen position makes no difference.
		if (cnt == agents.size()) {
			deleteList = agents;
		} else {
			switch (acPair.v2) {
			case RANDOM:
				// The list is shuffled with the fixed-seed generator and the first cnt are
				// deleted. The same selection and count therefore repeat the same choice within a
				// run sequence.
				Collections.shuffle(agents, s_rand);
				deleteList = agents.subList(0, cnt);
				break;
			// FRONT keeps the first items, so the tail is deleted; with size 10 and cnt 3 that is
			// indices 7 to 9.
			case FRONT:
				deleteList = agents.subList(agents.size()-cnt, agents.size());
				break;
			case BACK:
				// BACK keeps the last items, so the head is deleted.
				deleteList = agents.subList(0, cnt);
				break;
			default:
				assert false;
				deleteList = Collections.<EgressAgent>emptyList();
				break;
			}
		}
		// The sublists are views of agents, which is not changed again before this call.
		Delete.uiDelete(appLink, dataLink, deleteList, true);
	}
}
