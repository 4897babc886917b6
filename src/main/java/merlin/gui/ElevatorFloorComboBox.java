/*
 * A combo box listing the floors served by a set of elevators, sorted by working Z within a 1e-6
 * tolerance. It has a leading null entry shown as "Discharge Floor". When no elevators are set,
 * every floor passes the filter; otherwise only floors in the floor maps of elevators that have a
 * domain pass, and null always passes.
 */
package merlin.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;

import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class ElevatorFloorComboBox extends MerlinComboBox<Floor>{
    
    /**
     * Null until set; getItems then falls back to all elevators in the data.
     */
    Collection<Elevator> elevators;
    
    public ElevatorFloorComboBox(MerlinData data 
                                   ) {
        super(data,Floor.class,new Floor[0]);
        setNullName(Intl.intl("Discharge Floor"));
        setElevators(data.elevators.flatten(Elevator.class));
    }

    @Override
    protected List<Floor> getItems(MerlinData data) {
        elevators = (elevators==null) ? data.elevators.flatten(Elevator.class) : elevators;
        List<Floor> levels;
        // Collects the floors of each elevator's floor map, removes duplicates and orders them
        // from lowest to highest working Z.
        levels = elevators.stream()
                          .flatMap(elevator->elevator.getFloorLevelMap().keySet().stream())
                          .distinct()
                          .sorted((floor1, floor2)-> { return floor1.getWorkingZ().compareTo(floor2.getWorkingZ(),1e-6);})
                          .collect(Collectors.toList());
        
        // Inserted after sorting so the null entry stays first and the comparator never sees it.
        levels.add(0,null); // keep the null option

        return new ArrayList<>(theUtil.filter(levels,getFilter()));
    }

    /**
     * Passes a new filter to the superclass so that the list follows the given elevators.
     */
    public void setElevators(Collection<Elevator> elevators) {
        this.elevators = elevators;
        super.setFilter(getFilter());
    }

    private Predicate<Floor> getFilter() {
        if (elevators == null || elevators.size() == 0) {
            return Predicates.alwaysTrue();
        } else {
            return new Predicate<Floor>() {
                @Override
                public boolean test(Floor floor) {
                    // Rebuilt on every test call, so changes to an elevator's floor map or domain
                    // show up without calling setElevators again.
                    ArrayList<Floor> floorsToShow = new ArrayList<>();
                    for (Elevator elevator : elevators) {
                        if (elevator.getDomain() != null) {
                            floorsToShow.addAll(elevator.getFloorLevelMap().keySet());
                        }
                    }
                    return (floorsToShow.contains(floor) || floor == null);
                }
            };
        }
        
    }
}
