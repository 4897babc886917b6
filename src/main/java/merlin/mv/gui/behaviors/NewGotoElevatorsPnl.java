/*
 * Assembles the go-to-elevators panel around the application's current MerlinData, with an
 * ElevatorPanel placed between the behavior and action-create sections.
 */
package merlin.mv.gui.behaviors;

import java.util.Collection;
import java.util.function.Consumer;

import merlin.MerlinApp;
import merlin.builders.GotoActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.elevators.Elevator;

public class NewGotoElevatorsPnl extends ANewBehaviorActionPnl<GotoActionBuilder> {
    private static final long serialVersionUID = 1L;
    /**
     * ElevatorPanel's constructor sets this to the callback that refreshes the target-floor combo
     * from a given elevator set.
     */
    Consumer<Collection<Elevator>> d_updateFloorElevators;

    public NewGotoElevatorsPnl() {
        super();
        MerlinData data = MerlinApp.getApp().getData();
        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(new ElevatorPanel(this, data));
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }
}
