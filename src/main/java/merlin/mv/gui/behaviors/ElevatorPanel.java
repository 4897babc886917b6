/*
 * Lets the user pick elevators and a target floor for a GotoActionBuilder. The constructor
 * installs a callback in the owner's d_updateFloorElevators field that refreshes the floor combo's
 * elevator list. The chooser's value listener and its "edit" property listener both call that
 * callback, so the floor choices follow the current elevator selection. updateFromProps loads the
 * elevators and floor into the widgets, and updateToProps writes them back to the builder.
 */
package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.builders.GotoActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;
import merlin.gui.APropEditPanel;
import merlin.gui.ElevatorChooser;
import merlin.gui.ElevatorFloorComboBox;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.guiLabel;

/**
 * Elevator destination selector.  Allows the user to select the elevators for the goto action
 * as well as the destination floor.
 */
class ElevatorPanel extends APropEditPanel<GotoActionBuilder> {
    private static final long serialVersionUID = 1L;
    
    private final ElevatorChooser d_chooser;
    private final ElevatorFloorComboBox d_floor;
    final NewGotoElevatorsPnl owner;
    
    public ElevatorPanel(NewGotoElevatorsPnl owner, MerlinData data) {
        super(GotoActionBuilder.DEST_CHANGED);
        this.owner = owner;
        d_floor = new ElevatorFloorComboBox(data);
        owner.d_updateFloorElevators = (elevators) -> {
            // An empty selection is treated as every elevator in the model, flattened from
            // data.elevators, so the floor combo is still filled when no elevator is chosen.
            if(elevators.isEmpty()) {
                d_floor.setElevators(data.elevators.flatten(Elevator.class));
            }
            else {
                d_floor.setElevators(elevators);
            }
        };
        // The callback has to be assigned first because the chooser receives it as a constructor
        // argument.
        d_chooser = new ElevatorChooser(data, owner.d_updateFloorElevators);
        d_chooser.setButtonLabel(8, NewGotoElevatorsPnl.GO_BACK);
        setLayout(new MigLayout("al center center, insets 0, gap 6"));
        add(new guiLabel(Intl.intl("Elevators:")));
        add(d_chooser);
        add(new guiLabel(Intl.intl("Target Floor:")), "newline");
        add(d_floor, "growx");
        initComboBox(d_floor);
        d_chooser.addValueListener((e) -> owner.d_updateFloorElevators.accept(d_chooser.getElevators()));
        d_chooser.addPropertyChangeListener("edit", (e) -> {
            // Only a true "edit" value refreshes the floors and then pushes this panel's values
            // through the update command; a false value does nothing.
            if((Boolean)e.getNewValue()) {
                owner.d_updateFloorElevators.accept(d_chooser.getElevators());
                getUpdateToCommand().updateProp(this, true);
            }
        });
    }
    
    @Override protected void updateFromProps(GotoActionBuilder props) {
        d_chooser.setObjs(props.getElevators());
        d_floor.setSelectedItem(props.getTargetFloor());
    }
    
    @Override protected void updateToProps(GotoActionBuilder props) {
        props.setElevatorDest(d_chooser.getElevators());
        props.setFloorDest((Floor) d_floor.getSelectedItem());
    }
}
