/*
 * Builds the editor for a go-to-elevators step: an elevator chooser bound to PROP_ELEVATORS and a
 * floor combo bound to PROP_FLOOR. The combo's floor list follows the chooser through one shared
 * setter. That setter is handed to the chooser and is also run from the chooser's value and edit
 * listeners.
 */
package merlin.mv.gui;

import java.util.Collection;
import java.util.HashSet;
import java.util.function.Consumer;

import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.data.MerlinData;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.scripting.GotoElevators;
import merlin.gui.ElevatorChooser;
import merlin.gui.ElevatorFloorComboBox;

import net.miginfocom.swing.MigLayout;

class SelectionEditorPanel$GotoElevatorsSect extends SelectionEditorPanel$EditorPanel {
	private static final long serialVersionUID = -780951003436714775L;

	public SelectionEditorPanel$GotoElevatorsSect() {
		super();

		MerlinData data = MerlinApp.getApp().getData();
		Collection<Elevator> elevators = data.elevators.flatten(Elevator.class);

		HashSet<Object> floors = new HashSet<Object>();
		for (Elevator e : elevators) {
			floors.addAll(e.getFloorLevelMap().keySet());
		}

		ElevatorFloorComboBox elevatorFloorCB = new ElevatorFloorComboBox(data);

		// with no elevators chosen, the floor list covers all elevators
		final Consumer<Collection<Elevator>> elevatorFloorCBElevatorSetter = elevs -> {
			if (elevs == null || elevs.isEmpty())
				elevatorFloorCB.setElevators(data.elevators.flatten(Elevator.class));
			else
				elevatorFloorCB.setElevators(elevs);
		};

		ElevatorChooser elevatorChooser = new ElevatorChooser(MerlinApp.getApp().getData(),
				elevatorFloorCBElevatorSetter);

		addConnection(new SelectionEditorPanel$SetPropConnection<Elevator>(GotoElevators.PROP_ELEVATORS, elevatorChooser));

		addConnection(new SelectionEditorPanel$ComboPropConn<>(
				new CompElementActions.DefProp(GotoElevators.PROP_FLOOR), elevatorFloorCB));

		// Each value change refreshes the floor list from the chooser's current elevators.
		elevatorChooser.addValueListener(e -> elevatorFloorCBElevatorSetter.accept(elevatorChooser.getElevators()));
		elevatorChooser.addPropertyChangeListener("edit", e -> {
			// The new value is cast to boolean and unboxed, so the event must carry a non-null
			// Boolean. Turning editing off leaves the list as it is.
			boolean on = (boolean) e.getNewValue();

			if (on)
				elevatorFloorCBElevatorSetter.accept(elevatorChooser.getElevators());
		});

		// Centered layout with no insets and 6-pixel gaps; the floor label starts a new line and
		// the combo grows to fill the row width.
		setLayout(new MigLayout("al center center, insets 0, gap 6"));

		add(SelectionEditorPanel.lblOverride(this, GotoElevators.PROP_ELEVATORS));
		add(elevatorChooser);

		add(SelectionEditorPanel.lblOverride(this, GotoElevators.PROP_FLOOR), "newline");
		add(elevatorFloorCB, "growx");
	}
}
