/*
 * A set chooser over the enabled elevators under the data's elevator root, labelled "Elevators"
 * with "any" as its empty text. When a data event touches elevators, it refreshes as its
 * superclass does and then passes the current selection to a callback.
 */
package merlin.gui;

import java.util.Collection;
import java.util.Set;
import java.util.function.Consumer;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.elevators.Elevator;

import thunderheadeng.util.Events;

public class ElevatorChooser extends SetChooser<Elevator> {
    private static final long serialVersionUID = 1L;
    private Consumer<Collection<Elevator>> d_onEventUpdate;
    
    public ElevatorChooser(MerlinData data, Consumer<Collection<Elevator>> onEvent) {
        super(data,
              Intl.intl("Elevators"), // label
              "any",
              5,
              data.elevators, // root 
              Elevator.class, // class
              elevator -> elevator.isEnabled()
        );
        d_onEventUpdate = onEvent;
    }
    
    public void setElevators(Set<Elevator> elevators) {
        super.setObjs(elevators);
    }
    
    public Set<Elevator> getElevators() {
        return super.getObjs();
    }
    
    @Override
    public void update(Events events) {
        super.update(events);
        
        if (events.isAffected(Elevator.class)) {
            // Runs after the superclass update, so the callback gets the selection as it stands
            // after that refresh.
            d_onEventUpdate.accept(getObjs());
        }            
    }
    
}
