/*
 * Gives each deep-selected orientable object a random orientation inside one undo step, holding
 * the data write lock throughout. Restore state is recorded before any orientation changes, and
 * each object gets a fixed budget of random tries that it must pass through its own validity
 * check. The action registers for selection changes so that update keeps it enabled only while
 * such objects are selected.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IOrientable;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;

import org.jscience.physics.units.NonSI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.theUtil;

public class RandomizeOrientAction extends AMerlinOp implements IEventObserver {
	/*-------------------------------------------------------------------------------------
	 * Static Members
	 *-------------------------------------------------------------------------------------*/

	/**
	 * A book-keeping object for standard options.
	 */
	public static final UIHook UI_HOOK =
			new UIHook(new RandomizeOrientAction(), 
					   Intl.intl("Randomize Orientation,-,Randomizes the orientations of the selected occupants or occupant targets."));

	/*-------------------------------------------------------------------------------------
	 * Private Data
	 *-------------------------------------------------------------------------------------*/

	private static final Logger LOGGER = Logger.getLogger(RandomizeOrientAction.class.getName());
	/**
	 * The fixed seed gives the same random sequence each time the application starts, and this one
	 * generator is shared across all runs of the action.
	 */
	private static final Random s_rand = new Random(176124713L);

	/*-------------------------------------------------------------------------------------
	 * Operation Entry Point
	 *-------------------------------------------------------------------------------------*/

	public RandomizeOrientAction() {
		SelectionObserver.add(this, IOrientable.class);
		// Sets the initial enabled state; update ignores its argument, so null is accepted.
		update(null);
	}

	/*
	 * @see merlin.actions.AMerlinOp#run(merlin.MerlinApp, merlin.data.MerlinData)
	 */
	@SuppressWarnings("resource")
	@Override
	public void run(final MerlinApp appFrame, final MerlinData data) {
		// lock the data as we will be modifying it.
		try(WriteLock lock = data.lockWrite()) {
			final Set<IOrientable> os = data.selection.getDeepSelected(IOrientable.class);

			Undo.begin(Intl.intl("Randomize Orientation"));
			// The snapshot is taken before any setOrient call, so undo brings back the old angles;
			// only selected objects that also implement IRestorable get one.
			Undo.insertUndoEntry_restore(data, theUtil.filter(os,IRestorable.class));

			final ArrayList<IOrientable> goodObjs = new ArrayList<>(os);
			int failCnt = 0;
			final int MAX_FAIL = 400;
			for (final IOrientable o : goodObjs) {
				while (failCnt < MAX_FAIL) {
					failCnt++;
					// nextDouble lies in [0, 1), so the angle lies in [-180, 180) degrees; for
					// example 0.25 gives 90 - 180 = -90 degrees.
					final UnitDouble ud = new UnitDouble((360 * s_rand.nextDouble()) - 180, NonSI.DEGREE_ANGLE);
					if (o.isValidOrient(ud)) {
						o.setOrient(ud);
						break;
					} else if (failCnt >= MAX_FAIL) {
						// The warning is logged only on the final failed try; the while condition
						// then ends the loop, and the object keeps its old orientation.
						LOGGER.log(Level.WARNING, String.format("Unable to reorient %s due to overlapping geometry", o));
					}
				}
				// Resetting the counter gives every object its own 400 tries instead of one budget
				// shared by the whole selection.
				failCnt = 0;
			}

			// Ending the undo group inside the try block closes it before the write lock is
			// released.
			Undo.end(data);
		}
	}

	/**
	 * Find out if this operation should be enabled
	 */
	@Override
	public void update(final Events evts) {
		final MerlinApp appLink = MerlinApp.getApp();
		final MerlinData dataLink = appLink.getData();

		// check to see if we have any selected orientable objects.
		final boolean hasObjects = !dataLink.selection.isDeepEmpty(IOrientable.class);

		setEnabled(hasObjects);
	}
}
