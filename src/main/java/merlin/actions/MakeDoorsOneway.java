/*
 * Sets a one-way travel direction on the doors and corridors that link selected rooms to
 * unselected ones. run classifies each room's connections, warns and stops if none qualify, then
 * asks through a reused dialog for enter-only or exit-only and whether existing one-way settings
 * may be overwritten. calcDirections turns each kept connection into an EgressDoorDir, and the
 * TRAVEL_DIR writes happen between Undo.begin and Undo.end under the write lock.
 */
package merlin.actions;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

public class MakeDoorsOneway extends AMerlinOp implements IEventObserver {
	public static final UIHook UI_HOOK = new UIHook(new MakeDoorsOneway(), Intl.intl("Make Doors One-way..."));

	public MakeDoorsOneway() {
		SelectionObserver.add(this, EgressRoom.class);
		// Sets the enabled state before any selection event reaches this observer.
		update(null);
	}

	@Override
	public void update(Events e) {
		MerlinData data = MerlinApp.getApp().getData();
		// Uses the same getSelected query as run, so the action is enabled exactly when run will
		// find at least one room.
		setEnabled(!data.selection.getSelected(EgressRoom.class).isEmpty());
	}
	
	/**
	 * Created on the first run and kept afterwards, so the chosen direction and overwrite option
	 * carry over to the next use.
	 */
	private OptionsDlg d_dlg;
	@Override
	public void run(MerlinApp app, MerlinData data) {
		Set<EgressRoom> rooms = data.selection.getSelected(EgressRoom.class);
		
		// calculate the list of connections:
		// - exits are omitted! (why ever make an exit one-way?)
		// - internal connections are omitted! (e.g., joints -> 2-way doors, walls)
		// - boundary connections are included...the onewayed-ness is only on the exit from a selected room
		Set<IEgressComp> connections = new LinkedIdentityHashSet<>();
		Set<IEgressComp> internalConnections = new LinkedIdentityHashSet<>();
		getPotentialOnewayComponents(rooms, connections, internalConnections);
		
		// Nothing has been changed yet, so returning here leaves the model untouched and the
		// options dialog is never shown.
		if (connections.isEmpty()) {
			String msg = Intl.intl("There are no doors/stairs that can be made one-way with the current selection.");
			String title = Intl.intl("Cannot Make One-way");
			JOptionPane.showMessageDialog(app.getActiveFrame(), msg, title, JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		// do we have any existing one-ways?
		Collection<IEgressComp> oneways = theUtil.filter(connections, new Predicate<IEgressComp>() {
			@Override
			public boolean test(IEgressComp comp) {
				Object prop = comp.getProperty(IEgressConnector.TRAVEL_DIR);
				
				return (prop instanceof EgressDoorDir && (EgressDoorDir) prop != EgressDoorDir.ALL);
			}});
		boolean hasOneways = !oneways.isEmpty();
		
		if (d_dlg == null) d_dlg = new OptionsDlg(app.getMainFrame());
		// The overwrite checkbox is offered only when some connection is already one-way;
		// otherwise there is nothing to overwrite.
		d_dlg.setOnewayVisible(hasOneways);
		
		if (d_dlg.doModal() != 1) return;
		
		// if we should not include the existing one-ways, remove those
		if (!d_dlg.getOverwrite()) {
			// Without overwrite, connections that are already one-way keep their current
			// direction.
			connections.removeAll(new ArrayList<>(oneways));
		}
		
		Map<IEgressComp, EgressDoorDir> newDirs = calcDirections(rooms, connections, d_dlg.getEnter());
		try (MerlinData.WriteLock lock = data.lockWrite()) {
			Undo.begin(Intl.intl("Make Doors One-way"));
			
			// The restore entry covers exactly the components about to change and is inserted
			// before any of them is written.
			Undo.insertUndoEntry_propRestore(data, newDirs.keySet(), IEgressConnector.TRAVEL_DIR);
			
			for (Map.Entry<IEgressComp, EgressDoorDir> entry : newDirs.entrySet()) {
				entry.getKey().setProperty(IEgressConnector.TRAVEL_DIR, entry.getValue());
			}
			
			Undo.end(data);
		}
		
	}
	
	/**
	 * Fills the two output sets from every selected room's doors and corridors; both sets are
	 * shared across rooms, so a connection seen from two rooms is classified once.
	 */
	private static void getPotentialOnewayComponents(Set<EgressRoom> rooms, Set<IEgressComp> connections, Set<IEgressComp> internal) {
		for (EgressRoom room : rooms) {
			classifyConnections(rooms, room.getDoors(), connections, internal);
			classifyConnections(rooms, room.getCorridors(), connections, internal);
		} // for room : rooms
	}
	
	private static void classifyConnections(Set<EgressRoom> rooms, Collection<? extends IEgressComp> adj, Set<IEgressComp> connections, Set<IEgressComp> internal) {
		for (IEgressComp comp : adj) {
			// skip exits (omit them from both lists)
			if (comp instanceof EgressDoor && ((EgressDoor) comp).isExit()) continue;
			// Example: with rooms A and B selected, a door between A and B is reached first from A
			// and marked internal, and when B's doors are scanned it is skipped here.
			if (connections.contains(comp) || internal.contains(comp)) continue;
			
			// is one of the rooms adjacent to this door NOT one of our selected rooms?
			IEgressOccupiable r1, r2;
			if (comp instanceof EgressDoor) {
				EgressDoor door = (EgressDoor) comp;
				r1 = door.getRoom1();
				r2 = door.getRoom2();
			} else if (comp instanceof EgressCorridor) {
				EgressCorridor corr = (EgressCorridor) comp;
				r1 = corr.getDoor1().getRoom();
				r2 = corr.getDoor2().getRoom();
			} else {
				continue;
			}

			// it is an internal connection if it connects 2 selected rooms
			if (rooms.contains(r1) && rooms.contains(r2)) {
				internal.add(comp);
			} else { // this is a potential one-way component
				connections.add(comp);
			}
		} // for comp : adj		
	}
	
	/**
	 * The enter flag is passed unchanged to EgressDoorDir.toDir for every connection, together
	 * with the edge chosen below.
	 */
	private static Map<IEgressComp, EgressDoorDir> calcDirections(Set<EgressRoom> rooms, Collection<IEgressComp> connections, boolean enter) {
		Map<IEgressComp, EgressDoorDir> retval = new LinkedIdentityHashMap<>();
		
		for (IEgressComp comp : connections) {
			LineSeg edge = null;
			if (comp instanceof EgressDoor) {
				EgressDoor dr = (EgressDoor) comp;
				// Checks room1 first and falls back to edge2, so room1's edge is taken whenever
				// room1 is among the selected rooms.
				if (rooms.contains(dr.getRoom1())) edge = convert(dr.getEdge1());
				else edge = convert(dr.getEdge2());
			} else if (comp instanceof EgressCorridor) {
				EgressCorridor corr = (EgressCorridor) comp;
				// Corridors use the edge of whichever end door opens onto a selected room, testing
				// door1 first.
				if (rooms.contains(corr.getDoor1().getRoom())) edge = corr.getDoor1().getEdge();
				else edge = corr.getDoor2().getEdge();
			}
			if (edge == null) continue;
			
			EgressDoorDir dir = EgressDoorDir.toDir(edge, enter);
			retval.put(comp, dir);
		} // for comp : connections
		
		return retval;
	}
	
	private static LineSeg convert(LineSeg3D edge3d) {
		return new LineSeg(edge3d.p1, edge3d.p2);
	}
	
	static class OptionsDlg extends guiDialog {
		private static final long serialVersionUID = 9013033535555899384L;
		
		private final guiRadioButton d_enterRB, d_exitRB;
		private final guiCheckBox d_overwriteExistingOnewayCB;

		public OptionsDlg(Window parent) {
			super(parent, Intl.intl("Make Doors One-way"), 9);
			
			d_exitRB = new guiRadioButton(Intl.intl("Exit only"));
			d_exitRB.setToolTipText(Intl.intl("Occupants will only be able to exit the selected rooms."));
			d_enterRB = new guiRadioButton(Intl.intl("Enter only"));
			d_enterRB.setToolTipText(Intl.intl("Occupants will only be able to enter the selected rooms."));
			new guiButtonGroup(new AbstractButton[]{d_exitRB, d_enterRB});

			d_overwriteExistingOnewayCB = new guiCheckBox(Intl.intl("Overwrite existing one-way directions."));
			d_overwriteExistingOnewayCB.setToolTipText(Intl.intl("If selected, doors that are already have one-way markings will be overwritten."));

			// layout
			GridBagHelper h = new GridBagHelper(getDialogPane());
			TitleSeparator label = new TitleSeparator(Intl.intl("Direction:"));
			h.addRow(new Object[]{label, 0, 1.0});
			h.indent();
			h.addRow(new Object[]{d_exitRB, 0});
			h.addRow(new Object[]{d_enterRB, 0});
			h.unindent();
			h.addRow(new Object[]{d_overwriteExistingOnewayCB});
			h.finalizeRows();
			d_exitRB.setSelected(true);
		}
		
		public void setOnewayVisible(boolean visible) {
			d_overwriteExistingOnewayCB.setVisible(visible);
			// Repacks so the dialog's size follows the checkbox being shown or hidden.
			pack();
		}
		
		/** @return true if the new direction is ENTER (otherwise false for EXIT) */
		public boolean getEnter() {
			return d_enterRB.isSelected();
		}
		
		public boolean getOverwrite() {
			return d_overwriteExistingOnewayCB.isSelected();
		}
	}
}
