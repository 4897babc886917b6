/*
 * Adds a floor at a chosen height through a modeless dialog, and each point clicked in the model
 * view fills in the dialog's height. On OK, createFloorOp runs createFloor under the data write
 * lock as one undo step. createFloor appends the floor and applies a recorded reorder that sorts
 * all floors by working Z. It can then move egress components between the new floor's plane and
 * its neighbouring floor's plane into the new floor, and can make the new floor active. The
 * auto-resort choice is kept on the shared instance, so the next run starts from the last
 * confirmed value.
 */
package merlin.actions;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.NewFloorDlg;
import merlin.mv.ModelView;
import merlin.mv.tools.ZPickListener;

import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.AbstractDlgListener;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Implementation of the "New Floor" menu option
 */
public class NewFloor extends AMerlinOp
{

	/**
	 * Single instance behind the menu entry; because d_resortComps lives on it, the remembered
	 * checkbox state carries over between runs.
	 */
	public final static UIHook UI_HOOK = new UIHook(new NewFloor(), Intl.intl("New Floor...") );

	/** remember this choice (live between runs of this particular command) */
	boolean d_resortComps = true;

	public NewFloor() {
	}

	public void run(MerlinApp app, final MerlinData data)
	{
		final ModelView mv = app.getModelView();
		final NewFloorDlg dlg = new NewFloorDlg(app.getMainFrame());
		// Seed the checkbox from the last confirmed choice.
		dlg.setAutoResort(d_resortComps);
		dlg.addDlgListener(new AbstractDlgListener() {
			public void okPressed() {
				// Stored back only on OK; cancel or close leave the previous choice in place.
				d_resortComps = dlg.getAutoResort();
				createFloorOp(null, data, dlg.getFloorLoc(), dlg.setActive(), d_resortComps);
				// Every way out of the dialog ends point picking so the view leaves its pick mode.
				mv.stopChoosingPoints();
			}
			public void cancelPressed() {
				mv.stopChoosingPoints();
			}
			public void closePressed() {
				mv.stopChoosingPoints();
			}
		});
        dlg.doModeless();
		data.ui(() -> {
			mv.startChoosingPoints(new ZPickListener() {
				final Set<UnitDouble> pickedHeights = new HashSet<UnitDouble>();
				public void pointPicked(IMerlinGeomSrc src, UnitPoint3D pt) {
					// Only the Z of the picked point is used; its x and y are ignored.
					dlg.setFloorLoc(pt.zu());
				}

				public void stopPicking() {
				}
			});
		});
	}

	static void createFloorOp(final Component parent, final MerlinData data, final UnitDouble ud,
			final boolean setActive, final boolean resortComps)
	{
        UIHook.run(parent, "NewFloor.createFloorOp", new AMerlinOp() {
                public void run(final MerlinApp app, final MerlinData data) {
					// Holding the write lock from Undo.begin to Undo.end makes the insert,
					// reorder, resort and activation a single undoable step.
					try (MerlinData.WriteLock l = data.lockWrite()) {
						Undo.begin(Intl.intl("New Floor"));
						createFloor(data, ud, setActive, resortComps);
						Undo.end(data);
					}
                }
            }, 0);
	}

	/** actual core structural modification of data */
	public static Floor createFloor(MerlinData data, UnitDouble ud,	boolean setActive, boolean resortComps)
	{
		// Create floor object
		final Floor newFloor = new Floor(ud);
		// The restore entry is recorded before the add so undo can put the floor list back as it
		// was.
		Undo.insertUndoEntry_restore(data, data.floors);
		data.floors.add(newFloor);
		// The old order is the member list with the new floor appended last, and the new order is
		// that list sorted by height. Example: floors at 0 and 3 with a new one at 1.5 give [0, 3,
		// 1.5] to [0, 1.5, 3]. perform() applies it and its result becomes the undo entry.
		Undo.insertEntry(data, new ReorderGroupOp(data.floors,
					new ArrayList<Floor>(data.floors.getMembers(Floor.class)),
					sortFloors(data)).perform());

		if (resortComps)
			resortEgressComponents(data, newFloor);
		if (setActive)
			SetActiveFloor.setActiveFloor2(data, newFloor);

		return newFloor;
	}

	/** sort floors by ascending position (by their working Z coordinate) */
	private static List<Floor> sortFloors(final MerlinData data) {
		final ArrayList<Floor> newOrder = new ArrayList<Floor>(data.floors.getMembers(Floor.class));
		Collections.sort(newOrder, new Comparator<Floor>() {
				@Override public int compare(Floor f1, Floor f2) {
					// Collections.sort is stable, so floors at equal heights keep their existing
					// relative order.
					return f1.getWorkingZ().compareTo(f2.getWorkingZ());
				}});
		return newOrder;
	}

	/** re-sort anything that should be on the tweenies
	 * @param data
	 * @param newFloor The floor newly created
	 */
	private static void resortEgressComponents(MerlinData data, Floor newFloor) {
		// Element 0 is expected to be the new floor itself and element 1 its neighbour, which may
		// be null.
		final Floor[] floors = data.floors.getSurroundingFloors(newFloor.getWorkingZ(), 0);
		assert floors[0] == newFloor;
		final Floor f2 = floors[1];
		final Plane3d p1 = getWorkingPlane(newFloor, -1);
		final Plane3d p2 = f2 != null ? getWorkingPlane(f2, 1) : null;
		// Without a neighbour the hull is bounded by the new floor's plane alone.
		final ConvexHull afterHull = f2 != null
			? new ConvexHull(new Plane3d[] { p1, p2 })
			: new ConvexHull(new Plane3d[] { p1 });

		final List<IEgressComp> oldBoundary = new ArrayList<IEgressComp>();

		data.geomLocation.getLocator().find((ITest) afterHull,
				new CollResult(oldBoundary, IEgressComp.class), 3);
		// Hits outside the floors hierarchy are dropped before re-sorting, and the survivors are
		// assigned among just the new floor.
		FloorSortActions.resortComponents(data,
				oldBoundary.stream()
					.filter(elt -> data.hierarchy.isDescendent(data.floors, elt))
					.collect(Collectors.toList()),
				Arrays.asList(new Floor[] { newFloor }));
	}

	/** Get a clipping plane for use in a {@link ConvexHull}
	 * @param floor
	 * @param sign +1 if the returned plane should clip things below this floor (exclude things
	 * above it), -1 to do the opposite
	 * @return the plane
	 */
	private static Plane3d getWorkingPlane(final Floor floor, final double sign) {
		// The plane coefficients are (0, 0, sign, -sign*z + sign*1e-6) with z in
		// Geometry.LENGTH_UNIT. For a floor at z = 3 and sign -1 this gives (0, 0, -1, 3 - 1e-6).
		return new Plane3d(0,0,sign, -sign*floor.getWorkingZ()
														.getValue(Geometry.LENGTH_UNIT)
				+ sign*1e-06);
	}

}
